package com.norritia.musicplayer;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ExpandableListView;

import com.actionbarsherlock.app.SherlockExpandableListFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

/**
 * Shows one level of groups (named by groupName) whose children are named by childName. The query,
 * device and sort state live here, are saved across recreation, and are read and written directly
 * by the adapter.
 */
public class MusicListFragment extends SherlockExpandableListFragment
            implements PlaylistNameListener, ServiceListener {
    private MusicListAdapter adapter;
    private long lastUpdate;
    final MusicInfoDatabase library = MusicInfoDatabase.getInstance();
    final SparseArray<String> deviceNames = new SparseArray<String>();
    private MusicSearchMenu menuHelper;

    private int pendingAction;
    private long contextPosition;

    /** Group field name received when the fragment was created */
    String groupName;
    /** Child field name received when the fragment was created */
    String childName;

    /** The saved query filter */
    String queryText = "";
    /** The selected device ID */
    int devId;
    /** The saved sort order */
    int sortOrder;
    /** Whether the sort order is descending */
    boolean sortDesc;
    
    private int menuToken;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Context menu selections are delivered to every fragment in the activity. This token is
        // stored in MainApp.menuOwnerId when this fragment builds a menu, so a selection is handled
        // only by the fragment that built it.
        menuToken = hashCode();
        Bundle args = getArguments();
        // Save the fields parameters
        groupName = args.getString("groupName");
        childName = args.getString("childName");
        // Restore the state if this is a recreation
        if (savedInstanceState != null) {
            queryText = savedInstanceState.getString("keyMusicListQueryText");
            devId = savedInstanceState.getInt("keyMusicListDevId");
            sortOrder = savedInstanceState.getInt("keyMusicListSortOrder");
            sortDesc = savedInstanceState.getBoolean("keyMusicListSortDesc");
        }
        // Initialize the tree structure adapter
        adapter = new MusicListAdapter(this);
        // Records which sync this data reflects, so onResume can tell whether a sync finished
        // while the fragment was away.
        lastUpdate = MainApp.lastSyncTime;
        // Create the menu helper
        menuHelper = new MusicSearchMenu(getSherlockActivity(), adapter,
                queryText, devId, sortOrder, sortDesc, groupName);
        // deviceNames must be filled before the list binds rows, because song rows look up device
        // names in it when devId is 0.
        rebuildDeviceNames();
        setListAdapter(adapter);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Get a reference to the list
        ExpandableListView list = getExpandableListView();
        // Set listeners
        list.setOnScrollListener(adapter);
        list.setFastScrollEnabled(true);
        list.setSmoothScrollbarEnabled(false);
        // Restore the state if this is a recreation
        if (savedInstanceState != null) {
            Parcelable savedState = savedInstanceState
                    .getParcelable("keyMusicListState");
            if (savedState != null) {
                list.onRestoreInstanceState(savedState);
            }
        }
        registerForContextMenu(list);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any event type other than 7 takes the full rebuild path in onEvent, so type 1 requeries
        // titles, categories and cursors.
        if (MainApp.lastSyncTime > lastUpdate) {
            onEvent(1, null);
            lastUpdate = MainApp.lastSyncTime;
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Save the query and sort parameters
        outState.putString("keyMusicListQueryText", queryText);
        outState.putInt("keyMusicListDevId", devId);
        outState.putInt("keyMusicListSortOrder", sortOrder);
        outState.putBoolean("keyMusicListSortDesc", sortDesc);

        Parcelable savedState = null;
        // The list view may not exist yet. In that case the exception is logged and a null state
        // is stored, which onActivityCreated skips on restore.
        try {
            // Save the list data
            ExpandableListView list = getExpandableListView();
            if (list != null) {
                savedState = list.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.i("Tag:MusicList", e.getMessage());
        }
        outState.putParcelable("keyMusicListState", savedState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Close the cursors
        adapter.closeCursors();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu,
            final MenuInflater inflater) {
        // No search or sort menu is offered while the app is locked or dirty.
        if (!(MainApp.isFindFileShown || MainApp.isSongListShown)) {
            menuHelper.setupMenu(getSherlockActivity(), menu, inflater);
        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu){
    	 super.onPrepareOptionsMenu(menu);
        if (!(MainApp.isFindFileShown || MainApp.isSongListShown)) {
            menuHelper.syncMenu(menu);
        }
}

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every options item is routed to the sort handler.
        return menuHelper.onSortItemSelected(item);
}
    

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
            final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Save this context menu's token
        MainApp.menuOwnerId = menuToken;
        // Stays null for group rows and for children that are not songs; only song rows get their
        // playlist membership listed.
        ArrayList<Pair<Integer, String>> plList = null;
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        int menuId = R.menu.context_album;
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD
                && childName.contentEquals("title")) {
            // This is a single-song item
            menuId = R.menu.context_song_list;
            int groupPos = ExpandableListView
                    .getPackedPositionGroup(info.packedPosition);
            int childPos = ExpandableListView
                    .getPackedPositionChild(info.packedPosition);
            int songId = (int) adapter.getChildId(groupPos, childPos);
            // Check what playlists contain this song
            plList = library.getPlaylistsContaining(songId);
        }
        getSherlockActivity().getMenuInflater().inflate(menuId, menu);
        MainApp.populatePlaylistMenu(menu, plList);
    }
    
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        boolean done = false;
        // Validate this menu's token
        if (MainApp.menuOwnerId == menuToken) {
            // The menu item is current
            int menuItem = item.getItemId();
            int menuParam = 0;
            long position;
            // Items from the playlist submenu carry no menu info. Their position is the one saved
            // when the parent item was chosen, and their item ID is treated as the playlist ID,
            // except for "new playlist", which keeps its own ID.
            if (item.getMenuInfo() != null) {
                // This menu was called by the context menu
                position = ((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo()).packedPosition;
            } else {
                // This menu was called by a playlist submenu
                if (menuItem != R.id.menu_new_playlist) {
                    // Perform the pending action with the chosen playlist
                    menuItem = pendingAction;
                    menuParam = item.getItemId();
                }
                position = contextPosition;
            }
            // Have we got a pending action?
            if (menuParam == 0 && (menuItem == R.id.menu_add_to_playlist 
                    || menuItem == R.id.menu_remove_from_playlist)) {
                // Remember the required action
                pendingAction = menuItem;
                contextPosition = position;
                if (menuItem == R.id.menu_add_to_playlist) {
                    // Don't try to do it yet
                    return true;
                }
            }
            // Items not handled here fall back to the superclass.
            done = handleContextAction(menuItem, position, menuParam);
            if (!done) {
                 done = super.onContextItemSelected(item);
            }
        }
        // False when the token belongs to another fragment, so that fragment gets its chance.
        return done;
    }

    /**
     * Called back by PlaylistNameDialog. packedPosition is the packed position given to createForSong,
     * and playlistName is the entered playlist name. Returns true whenever there are
     * tracks, even if adding them fails.
     */
    @Override
    public boolean onNameEntered(final int playlistId, final String playlistName,
            final long packedPosition) {
        boolean done = false;
        int type = ExpandableListView.getPackedPositionType(packedPosition);
        // Packed types are group 0, child 1 and null 2, so this accepts only real rows.
        if (type <= ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            // A single record was selected
            int[] trackIds = adapter.getSongIds(packedPosition);
            if (trackIds.length != 0) {
                SherlockFragmentActivity activity = getSherlockActivity();
                if (library.addSongsToNamedPlaylist(activity, playlistName,
                        trackIds, false)) {
                    adapter.refreshTabs(activity);
                }
                done = true;
            }
        }
        return done;
    }

    /**
     * Handles a context menu item selection for the list item at a packed
     * position
     * 
     * @param menuId The selected menu item
     * @param packedPos The packed position of the list item
     * @param menuParam The selected playlist, or 0 if none
     * @return Whether the selection was handled
     */
    boolean handleContextAction(final int menuId,
            final long packedPos, final int menuParam) {
        boolean done = false;
        int type = ExpandableListView.getPackedPositionType(packedPos);
        if (type <= ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            // A single record was selected
            if (menuId == R.id.menu_new_playlist) {
                int groupPos = ExpandableListView.getPackedPositionGroup(packedPos);
                String title;
                // Groups and song rows offer their group's name as the suggested title; other
                // child rows offer their own name.
                if (type != ExpandableListView.PACKED_POSITION_TYPE_CHILD
                        || childName.contentEquals("title")) {
                    title = adapter.getGroupName(groupPos);
                } else {
                    int childPos = ExpandableListView
                            .getPackedPositionChild(packedPos);
                    title = adapter.getChildName(groupPos, childPos);
                }
                // Get a playlist name
                PlaylistNameDialog dialog = PlaylistNameDialog.createForSong(
                        packedPos, title);
                dialog.setTargetFragment(this, 0);
                dialog.show(getFragmentManager(), "DlgPlaylistName");
                done = true;
            } else {
                // An empty ID list makes the method return false.
                int[] trackIds = adapter.getSongIds(packedPos);
                if (trackIds.length != 0) {
                    SherlockFragmentActivity activity = getSherlockActivity();
                    switch (menuId) {
                    case R.id.menu_play_now:
                        if (library.addSongsToNowPlaying(activity, trackIds,
                                true)) {
                            done = true;
                        }
                        break;
                    case R.id.menu_queue_next:
                        if (library.addSongsToNowPlaying(activity, trackIds,
                                MainApp.currentSongId, false)) {
                            done = true;
                        }
                        break;
                    case R.id.menu_queue_last:
                        if (library.addSongsToNowPlaying(activity, trackIds,
                                false)) {
                            done = true;
                        }
                        break;
                    case R.id.menu_add_to_playlist:
                        // Only a positive playlist ID from the submenu is acted on.
                        if ((menuParam > 0) && library.addSongsToPlaylistId(
                                    activity, menuParam, trackIds)) {
                            done = true;
                        }
                        break;
                    case R.id.menu_remove_from_playlist:
                        // Removal applies to a single track only. Without a chosen playlist it
                        // proceeds only if exactly one playlist contains the track; otherwise
                        // nothing is removed.
                        if (trackIds.length == 1) {
                            int plId = menuParam;
                            int trackId = trackIds[0];
                            if (plId == 0) {
                                // A playlist was not selected, so find the
                                // only playlist the track is in
                                ArrayList<Pair<Integer, String>> pIds = library
                                        .getPlaylistsContaining(trackId);
                                if (pIds.size() == 1) {
                                    plId = pIds.get(0).first;
                                }
                            }
                            if (plId > 0) {
                                done = library.removeSongFromPlaylist(plId,
                                        trackId);
                            }
                        }
                        break;
                    // This case and song details use only the first ID. done stays false, so the
                    // tabs are not refreshed, but the item still counts as handled.
                    case R.id.menu_find_file:
                        ((PlaybackCallback) getSherlockActivity())
                                .onFindSongFile(trackIds[0]);
                        break;
                    case R.id.menu_song_details:
                        String details = library.describeTrack(trackIds[0],
                                activity);
                        MessageDialog.createMessage(R.string.title_song_details,
                                details).show(getFragmentManager(),
                                        "DlgMsgBox");
                        break;
                    default:
                        // Unknown items return false so the caller can try the superclass.
                        return done;
                    }
                    if (done) {
                        adapter.refreshTabs(activity);
                    }
                    // Any recognised item reports handled, even when the library call failed.
                    return true;
                }
            }
        }
        return done;
    }

    @Override
    public void onGroupCollapse(final int groupPosition) {
        // Release the group's children cursor when it collapses
        adapter.releaseChildCursor(groupPosition);
}

    @Override
    public boolean onChildClick(final ExpandableListView parent,
            final View view, final int groupPosition, final int childPosition,
            final long id) {
        return adapter.openChild(groupPosition, childPosition, getSherlockActivity());
}

    @Override
    public void onEvent(final int eventType, final Bundle info) {
        // Type 7 only redraws. Every other type rebuilds device titles, menu categories and
        // cursors.
        if (eventType == 7) {
            // Only redraw the list
            adapter.notifyDataSetChanged();
        } else {
            // Something more needs to be rebuilt
            rebuildDeviceNames();
            menuHelper.refreshCategories();
            adapter.reloadCursors();
        }
    }

    @Override
    public void onReset() {
    	// menuHelper is null until onCreate has run.
    	if (menuHelper != null)
    	{
        // Restore the saved query and sort filters
        menuHelper.updateState(queryText, devId, sortOrder, sortDesc);
    	}
    }

    /**
     * Loads the device names by device ID
     */
    private void rebuildDeviceNames() {
        // Cleared first so that devices no longer returned do not keep their names.
        deviceNames.clear();
        for (MediaDevice info : library.getDevices()) {
            deviceNames.put(info.id, info.name);
        }

    }
}
