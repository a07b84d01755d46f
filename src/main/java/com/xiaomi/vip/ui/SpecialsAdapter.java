/*
 * Adds no members; it only gives ListAdapter a name for specials lists.
 */
package com.xiaomi.vip.ui;

import android.widget.ListAdapter;

public interface SpecialsAdapter extends ListAdapter {
}
