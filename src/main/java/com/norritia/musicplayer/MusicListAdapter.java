package com.norritia.musicplayer;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.PopupMenu;
import com.actionbarsherlock.widget.PopupMenu.OnMenuItemClickListener;

import java.util.ArrayList;

/**
 * Tree adapter that displays groups, albums and tracks in the music list
 */
class MusicListAdapter extends BaseExpandableListAdapter
        implements OnClickListener, OnScrollListener,
        OnMenuItemClickListener, MusicSearchCallbacks {
    /**
     * Group view models are cached by group position. Child cursors are opened lazily per group
     * and closed on collapse, reload or destroy.
     */
    final MusicListFragment fragment;
    private final ArtworkCache imageCache;
    private final LayoutInflater inflater;
    private final SparseArray<ListItem> groupItems;
    private final SparseArray<Cursor> childCursors;
    private Cursor groupCursor;
    /**
     * Written by the scroll listener and read while binding rows; while scrolling, album art comes
     * only from the cache.
     */
    private volatile boolean isScrolling;
    private volatile boolean pendingRefresh;

    public MusicListAdapter(final MusicListFragment fragment) {
        this.fragment = fragment;
        final SherlockFragmentActivity activity = fragment.getSherlockActivity();
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.groupItems = new SparseArray<ListItem>();
        this.childCursors = new SparseArray<Cursor>();
        this.imageCache = ArtworkCache.getInstance(activity);
        // Groups are queried at construction so the counts are valid as soon as the fragment sets
        // this adapter.
        this.queryGroups();
    }

    public void closeCursors() {
        if (groupCursor != null) {
            groupCursor.close();
        }
        for (int i = 0; i < childCursors.size(); i++) {
            childCursors.valueAt(i).close();
        }
    }

    public String getChildName(final int groupPosition,
            final int childPosition) {
        // Return the name of the requested child
        Cursor cursor = getChildCursor(groupPosition);
        String name = "";
        // An out-of-range position yields an empty name.
        if (cursor.moveToPosition(childPosition)) {
            name = cursor.getString(0);
        }
        return name;
    }

    private ListItem loadChildItem(final int groupPosition,
            final int childPosition) {
        // Create the view model of the requested child
        ListItem item = new ListItem();
        Cursor cursor = getChildCursor(groupPosition);
        if (cursor.moveToPosition(childPosition)) {
            item.title = cursor.getString(0);
            // Any other childName leaves only the title filled in.
            if (fragment.childName.contentEquals("album")) {
                fillAlbumItem(cursor, item.title, item);
            } else if (fragment.childName.contentEquals("title")) {
                fillSongItem(cursor, item);
            }
        }
        return item;
    }

    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        long id;
        // For song children, column 4 is the music database key. Other rows get a synthetic ID,
        // e.g. group 3, child 12 gives 30012; these stay distinct only while child positions are
        // below 10000.
        if (fragment.childName.contentEquals("title")) {
            // The child ID is the music database key
            Cursor cursor = getChildCursor(groupPosition);
            cursor.moveToPosition(childPosition);
            id = cursor.getInt(4);
        } else {
            // The group and child positions are the only way to identify the
            // list item
            id = groupPosition * 10000 + childPosition;
        }
        return id;
    }

    private View createItemView(final ViewGroup parent) {
        // Create the tree item view
        View view = inflater.inflate(R.layout.musiclist_item, parent, false);
        ItemViewHolder holder = new ItemViewHolder(view);
        // Set the view cache
        view.setTag(holder);
        // Set the listeners
        holder.menuMoreView.setOnClickListener(this);
        // Return the populated view
        return view;
    }

    @Override
    public void onClick(final View view) {
        // A "more" button was pressed; retrieve the position
        view.setTag(R.id.menu_more_is_add_to_playlist, false);
        view.setTag(R.id.menu_more_is_remove_from_playlist, false);
        PopupMenu menu = new PopupMenu(fragment.getSherlockActivity(), view);
        menu.setOnMenuItemClickListener(this);
        // The packed position was stored on the button by getGroupView or getChildView.
        long pos = (Long) view.getTag(R.id.menu_more_position);
        int type = ExpandableListView.getPackedPositionType(pos);
        ArrayList<Pair<Integer, String>> plList = null;
        int menuId = R.menu.context_album;
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD
                && fragment.childName.contentEquals("title")) {
            // This is a single-song item
            menuId = R.menu.context_song_list;
            int groupPos = ExpandableListView.getPackedPositionGroup(pos);
            int childPos = ExpandableListView.getPackedPositionChild(pos);
            int songId = (int) this.getChildId(groupPos, childPos);
            // Check what playlists contain this song
            plList = fragment.library.getPlaylistsContaining(songId);
        }
        menu.inflate(menuId);
        MainApp.populatePlaylistMenu(menu.getMenu(), plList);
        menu.show();
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item, final View view) {
        boolean done = true;
        boolean opensSubmenu = false;
        int menuItem = item.getItemId();
        int menuParam = 0;
        // See if the click is a playlist submenu item
        if (menuItem == R.id.menu_add_to_playlist) {
            view.setTag(R.id.menu_more_is_add_to_playlist, true);
            opensSubmenu = true;
        } else if (menuItem == R.id.menu_remove_from_playlist) {
            view.setTag(R.id.menu_more_is_remove_from_playlist, true);
        } else if ((Boolean) view.getTag(R.id.menu_more_is_add_to_playlist)
                && menuItem != R.id.menu_new_playlist) {
            menuParam = item.getItemId();
            menuItem = R.id.menu_add_to_playlist;
        } else if ((Boolean) view.getTag(R.id.menu_more_is_remove_from_playlist)) {
            menuParam = item.getItemId();
            menuItem = R.id.menu_remove_from_playlist;
        }
        if (!opensSubmenu) {
            done = fragment.handleContextAction(menuItem,
                    (Long) view.getTag(R.id.menu_more_position), menuParam);
        }
        return done;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                                final boolean isLastChild, final View convertView, final ViewGroup parent) {
        Bitmap image;
        View view;
        if (convertView == null) {
            // Create a new view
            view = createItemView(parent);
        } else {
            // Reuse an existing view
            view = convertView;
        }
        // Set the title text and description
        ListItem item = loadChildItem(groupPosition, childPosition);
        ItemViewHolder holder = (ItemViewHolder) view.getTag();
        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        holder.timeView.setText(item.time);
        // Save the item's tree position
        holder.menuMoreView.setTag(R.id.menu_more_position, ExpandableListView
                .getPackedPositionForChild(groupPosition, childPosition));
        // Set the track # or album art
        if (item.kind == ItemKind.SONG) {
            holder.imageView.setVisibility(View.GONE);
            holder.trackView.setVisibility(View.VISIBLE);
            holder.trackView.setText(item.track);
            // The status icon is shown only for songs found by isSongInPlaylist.
            boolean isInQueue = fragment.library.isSongInPlaylist(
                    (int) this.getChildId(groupPosition, childPosition));
            holder.statusMoreView.setVisibility(isInQueue ? View.VISIBLE
                    : View.GONE);
        } else if (item.kind == ItemKind.ALBUM) {
            holder.trackView.setVisibility(View.GONE);
            image = null;
            if (item.imagePath.length() > 0) {
                // A cache miss while scrolling sets pendingRefresh, and the list is redrawn once
                // scrolling goes idle.
                if (!isScrolling) {
                    image = imageCache.loadBitmap(item.imagePath);
                } else {
                    image = imageCache.getCachedBitmap(item.imagePath);
                    if (image == null) {
                        pendingRefresh = true;
                    }
                }
            }
            if (image == null) {
                // INVISIBLE keeps the image's space in the layout, so rows without art stay
                // aligned.
                holder.imageView.setVisibility(View.INVISIBLE);
            } else {
                holder.imageView.setImageBitmap(image);
                holder.imageView.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    @Override
    public int getChildrenCount(final int groupPosition) {
        return getChildCursor(groupPosition).getCount();
    }

    @Override
    public Object getChild(final int groupPosition, final int childPosition) {
        return getChildName(groupPosition, childPosition);
    }

    public String getGroupName(final int groupPosition) {
        // Return the name of the requested group
        String name = "";
        if (groupCursor.moveToPosition(groupPosition)) {
            name = groupCursor.getString(0);
        }
        return name;
    }

    @Override
    public Object getGroup(final int groupPosition) {
        return getGroupName(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupCursor.getCount();
    }

    @Override
    public long getGroupId(final int groupPosition) {
        // The ID does not need to be the database key for the songs; the
        // record position will do
        return groupPosition + 1;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded,
            final View convertView, final ViewGroup parent) {
        Bitmap image;
        View view;
        if (convertView == null) {
            // Create a new view
            view = createItemView(parent);
        } else {
            // Reuse an existing view
            view = convertView;
        }
        // Cleared by reloadCursors so that stale models are not shown after a requery.
        ListItem item = groupItems.get(groupPosition);
        if (item == null) {
            item = loadGroupItem(groupPosition);
            groupItems.put(groupPosition, item);
        }
        // Show the item's data
        ItemViewHolder holder = (ItemViewHolder) view.getTag();
        // Make sure the track # field is invisible
        holder.trackView.setVisibility(View.GONE);
        // Set the title and description
        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        holder.timeView.setText(item.time);
        holder.menuMoreView.setTag(R.id.menu_more_position,
                ExpandableListView.getPackedPositionForGroup(groupPosition));
        // Load the album art; only from the cache while scrolling
        image = null;
        if (item.kind == ItemKind.ALBUM && item.imagePath.length() > 0) {
            if (!isScrolling) {
                image = imageCache.loadBitmap(item.imagePath);
            } else {
                image = imageCache.getCachedBitmap(item.imagePath);
                if (image == null) {
                    pendingRefresh = true;
                }
            }
        }
        if (image == null) {
            holder.imageView.setVisibility(View.INVISIBLE);
        } else {
            holder.imageView.setImageBitmap(image);
            holder.imageView.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public boolean hasStableIds() {
        // The group item ID is stable;
        // it changes only when the cursor changes
        return true;
    }

    @Override
    public boolean isChildSelectable(final int groupPosition,
            final int childPosition) {
        return true;
    }

    /**
     * Every old cursor is closed and every cache cleared before the requery. Stale child cursors
     * keyed by position would otherwise belong to different groups.
     */
    public void reloadCursors() {
        // Close the old cursors
        if (groupCursor != null) {
            groupCursor.close();
        }
        groupItems.clear();
        for (int i = 0; i < childCursors.size(); i++) {
            childCursors.valueAt(i).close();
        }
        childCursors.clear();
        // Get the new cursors
        queryGroups();
        super.notifyDataSetChanged();
    }

    @Override
    public void setCategory(final int category) {
        if (fragment.devId != category) {
            fragment.devId = category;
            reloadCursors();
        }
    }

    @Override
    public void setQuery(final String query) {
        // The comparison ignores case, so a case-only change neither requeries nor updates
        // queryText.
        if (!query.equalsIgnoreCase(fragment.queryText)) {
            fragment.queryText = query;
            reloadCursors();
        }
    }

    @Override
    public void setSortMode(final int mode) {
        if (mode != fragment.sortOrder) {
            fragment.sortOrder = mode;
            reloadCursors();
        }
    }

    @Override
    public void setDescending(final boolean isDescending) {
        if (isDescending != fragment.sortDesc) {
            fragment.sortDesc = isDescending;
            reloadCursors();
        }
    }

    /**
     * Closes the cursor for a group when it is collapsed
     * 
     * This method provides a central location for freeing the memory used by
     * the child tracks cursors.
     * 
     * @see android.widget.ExpandableListView.OnGroupCollapseListener#onGroupCollapse
     * 
     * @param groupPosition The position of the group
     */
    public void releaseChildCursor(final int groupPosition) {
        Cursor cursor = childCursors.get(groupPosition);
        if (cursor != null) {
            cursor.close();
            childCursors.delete(groupPosition);
        }
    }
    
    /**
     * Handles the click event for a list item
     * 
     * The item can be an artist, album, genre or individual song.
     * 
     * @see android.widget.ExpandableListView.OnChildClickListener#onChildClick
     * 
     * @param groupPosition The index of the parent group
     * @param childPosition The index of the child position
     * @param act The hosting activity
     * @return Whether the click was processed
     */
    public boolean openChild(final int groupPosition, final int childPosition, SherlockFragmentActivity act) {
        if (fragment.childName.contentEquals("title")) {
            // Add the track to the queue and play it
            if (fragment.library.addSongToNowPlaying(act, 
                    (int) this.getChildId(groupPosition, childPosition),
                    false)) {
                // Update the views that show the now playing list
                this.refreshTabs(act);
            }
        } else {
            // Show the tracks in the selected category
            String item = this.getChildName(groupPosition, childPosition);
            String category = this.getGroupName(groupPosition);
            ((PlaybackCallback) act).onShowSongList(item, fragment.groupName, category, fragment.devId);
        }
        return true;
    }

    /**
     * Executes a query on the device library's list of music
     */
    private void queryGroups() {
        // Only the parent query needs to be loaded
        groupCursor = fragment.library.queryTracks(fragment.groupName, 
                fragment.devId, fragment.queryText, fragment.sortOrder,
                fragment.sortDesc);
    }

    /**
     * Returns the track cursor for a selected group or album
     * 
     * @param groupPosition The position of the group that owns the child cursor
     * @return The loaded cursor
     */
    private Cursor getChildCursor(final int groupPosition) {
        Cursor childCursor = childCursors.get(groupPosition);
        // Child cursors are keyed by group position and stay open until collapse or reload.
        if (childCursor == null) {
            String groupName = this.getGroupName(groupPosition);
            // Query the tracks in this group
            childCursor = fragment.library.queryTracksByField(
                    fragment.childName, fragment.groupName, groupName, fragment.devId);
            childCursors.put(groupPosition, childCursor);
        }
        return childCursor;
    }

    /**
     * Fills in the view data for a list item that has album artwork
     * 
     * @param cursor Points to the result row that contains the item's data
     * @param itemName The item's primary name
     * @param item The output data model
     */
    private void fillAlbumItem(final Cursor cursor, final String itemName,
            final ListItem item) {
        // Column layout: 0 name, 1 song count, 2 duration, 3 extra text, 4 year, 5 art format.
        // Only counts above 1 are pluralised, e.g. 12 with year "" gives "12 songs | " plus column
        // 3.
        int songCount = cursor.getInt(1);
        String description = songCount + ((songCount > 1) ? " songs" : " song");
        String year = cursor.getString(4);
        if (year.length() > 0) {
            description = description + " | " + year;
        }
        item.kind = ItemKind.ALBUM;
        item.description = description + " | " + cursor.getString(3);
        int duration = cursor.getInt(2);
        item.time = (duration > 0) ? MusicInfoDatabase.formatDuration(duration)
                : "";
        item.track = "";
        String format = cursor.getString(5);
        if (format.length() > 0) {
            // Build the album art file name
            item.imagePath = itemName.replaceAll("[|\\?*<\":>+\\[\\]/']", "_")
                    + "." + format;
        } else {
            // Make an empty string and do not display
            // album art
            item.imagePath = "";
        }

    }

    /**
     * Loads the contents of a group item
     * 
     * @param groupPosition The index of the group to load
     * @return An object that represents the item
     */
    private ListItem loadGroupItem(final int groupPosition) {
        // Create the view model
        ListItem item = new ListItem();
        // Load the data for the group
        if (groupCursor.moveToPosition(groupPosition)) {
            // Load the item title
            item.title = groupCursor.getString(0);
            // Load the description fields
            if (fragment.groupName.contentEquals("album")) {
                // Get the album description
                fillAlbumItem(groupCursor, item.title, item);
            } else {
                // Get the artist or genre description
                int songCount = groupCursor.getInt(1);
                int albumCount = groupCursor.getInt(3);
                int duration = groupCursor.getInt(2);
                item.time = (duration > 0) ? MusicInfoDatabase
                        .formatDuration(duration) : "";
                String description = albumCount + " " + fragment.childName;
                if (albumCount > 1) {
                    description = description + "s";
                }
                description = description + " | " + songCount
                        + ((songCount > 1) ? " songs" : " song");
                item.description = description;
                item.kind = (fragment.groupName.contentEquals("artist")) 
                        ? ItemKind.ARTIST : ItemKind.GENRE;
                item.track = "";
                item.imagePath = "";
            }
        }
        return item;
    }

    /**
     * Fills in the view data for a music track that has no album artwork
     * 
     * @param cursor Points to the result row that contains the item's data
     * @param item The output data model
     */
    private void fillSongItem(final Cursor cursor, final ListItem item) {
        // Get the track information
        item.kind = ItemKind.SONG;
        item.imagePath = "";
        // Set the song duration
        int duration = cursor.getInt(2);
        item.time = (duration > 0) ? MusicInfoDatabase.formatDuration(duration)
                : "";
        // Set the track #
        int track = cursor.getInt(1);
        // Zero or negative track numbers are shown blank, e.g. 7 gives "#7".
        item.track = (track > 0) ? "#" + track : "";
        // Set the song description
        item.description = cursor.getString(3);
        // With devId 0, column 5 holds the device ID, which is resolved through deviceNames.
        if (fragment.devId == 0) {
            // We have to load the device name
            // and include it in the
            // description
            int deviceId = cursor.getInt(5);
            String deviceName = fragment.deviceNames.get(deviceId);
            item.description = item.description + " | " + deviceName;
        }
    }
    
    /**
     * Returns an array of music keys represented by the list item
     * at the provided position
     * 
     * @param packedPos The packed position of the item
     * @return The array created from the item's data
     */
    public int[] getSongIds(final long packedPos) {
        int groupPos = ExpandableListView.getPackedPositionGroup(packedPos);
        int childPos = ExpandableListView.getPackedPositionChild(packedPos);
        String criteria;
        String choice;
        // getPackedPositionChild returns -1 for group positions.
        if (childPos == -1) {
            // A top-level group was selected
            choice = fragment.groupName;
            criteria = this.getGroupName(groupPos);
        } else if (fragment.childName.contentEquals("title")) {
            // A single song was selected
            return new int[]{
                    (int) this.getChildId(groupPos, childPos)
            };
        } else {
            // A secondary group was selected
            choice = fragment.childName;
            criteria = this.getChildName(groupPos, childPos);
        }
        return fragment.library.getTrackIdsByField(choice,
                criteria, fragment.devId);
    }

    /**
     * Redraws the tabs that represent the songs in the queue
     */
    public void refreshTabs(SherlockFragmentActivity act) {
        ((ServiceEventListener) act).onUpdate(
                1, null,
                R.string.tab_player, R.string.tab_playlist);
        // Also redraws this list so the in-playlist icons update.
        this.notifyDataSetChanged();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // No action is required for this event
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Set the flag that indicates the scrolling state of the list view
        switch (scrollState) {
        case OnScrollListener.SCROLL_STATE_IDLE:
            // Going idle redraws once if art was skipped during the scroll.
            isScrolling = false;
            // If refreshes were missed, do one now
            if (pendingRefresh) {
                pendingRefresh = false;
                this.notifyDataSetChanged();
            }
            break;
        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            isScrolling = true;
            break;
        case OnScrollListener.SCROLL_STATE_FLING:
            isScrolling = true;
            break;
        }
    }
}
