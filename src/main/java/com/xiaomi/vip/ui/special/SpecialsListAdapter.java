/*
 * Binds an array of Specials to list rows through a ViewHolder kept in each row's tag, so recycled
 * rows are rebound rather than re-inflated. setData wraps the array, and getView inflates or
 * reuses a row and hands the item to ViewHolderInner.update. update fills the icon, the title, the
 * state caption and the description from the item and its extension. Row clicks go to the listener
 * registered through setOnSpecialsItemClickListener and carry whatever item the row is bound to at
 * click time. One SimpleImageLoader is shared by all rows.
 */
package com.xiaomi.vip.ui.special;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.SimpleImageLoader;
import com.xiaomi.vip.protocol.Specials;
import com.xiaomi.vip.protocol.SpecialsExtInfo;
import com.xiaomi.vip.ui.OnSpecialsItemClickListener;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.ProtoUtils;
import com.xiaomi.vip.utils.SpecialsUtils;

import java.util.Arrays;
import java.util.List;

public class SpecialsListAdapter extends BaseAdapter implements SpecialsAdapter {

    private Context mContext;
    /**
     * Fixed-size list view over the array given to setData; later writes into that array show
     * through here.
     */
    private List<Specials> mSpecialItems;
    private SimpleImageLoader mImageLoader;

    public SpecialsListAdapter(final Context context) {
        mContext = context;
        mImageLoader = new SimpleImageLoader();
    }

    @Override
    public void setData(Specials[] specials) {
        // A null array makes Arrays.asList throw NullPointerException, while an empty array gives
        // zero rows.
        mSpecialItems = Arrays.asList(specials);
    }

    private OnSpecialsItemClickListener mOnSpecialsItemClickListener;
    public void setOnSpecialsItemClickListener(OnSpecialsItemClickListener itemClickListener) {
        this.mOnSpecialsItemClickListener = itemClickListener;
    }

    @Override
    public int getCount() {
        return ContainerUtil.getSize(mSpecialItems);
    }

    @Override
    public Object getItem(int position) {
        // Returns null instead of throwing for a position outside 0..getCount()-1, and getItemId
        // turns that null into -1.
        return (position >= 0 && position < getCount()) ? mSpecialItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The Specials id doubles as the row id, and -1 marks an out-of-range position or a null
        // slot; hasStableIds depends on ids staying unique per item.
        Specials item = (Specials) getItem(position);
        return item != null ? item.id : -1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolderInner vh;

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.level_special_list_item, parent, false);
            vh = new ViewHolderInner(mContext, convertView);
            convertView.setTag(vh); // Store ViewHolder object as a tag
        } else {
            vh = (ViewHolderInner) convertView.getTag(); // Get back the ViewHolder object
        }
        // Unlike getItem, this indexes the list directly, so position must be within getCount(); a
        // null element is passed on to update, which hides the row.
        vh.update(mSpecialItems.get(position));
        return convertView;
    }

    private class ViewHolderInner {

        /**
         * Item currently bound to this holder; the click listener and the icon consistency check
         * both read it, so both follow the rebinding of a recycled row.
         */
        Specials mySpecials;
        // Param
        Context context;
        View root;
        // Widgets
        ImageView icon;
        TextView title;
        TextView description;
        TextView arrow;

        public ViewHolderInner(final Context context, View root) {
            this.context = context;
            this.root = root;
            icon = (ImageView)root.findViewById(R.id.icon);
            title = (TextView)root.findViewById(R.id.title);
            description = (TextView)root.findViewById(R.id.description);
            arrow = (TextView)root.findViewById(R.id.arrow);
            // Attached once per inflated row, the listener reads mySpecials when clicked, so it
            // reports the item bound at that moment rather than the one bound at creation; with no
            // listener set, clicks do nothing.
            root.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mOnSpecialsItemClickListener != null) {
                        mOnSpecialsItemClickListener.onItemClick(mySpecials);
                    }
                }
            });
        }

        public void update(Specials specials) {
            this.mySpecials = specials;
            // A null item hides the row entirely, and mySpecials is still set to null, so clicks
            // and late icon checks see no item.
            if (specials == null) {
                root.setVisibility(View.GONE);
            } else {
                root.setVisibility(View.VISIBLE);
                MvLog.verbose(this, "specials %s", specials);
                setIcon(specials);
                // Whether the state caption is shown is decided once, by
                // SpecialsUtils.isAwardPackageToBeRedeemed, before any text colour is set.
                boolean waitToRedeem = shouldShowAward(specials);
                // title text
                int color = getTitleTextColor(specials);
                title.setTextColor(color);
                title.setText(specials.name);
                title.setVisibility(TextUtils.isEmpty(specials.name) ? View.GONE : View.VISIBLE);
                // arrow text
                if (waitToRedeem) {
                    arrow.setText(getButtonCaption(specials));
                    color = getButtonTextColor(specials);
                    // A colour of 0 leaves the arrow's current text colour in place, which on a
                    // recycled row is whatever the previous binding set.
                    if (color != 0) {
                        arrow.setTextColor(color);
                    }
                } else {
                    // The caption is cleared rather than hidden, so a recycled row never keeps a
                    // caption from another item.
                    arrow.setText("");
                }
                // description
                SpecialsExtInfo ext = specials.getExtension();
                if (ext == null) {
                    description.setVisibility(View.GONE);
                } else {
                    color = getDescriptionTextColor(specials);
                    description.setTextColor(color);
                    // Made visible first and then hidden again when the extension's description is
                    // empty, so an extension with no text takes no space.
                    description.setVisibility(View.VISIBLE);
                    description.setText(ext.description);
                    description.setVisibility(TextUtils.isEmpty(ext.description) ? View.GONE : View.VISIBLE);
                }
            }
        }

        private boolean shouldShowAward(Specials specials) {
            return SpecialsUtils.isAwardPackageToBeRedeemed(specials);
        }

        private String getButtonCaption(Specials specials) {
            return SpecialsUtils.getStateString(context, specials);
        }

        private int getTitleTextColor(Specials specials) {
            // The grey flag, read through ProtoUtils.intAsBool, switches both the title and the
            // description to the gray colour; otherwise the title uses buff_text_color.
            int resId = isGrayed(specials) ?
                    R.color.text_color_gray :
                    R.color.buff_text_color;
            return context.getResources().getColor(resId);
        }

        private int getDescriptionTextColor(Specials specials) {
            int resId = isGrayed(specials) ?
                    R.color.text_color_gray :
                    R.color.text_color_gray_3;
            return context.getResources().getColor(resId);
        }

        private boolean isGrayed(Specials specials) {
            return ProtoUtils.intAsBool(specials.grey);
        }

        private int getButtonTextColor(Specials specials) {
            return SpecialsUtils.getButtonTextColor(context, specials);
        }

        private void setIcon(Specials specials) {
            // The checker is true only while this holder is still bound to an item with the same
            // id as the one the icon was requested for, which gives SpecialsUtils.setIcon a way to
            // tell a stale load on a recycled row from a current one.
            SpecialsUtils.setIcon(context, mImageLoader, icon, specials, new ConsistencyChecker() {
                @Override
                public boolean isConsistent(ImageView view, Specials specials) {
                    return (specials != null && mySpecials!= null && specials.id == mySpecials.id);
                }
            });
        }
    }
}
