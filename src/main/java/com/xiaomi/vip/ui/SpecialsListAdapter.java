/*
 * Turns an array of Specials into list rows, each showing an icon, a title and either a state
 * button or a description. getView inflates a row once and keeps a ViewHolderInner in its tag, so
 * a recycled row is rebound by update with the item at the requested position. Row taps and button
 * taps go to two separately set listeners. Icons load through one shared FileServerImageLoader,
 * with a checker that compares an item's id to the id of the item the holder currently shows.
 */
package com.xiaomi.vip.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.protocol.Specials;
import com.xiaomi.vip.protocol.SpecialsExtInfo;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.FileServerImageLoader;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.PicassoWrapper;
import com.xiaomi.vip.utils.ProtoUtils;
import com.xiaomi.vip.utils.SpecialsUtils;

import java.util.Arrays;
import java.util.List;

public class SpecialsListAdapter extends BaseAdapter implements SpecialsAdapter {

    /**
     * Fixed-size list backed by the array passed to setData; it stays null until setData is
     * called.
     */
    private List<Specials> mSpecialItems;
    private Context mContext;
    private LevelAndSpecialsActivity.OnItemButtonClickListener mOnItemButtonClickListener;
    private OnSpecialsItemClickListener mOnSpecialsItemClickListener;
    private FileServerImageLoader mFileServerImageLoader;

    /**
     * The image loader is built once here and shared by every row holder.
     */
    public SpecialsListAdapter(Context context, PicassoWrapper picasso) {
        mContext = context;
        mFileServerImageLoader = new FileServerImageLoader(context, picasso);
    }

    public void setData(Specials[] data) {
        // Arrays.asList wraps the array without copying it, so later changes to the array's
        // elements show up in the list.
        mSpecialItems = Arrays.asList(data);
    }

    /**
     * this listener is only for the item's button,
     * it is only attached while the button is clickable;
     * set listener to the whole item view separately with setOnSpecialsItemClickListener
     */
    public void setOnItemButtonClickListener(LevelAndSpecialsActivity.OnItemButtonClickListener listener) {
        this.mOnItemButtonClickListener = listener;
    }

    public void setOnSpecialsItemClickListener(OnSpecialsItemClickListener listener) {
        this.mOnSpecialsItemClickListener = listener;
    }


    @Override
    public int getCount() {
        return ContainerUtil.getSize(mSpecialItems);
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions yield null instead of throwing.
        return position >= 0 && position < getCount() ? mSpecialItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from Specials.id, which hasStableIds declares stable; out-of-range positions
        // give -1.
        return position >= 0 && position < getCount() ? mSpecialItems.get(position).id : -1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolderInner viewHolder = null;
        // A new row gets its holder stored as the view tag, and a recycled row reuses that holder,
        // so the findViewById lookups run once per inflated row.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(2130903093, parent, false);
            viewHolder = new ViewHolderInner(mContext, view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderInner) view.getTag();
        }

        Specials item = mSpecialItems.get(position);
        viewHolder.update(item);
        return view;
    }

    private class ViewHolderInner {

        /**
         * The item last bound to this row; the row click listener and the icon checker read it
         * when they run, so a recycled row reports its current item.
         */
        private Specials mySpecials;
        View root;
        ImageView icon;
        TextView title;
        TextView description;
        Button button;
        Context context;

        public ViewHolderInner(Context context, View root) {
            this.context = context;
            this.root = root;
            icon = (ImageView) root.findViewById(R.id.icon);
            title = (TextView) root.findViewById(2131427352);
            description = (TextView) root.findViewById(2131427353);
            button = (Button) root.findViewById(R.id.taking);

            // Attached once per holder. It reads mySpecials at tap time instead of capturing an
            // item, so it follows the row through recycling.
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnSpecialsItemClickListener != null)
                        mOnSpecialsItemClickListener.onItemClick(mySpecials);
                }
            });
        }

        public void update(final Specials specials) {
            mySpecials = specials;
            // A null item hides the whole row; mySpecials is also left null, so a tap on that row
            // would pass null to the item listener.
            if (specials == null) {
                root.setVisibility(View.GONE);
                return;
            }

            root.setVisibility(View.VISIBLE);

            MvLog.verbose(this, "specials %s", specials);

            setIcon(specials);

            // Rows for award packages show the button and hide the description; all other rows
            // show the extension's description instead.
            boolean showButton = shouldShowButton(specials);
            button.setVisibility(showButton ? View.VISIBLE : View.GONE);

            int textColor = getTitleTextColor(specials);
            title.setTextColor(textColor);
            title.setText(specials.name);
            title.setVisibility(TextUtils.isEmpty(specials.name) ? View.GONE : View.VISIBLE);

            if (showButton) {
                button.setText(getButtonCaption(specials));
                textColor = getButtonTextColor(specials);

                // The clickable state is reset on every rebind, and the listener created here
                // captures this particular specials item.
                if (textColor != 0) // 0 means no special color
                    button.setTextColor(textColor);

                boolean clickable = shouldButtonBeClickable(specials);
                button.setClickable(clickable);
                if (clickable) // only add listener to it if it should be clickable
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mOnItemButtonClickListener != null)
                                mOnItemButtonClickListener.onButtonClick(specials);
                        }
                    });
                description.setVisibility(View.GONE);
            } else {
                SpecialsExtInfo detail = specials.getExtension();
                if (detail != null) {
                    textColor = getDescriptionTextColor(specials);

                    description.setTextColor(textColor);
                    description.setVisibility(View.VISIBLE);
                    description.setText(detail.description);
                    // The final visibility depends on whether the description text is empty; a
                    // null extension hides the description.
                    description.setVisibility(TextUtils.isEmpty(detail.description) ? View.GONE : View.VISIBLE);
                } else
                    description.setVisibility(View.GONE);
            }
        }

        private boolean shouldShowButton(Specials specials) {
            return specials.isAwardPackage();
        }

        private String getButtonCaption(Specials data) {
            return SpecialsUtils.getStateString(context, data);
        }

        private int getTitleTextColor(Specials data) {
            // Grayed items use one color resource for both title and description, while non-grayed
            // items use a different resource for each.
            int colorResId = isGrayed(data) ? 2131034120 : 2131034159;
            return context.getResources().getColor(colorResId);
        }

        private int getDescriptionTextColor(Specials data) {
            int colorResId = isGrayed(data) ? 2131034120 : 2131034123;
            return context.getResources().getColor(colorResId);
        }

        private boolean isGrayed(Specials data) {
            // grey is stored as an int and turned into a boolean by ProtoUtils.intAsBool.
            return ProtoUtils.intAsBool(data.grey);
        }

        private int getButtonTextColor(Specials data) {
            return SpecialsUtils.getButtonTextColor(context, data);
        }

        private boolean shouldButtonBeClickable(Specials specials) {
            // True when the award package is already redeemed or waiting to be redeemed, or when
            // the item has an extension.
            return SpecialsUtils.isAwardPackageRedeemed(specials)
                    || SpecialsUtils.isAwardPackageToBeRedeemed(specials)
                    || specials.hasExtension();
        }

        private void setIcon(Specials specials) {
            // The checker reports whether a given item has the same id as the one this holder
            // currently shows, and it is false when either item is null.
            SpecialsUtils.setIcon(context, mFileServerImageLoader, icon, specials, new SpecialsUtils.ConsistencyChecker() {
                @Override
                public boolean isConsistent(ImageView iv, Specials data) {
                    return data != null && mySpecials != null && data.id == mySpecials.id;
                }
            });
        }
    }

}
