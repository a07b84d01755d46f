/*
 * Shows the available share targets as an icon grid inside an alert dialog and runs the chosen
 * target's click action. The list comes in through setShareInfos before the dialog is created;
 * onCreateDialog inflates the layout, binds the adapter and sizes the grid. While the dialog
 * exists, a package monitor rebuilds the list when apps change, either through the hosting
 * ShareChooserActivity or through the global sharer. Cancelling the dialog finishes the host only
 * when it is the chooser activity.
 */
package com.miui.share.chooser;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.share.MiuiShare;
import com.miui.share.PackageMonitor;
import com.miui.share.R;
import com.miui.share.ShareUtils;

import java.util.ArrayList;

import miui.app.AlertDialog;

public final class ShareChooserDialog extends DialogFragment {
    private static final String TAG = "MiuiShareChooserDialog";
    /**
     * Passed unchanged to the dialog builder, so it must be set before onCreateDialog runs.
     */
    private String mTitle;
    /**
     * Click handling reads from this list by position, so it must stay the same list the adapter
     * shows; rebuildList updates both together.
     */
    private ArrayList<ShareInfo> mShareInfos;
    private GridView mGrid;
    private ShareListAdapter mAdapter;
    private OnItemClickListener mShareItemListener = new OnItemClickListener();
    @Deprecated
    private ShareChooserListener mShareChooserListener;
    /**
     * Guards onDestroy so the package monitor is unregistered only after initialize registered it,
     * and only once.
     */
    private boolean mRegistered = false;
    private final PackageMonitor mPackageMonitor = new PackageMonitor() {
        @Override
        public void onSomePackagesChanged() {
            mAdapter.handlePackagesChanged();
        }
    };

    public static ShareChooserDialog newInstance() {
        ShareChooserDialog dlg = new ShareChooserDialog();
        return dlg;
    }

    /**
     * Portrait rotations (0 or 180 degrees) allow 4 columns and landscape allows 6.
     */
    private static int getMaxColumns(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotate = wm.getDefaultDisplay().getRotation();
        return rotate == Surface.ROTATION_0 || rotate == Surface.ROTATION_180 ? 4 : 6;
    }

    /**
     * Uses no more columns than there are items. For example, 3 items in portrait give 3 columns,
     * and 7 items give 4 columns in portrait or 6 in landscape.
     */
    private void resizeGrid() {
        final int itemCount = mAdapter.getCount();
        mGrid.setNumColumns(Math.min(itemCount, getMaxColumns(getActivity())));
    }

    /**
     * Only the chooser activity knows the original intent and config, so other hosts fall back to
     * the global sharer's own list.
     */
    private void rebuildList() {
        if (getActivity() instanceof ShareChooserActivity) {
            mShareInfos = ((ShareChooserActivity) getActivity()).prepareShareList();
        } else {
            mShareInfos = MiuiShare.getSharer().prepareShareList(getActivity());
        }
        mAdapter.setShareList(mShareInfos);
    }

    public void setShareInfos(ArrayList<ShareInfo> infos) {
        mShareInfos = infos;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    @Deprecated
    public void setShareChooserListener(ShareChooserListener listener) {
        mShareChooserListener = listener;
    }

    /**
     * The icon size is stored before the grid asks for any views, because getView applies it only
     * when it inflates a new item view. Registering on the main looper keeps the package callbacks
     * on the UI thread, where they touch the adapter and grid.
     */
    private void initialize(View anchor) {
        Context context = getActivity();
        mGrid = (GridView) anchor.findViewById(R.id.share_gird);
        mAdapter = new ShareListAdapter(context);
        mAdapter.setShareList(mShareInfos);
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(mShareItemListener);
        resizeGrid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        mAdapter.setIconSize(am.getLauncherLargeIconSize());
        mPackageMonitor.register(getActivity().getApplicationContext(), Looper.getMainLooper(), false);
        mRegistered = true;
    }

    public void onCancel(DialogInterface dialog) {
        ShareChooserManager.finishShareChooserActivity(getActivity());
        super.onCancel(dialog);
    }

    public void onDestroy() {
        if (mRegistered) {
            mPackageMonitor.unregister();
            mRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.share_chooser, null);
        initialize(layout);

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
        dlgBuilder.setTitle(mTitle).setCancelable(true).setView(layout);
        AlertDialog dlg = dlgBuilder.create();
        return dlg;
    }

    private final class ShareListAdapter extends BaseAdapter {
        /**
         * A list owned by this adapter is used in place of null, so getCount and getItem never
         * have to check for null.
         */
        private final ArrayList<ShareInfo> EMPTY_LIST = new ArrayList<ShareInfo>();
        private ArrayList<ShareInfo> mList = EMPTY_LIST;
        private LayoutInflater mInflater;
        private int mIconSize;

        public ShareListAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setShareList(ArrayList<ShareInfo> list) {
            mList = list == null ? EMPTY_LIST : list;
        }

        public void setIconSize(int size) {
            mIconSize = size;
        }

        public int getCount() {
            return mList.size();
        }

        public Object getItem(int position) {
            return mList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled views already carry a ViewHolder tag and the icon size, so only newly inflated
         * views get both set up.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.share_list_item, parent, false);
                ViewHolder holder = new ViewHolder(convertView);
                convertView.setTag(holder);
                ViewGroup.LayoutParams lp = holder.icon.getLayoutParams();
                lp.width = lp.height = mIconSize;
            }
            bindView(convertView, mList.get(position));
            return convertView;
        }

        private void bindView(View view, ShareInfo info) {
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.icon.setImageDrawable(info.icon);
            holder.text.setText(info.title);
        }

        /**
         * A rebuild that leaves nothing to share closes the dialog instead of showing an empty
         * grid. The column count is recomputed only when the number of items changed.
         */
        public void handlePackagesChanged() {
            int oldItemCount = getCount();
            rebuildList();
            notifyDataSetChanged();
            int newItemCount = getCount();
            if (newItemCount == 0) {
                dismissAllowingStateLoss();
            }
            if (newItemCount != oldItemCount) {
                resizeGrid();
            }
        }

        private class ViewHolder {
            public ImageView icon;
            public TextView text;

            public ViewHolder(View view) {
                text = (TextView) view.findViewById(android.R.id.text1);
                icon = (ImageView) view.findViewById(android.R.id.icon);
            }
        }
    }

    @Deprecated
    public interface ShareChooserListener {
        void onShareChosen(ShareInfo info);
    }

    /**
     * With no network, only a toast is shown and the dialog stays open. Otherwise the deprecated
     * listener is told first, then the item's own action runs and the dialog closes. An item
     * without an action is logged and leaves the dialog open.
     */
    private class OnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Context context = getActivity();
            if (!ShareUtils.isConnected(context)) {
                ShareUtils.showToast(context, getString(R.string.miuishare_no_network), Toast.LENGTH_SHORT);
            } else {
                ShareInfo info = mShareInfos.get(position);
                if (mShareChooserListener != null) {
                    mShareChooserListener.onShareChosen(info);
                }
                if (info.onClickListener != null) {
                    info.onClickListener.onClick(view);
                    dismissAllowingStateLoss();
                } else {
                    Log.e(TAG, "Can NOT share via this invalid sharer.");
                }
            }
        }
    }
}
