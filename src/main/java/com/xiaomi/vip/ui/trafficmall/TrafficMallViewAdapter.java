/*
 * Flattens a TrafficPiecesSuite into list rows for an adapter view: one page header row, then, for
 * each store panel that has pieces, a blank spacer, a group title and content rows of up to three
 * pieces, with transparent blank rows between content rows. Each row's data object supplies its
 * view type, layout resource and holder factory. getView builds or reuses a view through
 * createItemView, casts the view's tag to the holder, binds the data and attaches the adapter's
 * single click listener. Content cells take background colors from palettes chosen by group order
 * and cell position, and server-sent color strings override them. Locked cells get a lock icon
 * tinted in that color, cached per color, plus translucent text and background.
 */
package com.xiaomi.vip.ui.trafficmall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.protocol.TaskExtInfo;
import com.xiaomi.vip.protocol.TrafficPiecesElemInfo;
import com.xiaomi.vip.protocol.TrafficPiecesExtInfo;
import com.xiaomi.vip.protocol.TrafficPiecesInfo;
import com.xiaomi.vip.protocol.TrafficPiecesSuite;
import com.xiaomi.vip.ui.BaseListAdapter;
import com.xiaomi.vip.utils.BitmapUtils;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.ImageUtils;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.TrafficPiecesUtils;
import com.xiaomi.vip.utils.ViewHolderCreator;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class TrafficMallViewAdapter extends BaseListAdapter {

    /**
     * Maximum pieces per content row. It also sizes each row's elemInfos array and is the column
     * count in the color index math.
     */
    private static final int CONTENT_ELEM_COUNT_LIMIT = 3;

    /**
     * View type ids returned by getItemViewType. Android requires them to stay in the range 0 to
     * TYPES_COUNT - 1.
     */
    public static final int TYPE_PAGE_TITLE = 0;
    public static final int TYPE_GROUP_TITLE = 1;
    public static final int TYPE_CONTENT = 2;
    public static final int TYPE_GROUP_BLANK = 3;
    public static final int TYPE_ELEMENT_BLANK = 4;

    /**
     * Returned by getViewTypeCount, so it must grow whenever a row type is added.
     */
    public static final int TYPES_COUNT = 5;

    /**
     * Rows in display order, rebuilt by setItemsData. The list position indexes it directly in
     * getView and getItemViewType.
     */
    private ArrayList<ItemDataBase> mItems = new ArrayList<ItemDataBase>();


    /**
     * Data for one list row. getType drives view recycling, and getLayout and getHolderFactory
     * must agree, because getView casts the reused view's tag to the holder type.
     */
    static abstract class ItemDataBase {
        abstract int getType();

        abstract IHolderFactory getHolderFactory();

        abstract int getLayout();
    }

    static abstract class ViewHolderBase {

        /**
         * Binds itemData, which is always the data type that picked this holder's factory, so
         * subclasses cast it without checking.
         */
        abstract void updateUI(TrafficMallViewAdapter adapter, ItemDataBase itemData);

        /**
         * No-op by default, so rows without clickable parts ignore the listener.
         */
        void setOnTrafficMallItemClickListener(OnTrafficMallItemClickListener listener) {
        }

        /**
         * Returns def when the string has no data or Color.parseColor throws; the failure is
         * logged. For example, "#80FF0000" yields a half-transparent red, while "abc" logs and
         * yields def.
         */
        static int getColor(String color, int def) {
            int result = def;
            if (ContainerUtil.hasData(color)) {
                try {
                    result = Color.parseColor(color);
                } catch (Exception e) {
                    MvLog.error(TrafficMallViewAdapter.class, "failed to parse color %s", color);
                    return def;
                }
            }
            return result;
        }
    }

    static class PageTitleItemData extends ItemDataBase {
        String desc;
        String helpButtonCaption;

        @Override
        int getType() {
            return TYPE_PAGE_TITLE;
        }

        @Override
        IHolderFactory getHolderFactory() {
            return PageTitleViewHolder.FACTORY;
        }

        @Override
        int getLayout() {
            return R.layout.traffic_mall_head_item;
        }
    }

    static class PageTitleViewHolder extends ViewHolderBase {
        public static final IHolderFactory FACTORY = ViewHolderCreator.createForStaticClass(PageTitleViewHolder.class);

        TextView description;
        TextView helpButton;
        View root;

        PageTitleViewHolder(View root) {
            this.root = root;
            description = (TextView) root.findViewById(R.id.description);
            helpButton = (TextView) root.findViewById(R.id.help);
        }

        @Override
        void setOnTrafficMallItemClickListener(final OnTrafficMallItemClickListener listener) {
            // The whole header row is clickable, not only the help text. The listener is checked
            // for null at click time, and getView installs a new click handler on every bind.
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onHelp();
                    }
                }
            });
        }

        void updateUI(TrafficMallViewAdapter adapter, ItemDataBase itemData) {
            PageTitleItemData data = (PageTitleItemData) itemData;
            description.setText(data.desc);
            helpButton.setText(data.helpButtonCaption);
        }
    }

    static class GroupTitleItemData extends ItemDataBase {
        String title;

        @Override
        int getType() {
            return TYPE_GROUP_TITLE;
        }

        @Override
        IHolderFactory getHolderFactory() {
            return GroupTitleViewHolder.FACTORY;
        }

        @Override
        int getLayout() {
            return R.layout.traffic_mall_group_title_item;
        }
    }

    static class GroupTitleViewHolder extends ViewHolderBase {
        public static final IHolderFactory FACTORY = ViewHolderCreator.createForStaticClass(GroupTitleViewHolder.class);
        TextView title;

        GroupTitleViewHolder(View root) {
            title = (TextView) root.findViewById(R.id.title);
        }

        void updateUI(TrafficMallViewAdapter adapter, ItemDataBase itemData) {
            GroupTitleItemData data = (GroupTitleItemData) itemData;
            title.setText(data.title);
        }
    }

    /**
     * Spacer rows have nothing to bind.
     */
    static class BlankViewHolder extends ViewHolderBase {
        public static final IHolderFactory FACTORY = ViewHolderCreator.createForStaticClass(BlankViewHolder.class);

        void updateUI(TrafficMallViewAdapter adapter, ItemDataBase itemData) {
        }
    }

    static class ElementBlankViewHolder extends ViewHolderBase {
        public static final IHolderFactory FACTORY = ViewHolderCreator.createForStaticClass(ElementBlankViewHolder.class);

        void updateUI(TrafficMallViewAdapter adapter, ItemDataBase itemData) {
        }
    }

    static class GroupBlankItemData extends ItemDataBase {

        @Override
        int getType() {
            return TYPE_GROUP_BLANK;
        }

        @Override
        IHolderFactory getHolderFactory() {
            return BlankViewHolder.FACTORY;
        }

        @Override
        int getLayout() {
            return R.layout.list_blank_item;
        }
    }

    static class ElementBlankItemData extends ItemDataBase {

        @Override
        int getType() {
            return TYPE_ELEMENT_BLANK;
        }

        @Override
        IHolderFactory getHolderFactory() {
            return ElementBlankViewHolder.FACTORY;
        }

        @Override
        int getLayout() {
            return R.layout.traffic_mall_transparent_blank_item;
        }
    }

    static class ContentItemData extends ItemDataBase {

        /**
         * Fixed-size slots filled from index 0. Unused trailing slots stay null, which hides that
         * cell in ContentViewHolder.updateUI.
         */
        TrafficPiecesElemInfo[] elemInfos = new TrafficPiecesElemInfo[CONTENT_ELEM_COUNT_LIMIT];

        /**
         * order is the index of the group among groups that produced rows and selects the palette.
         * rowNo is the row's index within its group.
         */
        int order;
        int rowNo;
        boolean hasBottomBlank;
        TrafficPiecesSuite trafficPiecesSuite;

        ContentItemData(TrafficPiecesSuite trafficPiecesSuite, int order, int rowNo) {
            this.trafficPiecesSuite = trafficPiecesSuite;
            this.order = order;
            this.rowNo = rowNo;
        }

        /**
         * Slots are filled in order, so a null first slot means the row holds no elements.
         */
        boolean isEmpty() {
            return elemInfos[0] == null;
        }

        /**
         * 只给最后一行的数据设置，如果数据行不是满的行，那么末尾会插入空元素
         */
        boolean hasBottomBlank() {
            return hasBottomBlank;
        }

        @Override
        int getType() {
            return TYPE_CONTENT;
        }

        @Override
        IHolderFactory getHolderFactory() {
            return ContentViewHolder.FACTORY;
        }

        @Override
        int getLayout() {
            return R.layout.traffic_mall_content_item;
        }

        /**
         * p is the element's position within its group. It picks a shade in palette order %
         * colors.length and is clamped to the palette's last shade. Example: order 4, rowNo 1,
         * column 2 gives palette 1 (red, 4 shades) and p = 5, clamped to index 3, so
         * bg_color_red_4.
         */
        int findColor(int[][] colors, int columnIndex) {
            int p = rowNo * CONTENT_ELEM_COUNT_LIMIT + columnIndex;
            int[] group = colors[order % colors.length];
            return group[Math.min(p, group.length - 1)];
        }

        /**
         * Called by setGroupData on the row that receives the group's last element, whether or not
         * that row is full.
         */
        public void setHasBottomBlank() {
            hasBottomBlank = true;
        }
    }

    public static class ContentViewHolder extends ViewHolderBase {

        /**
         * Color resource ids, not color values; ContentViewInnerHolder resolves them with
         * getResources().getColor. The red palette has four shades, the others five, so clamping
         * happens at different positions.
         */
        public static final int[][] COLORS = new int[][]{
                {R.color.bg_color_green_1, R.color.bg_color_green_2, R.color.bg_color_green_3, R.color.bg_color_green_4, R.color.bg_color_green_5},
                {R.color.bg_color_red_1, R.color.bg_color_red_2, R.color.bg_color_red_3, R.color.bg_color_red_4},
                {R.color.bg_color_blue_1, R.color.bg_color_blue_2, R.color.bg_color_blue_3, R.color.bg_color_blue_4, R.color.bg_color_blue_5}
        };

        /**
         * Cell view ids in column order. Its length must be at least CONTENT_ELEM_COUNT_LIMIT,
         * because updateUI indexes holders by elemInfos position.
         */
        static final int[] IDS = new int[]{
                R.id.fraction_1,
                R.id.fraction_2,
                R.id.fraction_3
        };
        public static final IHolderFactory FACTORY = ViewHolderCreator.createForStaticClass(ContentViewHolder.class);

        final ContentViewInnerHolder[] holders;
        final View bottomBlank;

        ContentViewHolder(View root) {
            this.holders = new ContentViewInnerHolder[IDS.length];
            for (int i = 0, l = holders.length; i < l; ++i) {
                this.holders[i] = new ContentViewInnerHolder(root.findViewById(IDS[i]));
            }

            bottomBlank = root.findViewById(R.id.content_bottom_blank);
        }

        void updateUI(TrafficMallViewAdapter adapter, ItemDataBase itemData) {
            ContentItemData contentItemData = (ContentItemData) itemData;
            // A slot without data hides its cell with INVISIBLE rather than GONE, so the remaining
            // cells keep their column positions in a short row.
            for (int i = 0, l = contentItemData.elemInfos.length; i < l; ++i) {
                TrafficPiecesElemInfo info = contentItemData.elemInfos[i];
                ContentViewInnerHolder holder = holders[i];
                boolean hasData = info != null;
                holder.show(hasData);
                if (hasData) {
                    holder.updateUI(adapter.getContext(), contentItemData.trafficPiecesSuite, info, contentItemData.findColor(COLORS, i));
                }
            }

            // Only the row flagged by setHasBottomBlank shows the spacer; recycled rows hide it
            // again.
            bottomBlank.setVisibility(contentItemData.hasBottomBlank() ? View.VISIBLE : View.GONE);
        }

        @Override
        void setOnTrafficMallItemClickListener(OnTrafficMallItemClickListener listener) {
            for (ContentViewInnerHolder holder : holders) {
                if (holder != null) {
                    holder.setOnTrafficMallItemClickListener(listener);
                }
            }
        }
    }

    public static class ContentViewInnerHolder {

        /**
         * Shared fallback used when an element has no attributes, so the getAttributes(info) field
         * reads never dereference null.
         */
        static final TaskExtInfo DUMMY_ATTR = new TaskExtInfo();
        /**
         * 0x33 is 51 of 255, about 20 percent opacity; 0x66 is 102, about 40 percent.
         */
        static final int ALPHA_20 = 0x33;
        static final int ALPHA_40 = 0x66;

        /**
         * Tinted lock drawables keyed by the final ARGB color. The map is static, so all cells
         * share it. Soft references let the collector reclaim bitmaps, and a cleared entry is
         * rebuilt on the next lookup.
         */
        static final SparseArray<SoftReference<BitmapDrawable>> sLockBitmaps = new SparseArray<SoftReference<BitmapDrawable>>();

        final View root;
        final View content;

        final TextView lockDescription;
        final TextView quantity;
        final TextView unit;
        final TextView pisces;
        final TextView discount;

        final ImageView lock;
        final View mask;

        private OnTrafficMallItemClickListener onTrafficMallItemClickListener;
        private TrafficPiecesElemInfo mTrafficPiecesElemInfo;
        private TrafficPiecesSuite mTrafficPiecesSuite;

        public ContentViewInnerHolder(View root) {
            this.root = root;

            this.content = this.root.findViewById(R.id.content);
            this.mask = root.findViewById(R.id.mask);
            this.lockDescription = (TextView) root.findViewById(R.id.lock_description);
            this.lock = (ImageView) root.findViewById(R.id.lock_icon);

            this.quantity = (TextView) root.findViewById(R.id.quantity);
            this.unit = (TextView) root.findViewById(R.id.unit);
            this.pisces = (TextView) root.findViewById(R.id.pisces);
            this.discount = (TextView) root.findViewById(R.id.discount);

            // Set once per cell, it reads the fields that updateUI overwrites, so a click reports
            // the element bound last. Clicks before any bind, or with no listener, are ignored.
            this.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mTrafficPiecesElemInfo == null || onTrafficMallItemClickListener == null) {
                        return;
                    }
                    onTrafficMallItemClickListener.onClick(root, mTrafficPiecesSuite, mTrafficPiecesElemInfo);
                }
            });

            // Runs only for the first global layout after construction. It copies the content's
            // measured height into the mask's minimum height and then unregisters itself.
            ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int h = content.getHeight();
                    mask.setMinimumHeight(h);
                }
            };

            this.content.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        }

        public void setOnTrafficMallItemClickListener(final OnTrafficMallItemClickListener listener) {
            this.onTrafficMallItemClickListener = listener;
        }

        public void updateUI(final Context context, TrafficPiecesSuite trafficPiecesSuite, TrafficPiecesElemInfo info, int bgColor) {
            this.mTrafficPiecesElemInfo = info;
            this.mTrafficPiecesSuite = trafficPiecesSuite;

            // The locked state drives mask visibility, the lock icon and description, and the
            // alpha applied to text and background.
            boolean locked = TrafficPiecesUtils.isLocked(info);

            this.mask.setVisibility(locked ? View.VISIBLE : View.GONE);

            // The element's bgColor string wins; otherwise the palette resource is resolved. The
            // same value keys the lock cache and tints the icon and description.
            final int colorValue = ViewHolderBase.getColor(getAttributes(info).bgColor, context.getResources().getColor(bgColor));
            if (locked) {
                // On a cache miss, the loader renders the lock drawable to a bitmap, recolors its
                // foreground and caches the result. If the bitmap conversion returns null, it
                // returns null and caches nothing.
                ImageUtils.setDrawable(lock, new ImageUtils.DrawableLoader() {
                    @Override
                    public Drawable load() {
                        SoftReference<BitmapDrawable> v = sLockBitmaps.get(colorValue);
                        BitmapDrawable drawable = v != null ? v.get() : null;
                        if (drawable == null) {
                            Bitmap bitmap = ImageUtils.drawableToBitmap(context.getResources().getDrawable(R.drawable.lock));
                            if (bitmap == null) {
                                return null;
                            }

                            bitmap = BitmapUtils.changeForegroundColor(bitmap, colorValue);
                            drawable = ImageUtils.bitmapToDrawable(context, bitmap);

                            sLockBitmaps.put(colorValue, new SoftReference<BitmapDrawable>(drawable));
                        }

                        return drawable;
                    }
                });
                this.lockDescription.setTextColor(colorValue);
                this.lockDescription.setText(info.getUnlockDesc());
            }

            this.quantity.setText(String.valueOf(info.getQuantity()));
            this.unit.setText(info.getUnit());

            // The count is joined to the unit text chosen by TrafficPiecesUtils for this element
            // and suite.
            this.pisces.setText(String.valueOf(info.piscesCount) + TrafficPiecesUtils.getPiecesUnit(info, trafficPiecesSuite));

            if (ContainerUtil.hasData(info.discount)) {
                this.discount.setText(info.discount);
                this.discount.setVisibility(View.VISIBLE);
            } else {
                this.discount.setVisibility(View.GONE);
            }

            // Each text color is the attribute string, or white. When locked, setAlpha replaces
            // the parsed color's own alpha with 0x33.
            setTextColor(this.quantity, getAttributes(info).quantityColor, Color.WHITE, locked);
            setTextColor(this.unit, getAttributes(info).unitColor, Color.WHITE, locked);
            setTextColor(this.pisces, getAttributes(info).piscesUnitColor, Color.WHITE, locked);
            setTextColor(this.discount, getAttributes(info).discountColor, Color.WHITE, locked);

            // mutate() gives this cell its own drawable state, so setColor does not recolor other
            // drawables loaded from the same resource.
            GradientDrawable gd = (GradientDrawable) context.getResources().getDrawable(R.drawable.round_corner_rect_transparent).mutate();
            if (locked) {
                gd.setColor(setAlpha(colorValue, ALPHA_40));
            } else {
                gd.setColor(colorValue);
            }

            root.setBackground(gd);
        }

        private static void setTextColor(TextView tv, String color, int def, boolean locked) {
            int colorValue = ViewHolderBase.getColor(color, def);
            if (locked) {
                colorValue = setAlpha(colorValue, ALPHA_20);
            }
            tv.setTextColor(colorValue);
        }

        /**
         * Replaces the alpha and keeps the RGB. For example, 0xFF4CAF50 with 0x66 becomes
         * 0x664CAF50.
         */
        static int setAlpha(int color, int alpha) {
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);

            return Color.argb(alpha, red, green, blue);
        }

        static TaskExtInfo getAttributes(TrafficPiecesElemInfo info) {
            return info.getAttributes() == null ? DUMMY_ATTR : info.getAttributes();
        }

        /**
         * INVISIBLE keeps the cell's space in the row layout.
         */
        public void show(boolean show) {
            this.root.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private TrafficPiecesSuite mTrafficPiecesSuite;

    public TrafficMallViewAdapter(Context context) {
        super(context);
    }

    private OnTrafficMallItemClickListener mOnTrafficMallItemClickListener;

    public void setOnTrafficMallItemClickListener(OnTrafficMallItemClickListener listener) {
        mOnTrafficMallItemClickListener = listener;
    }

    /**
     * Rebuilds all rows only when data is a different instance from the current suite; changes
     * inside the same instance are not picked up. If data is null while a suite is held,
     * data.innerDesc throws NullPointerException.
     */
    public void setItemsData(TrafficPiecesSuite data, boolean notify) {
        if (!needUpdate(data)) {
            return;
        }

        mItems.clear();
        mTrafficPiecesSuite = data;

        PageTitleItemData pageTitleItemData = new PageTitleItemData();
        pageTitleItemData.desc = data.innerDesc;
        TrafficPiecesExtInfo extInfo = data.clientExtension;
        // Uses the extension's caption when it exists and is non-empty, otherwise the
        // exchange_rules string.
        pageTitleItemData.helpButtonCaption =
                extInfo != null && ContainerUtil.hasData(extInfo.helpButtonCaption) ?
                        extInfo.helpButtonCaption :
                        getContext().getString(R.string.exchange_rules);

        mItems.add(pageTitleItemData);

        // order advances only for groups that produced rows, so palettes cycle over visible
        // groups. With panels [empty, B, C], B gets order 0 and C gets order 1.
        int order = 0;
        for (int i = 0, l = ContainerUtil.getSize(data.storePanelList); i < l; ++i) {
            if (setGroupData(data, i, order)) {
                order++;
            }
        }

        // Passing false lets the caller delay the refresh, but mItems has already changed.
        if (notify) {
            notifyDataSetChanged();
        }
    }

    private boolean needUpdate(TrafficPiecesSuite data) {
        return mTrafficPiecesSuite != data;
    }

    /**
     * Returns false and adds nothing for a null or empty panel list, an out-of-range index or a
     * panel without pieces. Otherwise it appends a spacer, the title and the content rows, and
     * returns true.
     */
    private boolean setGroupData(TrafficPiecesSuite data, int groupIndex, int order) {
        if (ContainerUtil.isEmpty(data.storePanelList)
                || ContainerUtil.isOutOfBound(groupIndex, data.storePanelList)
                || ContainerUtil.isEmpty(data.storePanelList[groupIndex].pisces)) {
            return false;
        }

        GroupBlankItemData blank = new GroupBlankItemData();
        mItems.add(blank);

        TrafficPiecesInfo infoGroup = data.storePanelList[groupIndex];
        GroupTitleItemData group = new GroupTitleItemData();
        group.title = infoGroup.getTitle();
        mItems.add(group);

        int order1 = 0;

        // The first row is created before the loop. The post-increment numbers rows 0, 1, 2 and so
        // on.
        ContentItemData contentItemData = new ContentItemData(data, order, order1++);
        for (int j = 0, count = 0, l = ContainerUtil.getSize(infoGroup.pisces); j < l; ++j) {
            TrafficPiecesElemInfo info = infoGroup.pisces[j];
            // A full row is flushed only when another element arrives, so no element blank follows
            // the last row. With 7 pieces the rows are [0,1,2], blank, [3,4,5], blank, [6], and
            // the last row is flagged for the bottom blank.
            if (count == CONTENT_ELEM_COUNT_LIMIT) {
                mItems.add(contentItemData);
                mItems.add(new ElementBlankItemData());
                contentItemData = new ContentItemData(data, order, order1++);
                count = 0;
            }

            contentItemData.elemInfos[count++] = info;
            if (j == l - 1) {
                contentItemData.setHasBottomBlank();
            }
        }

        // Adds the last, possibly partial, row. It is skipped only if nothing was placed in slot
        // 0.
        if (!contentItemData.isEmpty()) {
            mItems.add(contentItemData);
        }

        return true;
    }

    @Override
    public int getCount() {
        return ContainerUtil.getSize(mItems);
    }

    /**
     * The view is reused only when getItemViewType matches, so its tag holder fits the item. The
     * listener is reapplied on every bind, so a later setOnTrafficMallItemClickListener reaches
     * rows as they are redrawn.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemDataBase item = mItems.get(position);
        View itemView = createItemView(convertView, item.getHolderFactory(), item.getLayout(), parent);
        ViewHolderBase holder = (ViewHolderBase) itemView.getTag();
        holder.updateUI(this, item);
        holder.setOnTrafficMallItemClickListener(mOnTrafficMallItemClickListener);

        return itemView;
    }

    @Override
    public int getItemViewType(int position) {
        ItemDataBase item = mItems.get(position);
        return item.getType();
    }

    @Override
    public int getViewTypeCount() {
        return TYPES_COUNT;
    }

    /**
     * onHelp comes from the header row. onClick comes from a content cell and passes that cell's
     * root view, the suite it was bound with and its element.
     */
    public interface OnTrafficMallItemClickListener {

        void onHelp();

        void onClick(View v, TrafficPiecesSuite trafficPiecesSuite, TrafficPiecesElemInfo info);
    }
}
