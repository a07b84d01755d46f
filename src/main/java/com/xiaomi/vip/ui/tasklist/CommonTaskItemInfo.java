/*
 * Standard task row of type 1 that hands its TaskInfo to a TaskViewHolder and returns whatever
 * view that holder's updateUI produces. toString reports whether the holder and task exist and
 * whether the holder still points at this row's task.
 */
package com.xiaomi.vip.ui.tasklist;

import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.vip.R;
import com.xiaomi.vip.protocol.TaskInfo;

class CommonTaskItemInfo extends BasicTaskItemInfo {
    public TaskViewHolder holder;

    CommonTaskItemInfo(TaskInfo task) {
        super(task);
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public View getView(TaskListAdapter adapter, View convertView, ViewGroup parent) {
        convertView = adapter.createItemView(convertView, TaskViewHolder.FACTORY, R.layout.task_list_item);
        holder = (TaskViewHolder) convertView.getTag();
        // The holder can be reused across rows, so it is pointed at this task before binding.
        holder.task = task;
        return holder.updateUI(adapter, this);
    }

    @Override
    public String toString() {
        if (holder == null || task == null) {
            return "holder or task missing , holder == null ? " + (holder == null) + ", task == null ? " + (task == null);
        } else {
            if (holder.task != task) {
                return "hold held task " + holder.task.id + ", task " + task.id;
            }
            return "task " + task.id + ", " + task.name + ", state = " + task.stat;
        }
    }
}
