/*
 * Binds a list of awards to list rows, painting each row's coloured title band, icon, texts, dates
 * and action button. Each row works in one of two modes: in normal mode a tap opens the award, and
 * in choice mode a tap toggles its selection. Choice state lives in a host-supplied
 * OnChoiceModeCallback, which getView and the click listeners query on every use rather than
 * caching. Title-band backgrounds come from one MonoColorReplacer per colour and are delivered
 * through RenderResultObserver, which applies a result only while the row still shows that colour.
 * The band size is measured from a laid-out row and then shared by all rows.
 */
package com.xiaomi.vip.ui.award;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.SimpleImageLoader;
import com.xiaomi.vip.protocol.AwardInfo;
import com.xiaomi.vip.ui.BaseListAdapter;
import com.xiaomi.vip.utils.AwardUtils;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.ImageUtils;
import com.xiaomi.vip.utils.MonoColorReplacer;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.ProtoUtils;
import com.xiaomi.vip.utils.StringUtils;
import com.xiaomi.vip.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import miui.date.DateUtils;
import miui.widget.CheckedTextView;

public class AwardListAdapter extends BaseListAdapter {

    private List<AwardInfo> mAwardList = new ArrayList<>();

    /**
     * Background builders keyed by title colour, so rows that share a colour reuse one
     * MonoColorReplacer and its observer list.
     */
    private SparseArray<MonoColorReplacer> mTitlePartBgCreators = new SparseArray<>();

    /**
     * Fallback used whenever no host callback is set: it is never in choice mode, nothing is
     * checked, and entry or check requests are ignored, so mOnChoiceModeCallback is never null.
     */
    private static final OnChoiceModeCallback DUMMY_ON_CHOICE_MODE_CALLBACK = new OnChoiceModeCallback() {
        @Override
        public boolean isChoiceMode() {
            return false;
        }

        @Override
        public void onChecked(AwardListAdapter adapter, int position, boolean checked) {
        }

        @Override
        public boolean isChecked(int position) {
            return false;
        }

        @Override
        public void onEnterChoiceMode() {
        }
    };

    private OnChoiceModeCallback mOnChoiceModeCallback = DUMMY_ON_CHOICE_MODE_CALLBACK;

    public interface OnChoiceModeCallback {

        void onEnterChoiceMode();

        boolean isChoiceMode();

        boolean isChecked(int position);

        void onChecked(AwardListAdapter awardListAdapter, int position, boolean checked);
    }

    /**
     * Title band size in pixels, shared by all rows; zero means not yet measured, and
     * paintAboveBackground then waits for a layout pass.
     */
    private int mTitlePartWidth = 0;
    private int mTitlePartHeight = 0;

    private SimpleImageLoader mImageLoader = new SimpleImageLoader();

    public AwardListAdapter(Context ctx) {
        super(ctx);
    }

    /**
     * Passing null restores the do-nothing fallback instead of storing null.
     */
    public void setOnEditModeCallback(OnChoiceModeCallback hostModeConfig) {
        this.mOnChoiceModeCallback = hostModeConfig != null ? hostModeConfig : DUMMY_ON_CHOICE_MODE_CALLBACK;
    }

    /**
     * Copies the items into the adapter's own list, so later changes to the caller's list do not
     * show until this is called again; a null argument throws from addAll.
     */
    public void setAwardList(List<AwardInfo> awardList) {
        mAwardList.clear();
        mAwardList.addAll(awardList);
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        // Returns null rather than throwing for a position outside the list.
        return ContainerUtil.isOutOfBound(position, mAwardList) ? null : mAwardList.get(position);
    }

    @Override
    public int getCount() {
        return mAwardList.size();
    }

    public boolean isChoiceMode() {
        return mOnChoiceModeCallback.isChoiceMode();
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        // createItemView is given the holder factory and the row layout; a null result means no
        // row is available and binding stops.
        view = createItemView(view, ViewHolder.FACTORY, R.layout.award_list_item);

        if (view == null) return null;

        ViewHolder holder = (ViewHolder) view.getTag();

        final AwardInfo award = (AwardInfo) mAwardList.get(position);

        // The buttons in UI are painted condition by condition

        setRootListeners(view, award, position);

        // Expired means an expiry time is set and has passed; used means a use time is set; either
        // one greys the row.
        boolean expired = isExpired(award);
        boolean used = isUsed(award);

        boolean expiredOrUsed = expired || used;

        // Default is blue and expired or used rows turn gray; otherwise the award's own topColor
        // is parsed, with the default passed in as the fallback.
        int titleColor = getContext().getResources().getColor(R.color.bg_color_blue_6);

        if (expiredOrUsed) {
            titleColor = getContext().getResources().getColor(R.color.bg_color_gray);
        } else if (award.cExt != null && ContainerUtil.hasData(award.cExt.topColor)) {
        	titleColor = UiUtils.parseColor(award.cExt.topColor, titleColor);
        }

        ImageUtils.setBackground(holder.btn, getContext(), R.drawable.round_corner_rect_translucent_1);

        // Records the colour on the holder before the background is requested, so late results for
        // an older colour on a recycled row are dropped.
        paintAboveBackground(holder, titleColor);

        holder.title.setText(award.name);

        //case of icon
        final String imageUrl = award.cImg;
        final ImageView icon = holder.icon;
        
        AwardUtils.setIcon(mImageLoader, award, expired, imageUrl, icon);

        //case of desc
        final boolean shouldShowDesc = ContainerUtil.hasData(award.wCont);
        if (shouldShowDesc) {
            holder.name.setText(award.wCont);
        }

        // Visibility is set on every bind, not only when text exists, so a recycled row does not
        // keep showing the previous award's text.
        holder.name.setVisibility(shouldShowDesc ? View.VISIBLE : View.GONE);

        final boolean shouldShowContent = ContainerUtil.hasData(award.cont);
        if (shouldShowContent) {
            holder.content.setText(award.cont);
        }

        holder.content.setVisibility(shouldShowContent ? View.VISIBLE : View.GONE);

        // A received time of zero or less yields null, which leaves the field empty.
        final String receivedTime = getReadableTime(award.rTime, R.string.acquired_time_x, 0);
        holder.receivedTime.setText(receivedTime);

        // The expiry field shows validity_unknown only when both times are zero. Example: rTime=0
        // and xTime=0 gives validity_unknown, while rTime>0 and xTime=0 gives null and an empty
        // field.
        final String expiredTime = getReadableTime(award.xTime, R.string.validity, award.rTime == 0 && award.xTime == 0 ? R.string.validity_unknown : 0);
        holder.expiredTime.setText(expiredTime);

        // In choice mode the action button is hidden and the check box shown; the branches below
        // then finish the button and its listeners.
        boolean editMode = mOnChoiceModeCallback.isChoiceMode();

        holder.btn.setVisibility(editMode ? View.GONE : View.VISIBLE);

        holder.showCheckBox(editMode);

        // In choice mode the root keeps the toggle tap listener set by setRootListeners; the
        // normal-mode branch replaces the root's tap listener through setClickListeners.
        if (editMode) {
            setBtnUIAndListenerOnEditMode(holder, position);
        } else {
            setBtnUIAndListenerOnNormalMode(holder, award, used, expiredOrUsed);
        }

        return view;
    }

    private void setBtnUIAndListenerOnEditMode(ViewHolder holder, final int position) {
        // The listener insets the rect by half its width and height, which collapses it to its
        // centre point: a 100x40 rect becomes 0x0.
        UiUtils.enlargeHitRect(holder.btn, holder.titlePart, new UiUtils.EnlargeHitRectListener() {

            @Override
            public Rect getExpandedHitRect(View directlyView, View containedView, Rect rect) {
                rect.inset(rect.width() / 2, rect.height() / 2);
                return rect;
            }
        });
        
        // The check mark is read from the host on each bind, since the adapter keeps no selection
        // of its own.
        boolean checked = mOnChoiceModeCallback.isChecked(position);

        holder.setChecked(checked);
    }

    private void setBtnUIAndListenerOnNormalMode(final ViewHolder holder, final AwardInfo award, boolean used,
            boolean expiredOrUsed) {

        // Expired or used rows are disabled and show a status text aligned to the end instead of
        // an action.
        int resTextId = R.string.expired;
        if (expiredOrUsed) {
            holder.root.setEnabled(false);
            holder.btn.setEnabled(false);

            holder.btn.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);

            // For redeemable awards a used row shows markedBtnText, falling back to
            // awarded_package_was_redeemed, and an expired one shows expired. Other awards show
            // already_used or expired.
            if (AwardUtils.isUseAwardType(award)) {
                if (used) {
                    String stringKey = null;
                    if (award.cExt != null) {
                        stringKey = award.cExt.markedBtnText;
                    }
                    resTextId = R.string.awarded_package_was_redeemed;
                    stringKey = UiUtils.getString(getContext(), stringKey, resTextId);
                    holder.btn.setText(stringKey);
                } else {
                    resTextId = R.string.expired;
                    holder.btn.setText(resTextId);
                }
            } else {
                resTextId = used ? R.string.already_used : R.string.expired;
                holder.btn.setText(resTextId);
            }

            holder.btn.setVisibility(View.VISIBLE);

            // Clears the tap listeners on both root and button, so a disabled row does nothing on
            // tap.
            setClickListeners(holder, null);
        } else {
            // hideBtn is read from an int flag in cExt; with no cExt the button is shown.
            boolean hideBtn = award.cExt != null && ProtoUtils.intAsBool(award.cExt.hideBtn);
            holder.btn.setVisibility(hideBtn ? View.GONE : View.VISIBLE);
            String payloadText = null;
            String unMarkedBtnText = null;
            if (award.cExt != null) {
                payloadText = award.cExt.buttonText;
                unMarkedBtnText = award.cExt.unMarkedBtnText;
            }

            // Button text order: redeemable awards use unMarkedBtnText or else redeem; other
            // awards use buttonText if present, else copy_and_use.
            if (!hideBtn) {
                holder.root.setEnabled(true);
                holder.btn.setEnabled(true);
                holder.btn.setGravity(Gravity.CENTER);
                if (AwardUtils.isUseAwardType(award)) {
                    holder.btn.setText(UiUtils.getString(getContext(), unMarkedBtnText, R.string.redeem));
                } else if (StringUtils.hasData(payloadText)) {
                    holder.btn.setText(payloadText);
                } else {
                    holder.btn.setText(R.string.copy_and_use);
                }
                // Root and button share one listener, so a tap anywhere on the row opens the
                // award.
                AwardLinkListener clickListener = new AwardLinkListener(award);
                setClickListeners(holder, clickListener);
            } else {
                // A hidden button that still has button text is a configuration mismatch: the tap
                // listeners are cleared and a warning is logged.
                if (ContainerUtil.hasData(payloadText)) {
                    setClickListeners(holder, null);
                    MvLog.warn(this, "Inconsistent configuration %s", award);
                }

            }
        }
    }

    private void setClickListeners(final ViewHolder holder, OnClickListener onClickListener) {
        holder.root.setOnClickListener(onClickListener);
        holder.btn.setOnClickListener(onClickListener);

    }

    /**
     * Normal-mode tap handler; it checks choice mode at click time because the mode can change
     * after the row was bound.
     */
    private class AwardLinkListener implements OnClickListener {

        private AwardInfo mAward;

        AwardLinkListener(AwardInfo award) {
            this.mAward = award;
        }

        @Override
        public void onClick(View view) {
            if (!isChoiceMode()) {
                MvLog.debug(this, "Award clicked %s", mAward);
                AwardUtils.onItemClicked(getContext(), mAward);
            }
        }
    }

    /**
     * Outside choice mode, a long press enters choice mode, checks the pressed row and consumes
     * the event; inside choice mode it is not consumed. A tap toggles the row only in choice mode.
     */
    private void setRootListeners(View rootView, final AwardInfo award, final int position) {
        rootView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                boolean consumed = false;
                if (!isChoiceMode()) {
                    MvLog.debug(this, "long click %s %s %s", position, (award), getItem(position));
                    mOnChoiceModeCallback.onEnterChoiceMode();
                    mOnChoiceModeCallback.onChecked(AwardListAdapter.this, position, true);
                    consumed = true;
                }
                return consumed;
            }

        });

        rootView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (isChoiceMode()) {
                    MvLog.debug(this, "short click %s %s %s", position, (award), getItem(position));
                    reverseCheckState(position);
                }
            }
        });
    }

    /**
     * Flips the host's stored state for the position: a row that reads checked is passed to
     * onChecked with false.
     */
    private void reverseCheckState(final int id) {
        boolean curCheckState = mOnChoiceModeCallback.isChecked(id);
        MvLog.debug(this, "check or uncheck %s %s %s", id, !curCheckState, getItem(id));
        mOnChoiceModeCallback.onChecked(this, id, !curCheckState);
    }

    private void paintAboveBackground(ViewHolder holder, final int titleColor) {

        holder.color = titleColor;

        final View titlePart = holder.titlePart;

        // The first row to get here measures the band after layout, and later rows reuse that
        // size. Rows bound before the first measurement each wait for their own layout and
        // overwrite the shared size.
        if (mTitlePartWidth == 0 || mTitlePartHeight == 0) {
            UiUtils.waitLayoutComplete(new UiUtils.OnLayoutCompleteListener() {
                @Override
                public void onLayoutComplete(boolean bound) {
                    mTitlePartWidth = titlePart.getWidth();
                    mTitlePartHeight = titlePart.getHeight();
                    paintAboveBackgroundOnSizeReady(titleColor, holder, titlePart);
                }
            }, titlePart);
        } else {
            paintAboveBackgroundOnSizeReady(titleColor, holder, titlePart);
        }
    }

    private void paintAboveBackgroundOnSizeReady(final int titleColor, ViewHolder holder, final View titlePart) {
        // Replacers are created lazily from list_first_bg, one per title colour.
        MonoColorReplacer creator = mTitlePartBgCreators.get(titleColor);
        if (creator == null) {
            creator = new MonoColorReplacer(R.drawable.list_first_bg, 0xFFFF0000);
            mTitlePartBgCreators.put(titleColor, creator);
        }

        // The observer is stored in the band's tag so that a result can later remove it from the
        // replacer.
        RenderResultObserver observer = new RenderResultObserver(titleColor, holder, titlePart);
        titlePart.setTag(observer);
        creator.addObserver(observer);

        // The result reaches the observer through update; it is built at the shared width and
        // height.
        creator.create(getContext(), titleColor, mTitlePartWidth, mTitlePartHeight);
    }

    private static class RenderResultObserver implements Observer {
        private final int color;
        private final ViewHolder holder;
        private final View titlePart;

        public RenderResultObserver(int color, ViewHolder holder, View titlePart) {
            this.color = color;
            this.holder = holder;
            this.titlePart = titlePart;
        }

        @Override
        public void update(Observable observable, Object o) {

            // The holder's colour changes whenever the row is rebound, so a result for a colour
            // the row no longer shows is ignored.
            if (color != holder.color) {
                return;
            }

            // Removes the observer currently tagged on the band, the last one registered for this
            // view, from this replacer so it is not notified again.
            Object tag = titlePart.getTag();
            if (tag instanceof Observer) {
                observable.deleteObserver((Observer) tag);
            }

            MonoColorReplacer creator = (MonoColorReplacer) observable;
            Drawable drawable = creator.getDrawable();
            // A null drawable is logged but still applied, which clears the band's background.
            if (drawable == null) {
                MvLog.error(this, "invalid drawable result");
            }
            this.titlePart.setBackground(drawable);
        }
    }

    /**
     * View references looked up once per row and kept in the row's tag, where getView reads them
     * back.
     */
    private static class ViewHolder {

        public static final IHolderFactory FACTORY = new IHolderFactory() {
            @Override
            public boolean isHolderInstance(Object tag) {
                return ViewHolder.class.isInstance(tag);
            }

            @Override
            public Object createHolder(View view) {
                return new ViewHolder(view);
            }
        };

        public View root;
        public ImageView icon;
        public CheckedTextView checkBox;
        public TextView title;
        public TextView name;
        public TextView content;
        public TextView receivedTime;
        public TextView expiredTime;
        public TextView btn;
        /**
         * Title colour last bound to this row; RenderResultObserver compares its own colour
         * against it.
         */
        public int color;
        public View titlePart;
        public View bodyPart;

        public ViewHolder(View bindView) {

            root = bindView;
            icon = (ImageView) bindView.findViewById(R.id.icon);
            checkBox = (CheckedTextView) bindView.findViewById(R.id.check);

            title = (TextView) bindView.findViewById(R.id.title);
            name = (TextView) bindView.findViewById(R.id.desc);
            content = (TextView) bindView.findViewById(R.id.content);
            receivedTime = (TextView) bindView.findViewById(R.id.received_time);
            expiredTime = (TextView) bindView.findViewById(R.id.expired_time);
            btn = (TextView) bindView.findViewById(R.id.btn);

            titlePart = bindView.findViewById(R.id.title_part);
            bodyPart = bindView.findViewById(R.id.body_part);
        }


        public void setChecked(boolean checked) {
            checkBox.setChecked(checked);
        }

        public void showCheckBox(boolean editMode) {
            checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Formats a positive time into normalPattern; otherwise it returns the text of invalidRes, or
     * null when invalidRes is zero.
     */
    private String getReadableTime(long time, int normalPattern, int invalidRes) {
        String readableTime = null;
        if (time > 0) {
            String timeStr = getDateTimeStr(time);
            readableTime = this.getContext().getString(normalPattern, timeStr);
        } else if (invalidRes != 0) {
            readableTime = this.getContext().getString(invalidRes);
        }
        return readableTime;
    }

    private String getDateTimeStr(long time) {
        return DateUtils.formatDateTime(time, 896);
    }

    private static boolean isExpiredTimeProvided(AwardInfo awardInfo) {
    	return awardInfo.xTime > 0;
    }

    /**
     * Times are compared as epoch milliseconds against the device clock; an xTime of zero or less
     * never counts as expired.
     */
    private static boolean isExpired(AwardInfo awardInfo) {
        return isExpiredTimeProvided(awardInfo) && System.currentTimeMillis() > getExpiredTime(awardInfo);
    }

    private static boolean isUsed(AwardInfo awardInfo) {
        return awardInfo.uTime > 0;
    }

    private static long getExpiredTime(AwardInfo awardInfo) {
        return awardInfo.xTime;
    }

}
