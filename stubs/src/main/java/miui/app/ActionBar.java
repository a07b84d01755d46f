// Stand-in for the MIUI platform class miui.app.ActionBar: only the members this app calls.
package miui.app;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.SpinnerAdapter;

/**
 * The action bar of a {@link Activity}: every call goes to the platform action bar of its window.
 */
public class ActionBar extends android.app.ActionBar {

    private final android.app.ActionBar mBar;

    ActionBar(android.app.ActionBar platformBar) {
        mBar = platformBar;
    }

    android.app.ActionBar getPlatformBar() {
        return mBar;
    }

    @Override
    public void setCustomView(View view) {
        mBar.setCustomView(view);
    }

    @Override
    public void setCustomView(View view, android.app.ActionBar.LayoutParams params) {
        mBar.setCustomView(view, params);
    }

    @Override
    public void setCustomView(int resId) {
        mBar.setCustomView(resId);
    }

    @Override
    public void setIcon(int resId) {
        mBar.setIcon(resId);
    }

    @Override
    public void setIcon(Drawable drawable) {
        mBar.setIcon(drawable);
    }

    @Override
    public void setLogo(int resId) {
        mBar.setLogo(resId);
    }

    @Override
    public void setLogo(Drawable drawable) {
        mBar.setLogo(drawable);
    }

    @Override
    public void setListNavigationCallbacks(SpinnerAdapter adapter, android.app.ActionBar.OnNavigationListener listener) {
        mBar.setListNavigationCallbacks(adapter, listener);
    }

    @Override
    public void setSelectedNavigationItem(int position) {
        mBar.setSelectedNavigationItem(position);
    }

    @Override
    public int getSelectedNavigationIndex() {
        return mBar.getSelectedNavigationIndex();
    }

    @Override
    public int getNavigationItemCount() {
        return mBar.getNavigationItemCount();
    }

    @Override
    public void setTitle(CharSequence text) {
        mBar.setTitle(text);
    }

    @Override
    public void setTitle(int resId) {
        mBar.setTitle(resId);
    }

    @Override
    public void setSubtitle(CharSequence text) {
        mBar.setSubtitle(text);
    }

    @Override
    public void setSubtitle(int resId) {
        mBar.setSubtitle(resId);
    }

    @Override
    public void setDisplayOptions(int options) {
        mBar.setDisplayOptions(options);
    }

    @Override
    public void setDisplayOptions(int options, int mask) {
        mBar.setDisplayOptions(options, mask);
    }

    @Override
    public void setDisplayUseLogoEnabled(boolean enabled) {
        mBar.setDisplayUseLogoEnabled(enabled);
    }

    @Override
    public void setDisplayShowHomeEnabled(boolean enabled) {
        mBar.setDisplayShowHomeEnabled(enabled);
    }

    @Override
    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        mBar.setDisplayHomeAsUpEnabled(enabled);
    }

    @Override
    public void setDisplayShowTitleEnabled(boolean enabled) {
        mBar.setDisplayShowTitleEnabled(enabled);
    }

    @Override
    public void setDisplayShowCustomEnabled(boolean enabled) {
        mBar.setDisplayShowCustomEnabled(enabled);
    }

    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        mBar.setBackgroundDrawable(drawable);
    }

    @Override
    public View getCustomView() {
        return mBar.getCustomView();
    }

    @Override
    public CharSequence getTitle() {
        return mBar.getTitle();
    }

    @Override
    public CharSequence getSubtitle() {
        return mBar.getSubtitle();
    }

    @Override
    public int getNavigationMode() {
        return mBar.getNavigationMode();
    }

    @Override
    public void setNavigationMode(int mode) {
        mBar.setNavigationMode(mode);
    }

    @Override
    public int getDisplayOptions() {
        return mBar.getDisplayOptions();
    }

    @Override
    public android.app.ActionBar.Tab newTab() {
        return mBar.newTab();
    }

    @Override
    public void addTab(android.app.ActionBar.Tab tab) {
        mBar.addTab(tab);
    }

    @Override
    public void addTab(android.app.ActionBar.Tab tab, boolean setSelected) {
        mBar.addTab(tab, setSelected);
    }

    @Override
    public void addTab(android.app.ActionBar.Tab tab, int position) {
        mBar.addTab(tab, position);
    }

    @Override
    public void addTab(android.app.ActionBar.Tab tab, int position, boolean setSelected) {
        mBar.addTab(tab, position, setSelected);
    }

    @Override
    public void removeTab(android.app.ActionBar.Tab tab) {
        mBar.removeTab(tab);
    }

    @Override
    public void removeTabAt(int position) {
        mBar.removeTabAt(position);
    }

    @Override
    public void removeAllTabs() {
        mBar.removeAllTabs();
    }

    @Override
    public void selectTab(android.app.ActionBar.Tab tab) {
        mBar.selectTab(tab);
    }

    @Override
    public android.app.ActionBar.Tab getSelectedTab() {
        return mBar.getSelectedTab();
    }

    @Override
    public android.app.ActionBar.Tab getTabAt(int position) {
        return mBar.getTabAt(position);
    }

    @Override
    public int getTabCount() {
        return mBar.getTabCount();
    }

    @Override
    public int getHeight() {
        return mBar.getHeight();
    }

    @Override
    public void show() {
        mBar.show();
    }

    @Override
    public void hide() {
        mBar.hide();
    }

    @Override
    public boolean isShowing() {
        return mBar.isShowing();
    }

    @Override
    public void addOnMenuVisibilityListener(android.app.ActionBar.OnMenuVisibilityListener listener) {
        mBar.addOnMenuVisibilityListener(listener);
    }

    @Override
    public void removeOnMenuVisibilityListener(android.app.ActionBar.OnMenuVisibilityListener listener) {
        mBar.removeOnMenuVisibilityListener(listener);
    }
}
