/*
 * Keeps the search query, selected device category, sort code and sort direction for a music list
 * and reports each change through MusicSearchCallbacks. The constructor fills a spinner adapter
 * with "All" plus every database device and picks a search hint from the view mode. setupMenu
 * inflates the menu, makes this object the spinner and search listener, and prunes sort items per
 * view mode. syncMenu pushes the stored state back into menu views, while updateState applies
 * state from outside, calling back only for values that differ.
 */
package com.norritia.musicplayer;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsAdapterView.OnItemSelectedListener;
import com.actionbarsherlock.util.SpinnerArrayAdapter;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.SearchView;
import com.actionbarsherlock.widget.SearchView.OnQueryTextListener;
import com.actionbarsherlock.widget.SherlockSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MusicSearchMenu implements OnItemSelectedListener, OnQueryTextListener {
    private final MusicSearchCallbacks callback;
    private final String viewMode;
    private final ArrayAdapter<String> adapter;
    /**
     * Maps display name to device id, with "All" as 0; names are keys, so two devices with the
     * same name keep the later id while the adapter lists the name twice.
     */
    private final HashMap<String, Integer> deviceIdMap;
    private String query = "";
    /**
     * Adapter position of the chosen category; 0 is "All".
     */
    private int selectedIndex;
    private String hint = "";
    /**
     * Sort code: 0 is default and 2 to 8 are artist, album, year, album count, song count, play
     * time and time added, matching checkSortItem and onSortItemSelected.
     */
    private int sortMode;
    private boolean descending;
    /**
     * Both widgets stay null until setupMenu or syncMenu assigns them, which updateState checks
     * before touching them.
     */
    SearchView searchView;
    SherlockSpinner spinner;

    /**
     * Widths measured by SearchClickListener; their sum narrows the opened search view, and 0
     * means not yet measured.
     */
    int spinnerWidth, sortMenuWidth;

    public MusicSearchMenu(SherlockFragmentActivity activity, MusicSearchCallbacks callback, String query, int deviceId, int sort,
            boolean desc, String viewMode) {
        this.callback = callback;
        this.viewMode = viewMode;
        sortMode = sort;
        descending = desc;

        adapter = new SpinnerArrayAdapter<String>(activity.getSupportActionBar().getThemedContext(),
                com.actionbarsherlock.R.layout.sherlock_spinner_item, new ArrayList<String>());

        adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

        deviceIdMap = new HashMap<String, Integer>();
        populateCategories();

        this.query = query;
        // positionOf reads the map and adapter, so it must follow populateCategories; an unknown
        // id falls back to position 0.
        selectedIndex = positionOf(deviceId);

        // Any other view mode leaves hintId at 0 and the hint empty.
        int hintId = 0;
        if (viewMode.contentEquals("artist"))
            hintId = R.string.hint_search_artist;
        else if (viewMode.contentEquals("album"))
            hintId = R.string.hint_search_album;
        else if (viewMode.contentEquals("genre"))
            hintId = R.string.hint_search_genre;
        else if (viewMode.contentEquals("title"))
            hintId = R.string.hint_search_song;

        if (hintId != 0)
            hint = activity.getString(hintId);
    }

    /**
     * Scans the map for the name whose id matches, then asks the adapter for that name's position.
     * Example: with "All" (0) and "Phone" (3) added in that order, deviceId 3 gives position 1 and
     * an absent id gives 0.
     */
    private int positionOf(int deviceId) {
        String deviceName = null;
        for (Map.Entry<String, Integer> entry : deviceIdMap.entrySet()) {
            // The Integer value is unboxed here, so this compares numbers rather than references.
            if (entry.getValue() == deviceId) {
                deviceName = entry.getKey();
                break;
            }
        }
        int position = 0;
        if (deviceName != null)
            position = adapter.getPosition(deviceName);
        return position;
    }

    /**
     * Adds "All" with id 0, then each database device in returned order, writing to map and
     * adapter together so adapter positions follow add order; callers clear both before refilling.
     */
    private void populateCategories() {
        String dispName = "All";
        int dispID = 0;
        deviceIdMap.put(dispName, dispID);
        adapter.add(dispName);
        MediaDevice[] devices = MusicInfoDatabase.getInstance().getDevices();
        for (MediaDevice device : devices) {
            dispName = device.name;
            dispID = device.id;
            deviceIdMap.put(dispName, dispID);
            adapter.add(dispName);
        }
    }

    /**
     * Rebuilds the list from the database but keeps the chosen device by name: the name is read
     * before clearing, and the selection moves to its new position if it still exists, else back
     * to "All". No category callback is made here.
     */
    public void refreshCategories() {
        String selectedDeviceName = adapter.getItem(selectedIndex);

        deviceIdMap.clear();
        adapter.clear();
        populateCategories();

        if (deviceIdMap.containsKey(selectedDeviceName))
            selectedIndex = adapter.getPosition(selectedDeviceName);
        else
            selectedIndex = 0;

        adapter.notifyDataSetChanged();
    }

    /**
     * Assigns the spinner and searchView fields that SearchClickListener later reads, and makes
     * this object their selection and query listener.
     */
    public void setupMenu(SherlockFragmentActivity activity, Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.option_music, menu);
        MenuItem catItem = menu.findItem(R.id.menu_dev_list_spinner);
        spinner = (SherlockSpinner) catItem.getActionView();
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
        spinner.setGravity(Gravity.RIGHT);
        spinner.setPromptId(R.string.msg_dev_menu_select);

        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(hint);
        searchView.setOnQueryTextListener(this);
        // set maximum width and minimum width
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Converts 220 and 150 dp to pixels for this screen; at density 2.0 that is 440 and 300
        // px.
        int maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220, metrics);
        searchView.setMaxWidth(maxWidth);
        int minWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, metrics);
        searchView.setMinWidth(minWidth);

        // show only available menu items based on viewMode
        MenuItem sortItem = menu.findItem(R.id.menu_music_sort);
        SubMenu sortMenu = sortItem.getSubMenu();

        // Artist and genre lists hide the artist sort and drop album and year; album lists relabel
        // default and artist and drop album and album count; title lists relabel default and drop
        // year, album count and song count. Other modes keep the inflated menu.
        if (viewMode.contentEquals("artist") || viewMode.contentEquals("genre")) {
            sortMenu.findItem(R.id.menu_music_sort_artist).setVisible(false);
            sortMenu.removeItem(R.id.menu_music_sort_album);
            sortMenu.removeItem(R.id.menu_music_sort_year);
        }
        else if (viewMode.contentEquals("album")) {
            sortMenu.findItem(R.id.menu_music_sort_default).setTitle(R.string.menu_sort_title);
            sortMenu.findItem(R.id.menu_music_sort_artist).setTitle(R.string.menu_sort_album_artist).setVisible(true);
            sortMenu.removeItem(R.id.menu_music_sort_album);
            sortMenu.removeItem(R.id.menu_music_sort_album_count);
        }
        else if (viewMode.contentEquals("title")) {
            sortMenu.findItem(R.id.menu_music_sort_default).setTitle(R.string.menu_sort_title);
            sortMenu.removeItem(R.id.menu_music_sort_year);
            sortMenu.removeItem(R.id.menu_music_sort_album_count);
            sortMenu.removeItem(R.id.menu_music_sort_song_count);
        }

        // Once the search view is opened, the listener measures its neighbours so it can shrink.
        searchView.setOnSearchClickListener(new SearchClickListener(this, activity));
    }

    /**
     * Fetches the action views again from the given menu and pushes the stored category, query,
     * width and sort checks into them.
     */
    public void syncMenu(Menu menu) {
        MenuItem catMenu = menu.findItem(R.id.menu_dev_list_spinner);
        spinner = (SherlockSpinner) catMenu.getActionView();
        spinner.setSelection(selectedIndex);

        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQuery(query, false);
        // An empty query collapses the view to its icon; false in setQuery means the text is set
        // without submitting.
        searchView.setIconified(query.length() == 0);
        if ((spinnerWidth + sortMenuWidth) > 0)
            searchView.setReducedWidth(spinnerWidth + sortMenuWidth);
        searchView.clearFocus();

        SubMenu sortMenu = menu.findItem(R.id.menu_music_sort).getSubMenu();
        checkSortItem(sortMenu, sortMode, descending);
    }

    /**
     * Maps the sort code to an item id, with 0, 1 and unknown codes falling to default. Items
     * removed in setupMenu are not found, hence the null checks: sortMode 4 in a title list checks
     * nothing but the descending box.
     */
    private static void checkSortItem(SubMenu sortMenu, int sortMode, boolean descending) {
        int sortItemId = R.id.menu_music_sort_default;
        if (sortMode == 2)
            sortItemId = R.id.menu_music_sort_artist;
        else if (sortMode == 3)
            sortItemId = R.id.menu_music_sort_album;
        else if (sortMode == 4)
            sortItemId = R.id.menu_music_sort_year;
        else if (sortMode == 5)
            sortItemId = R.id.menu_music_sort_album_count;
        else if (sortMode == 6)
            sortItemId = R.id.menu_music_sort_song_count;
        else if (sortMode == 7)
            sortItemId = R.id.menu_music_sort_play_time;
        else if (sortMode == 8)
            sortItemId = R.id.menu_music_sort_time_added;

        MenuItem sorting = sortMenu.findItem(sortItemId);
        if (sorting != null)
            sorting.setChecked(true);

        sorting = sortMenu.findItem(R.id.menu_music_sort_desc);
        if (sorting != null)
            sorting.setChecked(descending);
    }

    /**
     * Turns a chosen sort item into a code and reports it only when it differs from the current
     * one. The descending item flips its own check and reports direction, and the -1 marker keeps
     * the sort mode untouched below. Items outside the sort menu return false so other handlers
     * can take them.
     */
    public boolean onSortItemSelected(MenuItem item) {
        boolean resetSort = false;
        int newSortMode = 0;
        switch (item.getItemId()) {
            case R.id.menu_music_sort_artist:
                newSortMode = 2;
                break;
            case R.id.menu_music_sort_album:
                newSortMode = 3;
                break;
            case R.id.menu_music_sort_year:
                newSortMode = 4;
                break;
            case R.id.menu_music_sort_album_count:
                newSortMode = 5;
                break;
            case R.id.menu_music_sort_song_count:
                newSortMode = 6;
                break;
            case R.id.menu_music_sort_play_time:
                newSortMode = 7;
                break;
            case R.id.menu_music_sort_time_added:
                newSortMode = 8;
                break;
            case R.id.menu_music_sort_default:
                resetSort = true;
                break;
            case R.id.menu_music_sort_desc:
                resetSort = true;
                newSortMode = -1;
                // isChecked still holds the old state, so negating it gives the new one.
                boolean desc = !item.isChecked();
                descending = desc;
                item.setChecked(desc);
                callback.setDescending(desc);
                break;
            default:
                return false;
        }

        // Default maps to code 0. Example: with sortMode 3, choosing default checks it, stores 0
        // and calls setSortMode(0); choosing it again does nothing.
        if (resetSort) {
            if (newSortMode != -1) {
                int sortIndex = 0;
                if (sortMode != sortIndex) {
                    item.setChecked(true);
                    sortMode = sortIndex;
                    callback.setSortMode(sortIndex);
                }
            }
        }
        else {
            if (sortMode != newSortMode) {
                item.setChecked(true);
                sortMode = newSortMode;
                callback.setSortMode(newSortMode);
            }
        }
        return true;
    }

    @Override
    public void onNothingSelected(IcsAdapterView<?> parent) {
    }

    @Override
    public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
        // Stores the position, maps the chosen name back to its id and reports that id.
        selectedIndex = position;
        String deviceName = (String) parent.getItemAtPosition(selectedIndex);
        // Unboxing relies on every adapter name being a map key, which populateCategories keeps by
        // adding to both.
        int deviceID = deviceIdMap.get(deviceName);
        callback.setCategory(deviceID);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Compared ignoring case, so a change only in letter case does not re-run the query;
        // returning false leaves default handling to SearchView.
        if (!query.equalsIgnoreCase(newText)) {
            query = newText;
            callback.setQuery(query);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Same check as on change; returning true marks the submit as handled.
        if (!query.equalsIgnoreCase(newText)) {
            query = newText;
            callback.setQuery(query);
        }
        return true;
    }

    /**
     * Applies state supplied from outside, updating widgets only when they exist and calling back
     * only for fields that changed. Example: same query and device but sort 2 instead of 0 gives
     * just setSortMode(2).
     */
    public void updateState(String query, int deviceId, int sort, boolean desc) {
        int position = positionOf(deviceId);
        if (position != selectedIndex) {
            selectedIndex = position;
            if (spinner != null)
                spinner.setSelection(selectedIndex, false);
            callback.setCategory(deviceId);
        }

        if (!this.query.equalsIgnoreCase(query)) {
            this.query = query;
            if (searchView != null) {
                searchView.setQuery(query, false);
                searchView.setIconified(this.query.length() == 0);
                searchView.clearFocus();
            }
            callback.setQuery(this.query);
        }

        // Sort and direction have no widget here; the next syncMenu shows them.
        if (sort != sortMode) {
            sortMode = sort;
            callback.setSortMode(sort);
        }
        if (desc != descending) {
            descending = desc;
            callback.setDescending(desc);
        }
    }
}
