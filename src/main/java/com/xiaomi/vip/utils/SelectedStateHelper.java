/*
 * Tracks a checked flag for each integer position; positions never set read as unselected.
 */
package com.xiaomi.vip.utils;

import android.util.SparseBooleanArray;

public class SelectedStateHelper {

    private SparseBooleanArray mCheckedStates;

    public SelectedStateHelper() {
        mCheckedStates = new SparseBooleanArray();
    }

    public void clear() {
        mCheckedStates.clear();
    }

    public boolean isSelected(int position) {
        return mCheckedStates.get(position, false);
    }

    public void setSelected(int position, boolean isChecked) {
        mCheckedStates.put(position, isChecked);
    }

    /**
     * Touches only positions 0 to count-1; higher positions keep their state.
     */
    public void setAllSelected(boolean isChecked, int count) {
        for (int i = 0; i < count; ++i) {
            setSelected(i, isChecked);
        }
    }

    /**
     * Counts only true entries, because unselecting stores false rather than removing the key.
     */
    public int getSelectedCount() {
        int count = 0;
        for (int i = 0, n = mCheckedStates.size(); i < n; ++i) {
            if (mCheckedStates.valueAt(i)) {
                ++count;
            }
        }
        return count;
    }
}
