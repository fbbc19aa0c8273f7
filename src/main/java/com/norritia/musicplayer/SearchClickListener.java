/*
 * On a search-view click, measures the sort item once and the device spinner every time, then
 * narrows the search view by their combined width. The sum stays on the menu, so syncMenu can
 * apply it again.
 */
package com.norritia.musicplayer;

import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;

class SearchClickListener implements View.OnClickListener {
    final MusicSearchMenu menu;
	final SherlockFragmentActivity activity;
    
    SearchClickListener(MusicSearchMenu page,SherlockFragmentActivity act){
    	menu = page;
		activity=act;
    }

    @Override
    public void onClick(View v) {
        if (menu.sortMenuWidth == 0) {
            View sortMenu = activity.findViewById(R.id.menu_music_sort);
            if (sortMenu != null)
                menu.sortMenuWidth = sortMenu.getWidth();
        }
        menu.spinnerWidth = menu.spinner.getWidth();
        if ((menu.spinnerWidth + menu.sortMenuWidth) > 0)
            menu.searchView.setReducedWidth(menu.spinnerWidth + menu.sortMenuWidth);
    }
}
