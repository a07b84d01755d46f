/*
 * Adapts popup menu items into rows showing a title and an icon, built through
 * MenuItemViewHolder's FACTORY and bound in getView. setMenuItems swaps in the caller's list, or
 * empties the current one for null, then redraws. mColumns is only read by isSingleColumn.
 */
package com.xiaomi.vip.ui.indexpage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.SimpleImageLoader;
import com.xiaomi.vip.protocol.MenuItemInfo;
import com.xiaomi.vip.ui.BaseListAdapter;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.IndexPageUtils;
import com.xiaomi.vip.utils.ViewHolderCreator;

import java.util.ArrayList;
import java.util.List;

public class PopupMenuAdapter extends BaseListAdapter {
    private int mColumns;
    private List<MenuItemInfo> mMenuItems = new ArrayList<MenuItemInfo>();
    private final SimpleImageLoader mImageLoader = new SimpleImageLoader();

    public PopupMenuAdapter(Context ctx) {
        super(ctx);
    }

    public void setColumns(int columns) {
        mColumns = columns;
    }

    public boolean isSingleColumn() {
        return mColumns == 1;
    }

    public void setMenuItems(List<MenuItemInfo> menuItems) {
        if (menuItems == null) {
            // Clears the list currently held, which may be the one an earlier caller passed in.
            mMenuItems.clear();
        } else {
            // The caller's list is kept by reference, so later changes to it appear on the next
            // redraw.
            mMenuItems = menuItems;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return ContainerUtil.getSize(mMenuItems);
    }

    @Override
    public Object getItem(int position) {
        return ContainerUtil.isOutOfBound(position, mMenuItems) ? null : mMenuItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = createItemView(convertView, MenuItemViewHolder.FACTORY, R.layout.index_page_menu_item, parent);
        Object tag = view.getTag();
        if (tag instanceof MenuItemViewHolder) {
            MenuItemViewHolder holder = (MenuItemViewHolder)tag;
            holder.updateUI(getContext(), mImageLoader, mMenuItems.get(position));
        }
        return view;
    }

    static class MenuItemViewHolder {
        /**
         * Factory built from the class that createItemView uses to make a holder for each new row
         * view.
         */
        public static final IHolderFactory FACTORY = ViewHolderCreator.createForStaticClass(MenuItemViewHolder.class);

        TextView title;
        ImageView icon;

        MenuItemViewHolder(View root) {
            title = (TextView)root.findViewById(R.id.title);
            icon = (ImageView)root.findViewById(R.id.icon);
        }

        void updateUI(Context context, SimpleImageLoader imageLoader, MenuItemInfo menuItemInfo) {
            if (menuItemInfo == null) {
                return;
            }
            title.setText(menuItemInfo.title);
            // Clears any bitmap left from a recycled row before the icon for this item is set.
            icon.setImageBitmap(null);
            IndexPageUtils.setMenuImageIcon(imageLoader, icon, menuItemInfo);
        }
    }
}
