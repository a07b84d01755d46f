/*
 * A callback that builds the swipe menu for an adapter position and refreshes its view.
 */
package com.xiaomi.vip.ui.widget;

public interface SwipeMenuCreator {

    /*
     * 创建滑动菜单
     */
    void create(int adapterPos, SwipeMenu menu);

    /*
     * 更新菜单界面
     */
    void updateMenuUI(int adapterPos, SwipeMenuView menuView);
}
