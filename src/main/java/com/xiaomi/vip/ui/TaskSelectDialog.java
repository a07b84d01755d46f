/*
 * Shows a task's sub tasks as a grid dialog of names and app icons, and handles a tap by opening
 * the matching task, launching its app or showing a toast. show builds the AlertDialog on its
 * first call and reuses it after that. Both the adapter and the click listener read
 * mTask.taskCondition.subTaskList by grid position, so they match only while that array stays
 * unchanged. Each sub task's full task info is looked up through VipModel.getTaskInfo by its
 * taskId.
 */
package com.xiaomi.vip.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.protocol.SubTask;
import com.xiaomi.vip.protocol.TaskExtInfo;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.utils.DeviceHelper;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.TaskUtils;
import com.xiaomi.vip.utils.ToastUtil;
import com.xiaomi.vip.utils.VipUtils;

/**
 * Dialog showing the selectable sub tasks of a task
 */
public class TaskSelectDialog {
    private final Context mCtx;
    private final TaskInfo mTask;
    /**
     * Built by the first show call; later calls only show it again, so the column count and
     * adapter stay as they were set then.
     */
    private AlertDialog mDialog;

    public TaskSelectDialog(Context ctx, TaskInfo task) {
        mCtx = ctx;
        mTask = task;
    }

    public void show() {
        if (mDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
            builder.setTitle(R.string.task_select_title);
            GridView grid = (GridView) View.inflate(mCtx, R.layout.task_grid, null);
            grid.setNumColumns(getNumColumns());
            grid.setAdapter(new SubTaskAdapter());
            grid.setOnItemClickListener(new GridView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter lists the array in order, so a grid position is the array index.
                    SubTask subTask = mTask.taskCondition.subTaskList[position];
                    MvLog.debug(this, "clicked task = %s", subTask);
                    TaskInfo task = VipModel.getTaskInfo(subTask.taskId);
                    if (task != null) {
                        // A stored task with stat 1 opens its app; any other stat opens the detail
                        // screen for the sub task's id.
                        if (task.stat == 1) {
                            TaskUtils.startAppActivity(mCtx, task);
                        } else {
                            TaskUtils.startTaskDetailActivity(mCtx, subTask.taskId);
                        }
                    } else if (subTask.cExt != null) {
                        TaskUtils.tryLaunchApp(mCtx, subTask.cExt);
                    } else {
                        ToastUtil.show("No extension");
                    }
                    // Every branch, the toast included, ends with the dialog closed.
                    mDialog.dismiss();
                }
            });
            builder.setView(grid);
            mDialog = builder.create();
        }
        mDialog.show();
    }

    /**
     * Fits as many columns plus spacing as the screen width allows, after one leading spacing. For
     * example, width 1080, column 200 and spacing 20 give (1080 - 20) / 220 = 4 after integer
     * division. A screen narrower than the column width plus twice the spacing gives 0.
     */
    private int getNumColumns() {
        Point screenSize = DeviceHelper.getScreenSize(mCtx);
        int columnWidth = mCtx.getResources().getDimensionPixelSize(R.dimen.grid_column_width);
        int spacing = mCtx.getResources().getDimensionPixelSize(R.dimen.grid_spacing);
        return (screenSize.x - spacing) / (columnWidth + spacing);
    }

    private class SubTaskAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // With no task or no sub task list, the grid is empty, so the click listener is never
            // reached.
            return mTask != null && mTask.hasSubTaskList() ? mTask.taskCondition.subTaskList.length : 0;
        }

        /**
         * Items are not exposed here; click handling reads the array directly by position.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(mCtx, R.layout.task_grid_item, null);
            }
            // The holder is cached in the view's tag, so recycled views skip the findViewById
            // lookups.
            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            }
            SubTask subTask = mTask.taskCondition.subTaskList[position];
            holder.name.setText(subTask.description);
            TaskExtInfo ext = subTask.cExt;
            // The sub task's own extension takes priority; the stored task's extension is borrowed
            // only when that is absent.
            if (subTask.cExt == null) {
                TaskInfo task = VipModel.getTaskInfo(subTask.taskId);
                if (task != null) {
                    ext = task.cExt;
                }
            }
            // A non-empty package name gives that app's icon; otherwise the bundled default icon
            // is shown.
            if (ext != null && !TextUtils.isEmpty(ext.app)) {
                holder.icon.setImageDrawable(VipUtils.getApplicationIcon(mCtx, ext.app));
            } else {
                holder.icon.setImageResource(R.drawable.icon);
            }
            return convertView;
        }

        private class ViewHolder {
            ImageView icon;
            TextView name;
        }
    }
}
