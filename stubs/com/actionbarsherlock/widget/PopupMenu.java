/*
 * Stand-in for the ActionBarSherlock fork class com.actionbarsherlock.widget.PopupMenu that the code uses
 * (ActionBarSherlock 4.4.0 has none). Built on ABS 4.4.0's MenuBuilder, MenuInflater and MenuPopupHelper; only
 * the members the app calls. The listener also gets the anchor view, and an item with a sub-menu is reported
 * before its sub-menu opens (MenuBuilder.performItemAction), so the chosen sub-item arrives in a second call.
 */
package com.actionbarsherlock.widget;

import android.content.Context;
import android.view.View;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuPopupHelper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class PopupMenu implements MenuBuilder.Callback {
    private final Context mContext;
    private final MenuBuilder mMenu;
    private final View mAnchor;
    private final MenuPopupHelper mPopup;
    private OnMenuItemClickListener mMenuItemClickListener;

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item, View anchor);
    }

    public PopupMenu(Context context, View anchor) {
        mContext = context;
        mMenu = new MenuBuilder(context);
        mMenu.setCallback(this);
        mAnchor = anchor;
        mPopup = new MenuPopupHelper(context, mMenu, anchor);
    }

    public Menu getMenu() {
        return mMenu;
    }

    public void inflate(int menuRes) {
        new MenuInflater(mContext).inflate(menuRes, mMenu);
    }

    public void setForceShowIcon() {
        mPopup.setForceShowIcon(true);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mMenuItemClickListener = listener;
    }

    public void show() {
        mPopup.show();
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        return mMenuItemClickListener != null && mMenuItemClickListener.onMenuItemClick(item, mAnchor);
    }

    @Override
    public void onMenuModeChange(MenuBuilder menu) {
    }
}
