/*
 * Backs a song list with a database cursor whose query follows the owning fragment's state: album
 * and filter, device id, search text and sort order. Rows are read by moving the one shared cursor
 * to a position and wrapping it in a SongListRow, so getItem, getItemId and getView all need an
 * open cursor. The setters write new state into the owner and call refresh, which swaps in a
 * freshly queried cursor. Each row's more button opens a popup whose choices reach
 * owner.performContextAction with the song id and, for playlist submenu entries, a playlist id.
 * Scroll state decides whether artwork is loaded or only taken from the cache.
 */
package com.norritia.musicplayer;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.PopupMenu;

class SongCursorAdapter extends BaseAdapter
	implements OnClickListener, OnScrollListener, PopupMenu.OnMenuItemClickListener, MusicSearchCallbacks {
	
	final SongListFragment owner;
    
    private final LayoutInflater inflater;
    private final ArtworkCache artCache;
    
    /**
     * Replaced by refresh and set to null by closeCursor; getCount and getSongAt dereference it,
     * so they must not run after closeCursor.
     */
    private volatile Cursor cursor;
    private volatile boolean scrolling;
    /**
     * Set when a row was drawn without artwork during a scroll; cleared with one redraw when
     * scrolling stops.
     */
    private volatile boolean pendingRefresh;
    
    @Override
    public Object getItem(int position) {
        return getSongAt(position);
    }
    
	public SongCursorAdapter(SongListFragment owner) {
		super();
		this.owner = owner;
		SherlockFragmentActivity hostActivity = owner.getSherlockActivity();
		inflater = (LayoutInflater)hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		artCache = ArtworkCache.getInstance(hostActivity);
		// The owner's album, filter, device, query and sort fields must be set before
		// construction, since the first query reads them here.
		queryCursor();
	}
	
	public void closeCursor() {
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}

	@Override
	public int getCount() {
		return cursor.getCount();
	}

	public SongListRow getSongAt(int position) {
		// Moves the shared cursor, so the row must be built before any other position is read.
		cursor.moveToPosition(position);
		return new SongListRow(cursor);
	}
	
	@Override
    public long getItemId(int position) {
    	// The item id is the song id, which hasStableIds relies on.
    	return getSongAt(position).id;
    }
	
    public void onClick(View v) {
		// Both submenu flags are reset on every open, so a submenu choice from an earlier popup is
		// not carried over.
		v.setTag(R.id.menu_more_is_add_to_playlist, Boolean.valueOf(false));
		v.setTag(R.id.menu_more_is_remove_from_playlist, Boolean.valueOf(false));
		PopupMenu popupMenu = new PopupMenu(owner.getSherlockActivity(), v);
		popupMenu.setOnMenuItemClickListener(this);
		Integer position = (Integer)v.getTag(R.id.menu_more_position);
		// Without a position tag the lookup uses track id 0.
		int trackId = position != null ? (int)getItemId(position.intValue()) : 0;
		
		popupMenu.inflate(R.menu.context_song_list);
		MainApp.populatePlaylistMenu(popupMenu.getMenu(), owner.musicDb.getPlaylistsContaining(trackId));
		popupMenu.show();
    }
    
	/**
	 * Picking "add to playlist" only marks the anchor and returns true while its submenu opens. A
	 * later item whose id is not "new playlist" is then taken as a playlist id: item id 7 becomes
	 * playlistId 7 with the add action.
	 */
	public boolean onMenuItemClick(MenuItem item, View anchor) {
		int itemId = item.getItemId(), playlistId = 0;
	
		if (itemId == R.id.menu_add_to_playlist) {
			anchor.setTag(R.id.menu_more_is_add_to_playlist, Boolean.valueOf(true));
		} else {
			// Items of a playlist submenu carry the playlist id as their item id
			if (itemId == R.id.menu_remove_from_playlist)
				anchor.setTag(R.id.menu_more_is_remove_from_playlist, Boolean.valueOf(true));
			else if (((Boolean)anchor.getTag(R.id.menu_more_is_add_to_playlist)).booleanValue() &&
					itemId != R.id.menu_new_playlist) {
				playlistId = itemId;
				itemId = R.id.menu_add_to_playlist;
			} else if (((Boolean)anchor.getTag(R.id.menu_more_is_remove_from_playlist)).booleanValue()) {
				playlistId = itemId;
				itemId = R.id.menu_remove_from_playlist;
			}

			return owner.performContextAction(itemId, (int)getItemId(
				((Integer)anchor.getTag(R.id.menu_more_position)).intValue()), playlistId);
		}
		
		return true;
	}
	
    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        SongListViewHolder holder;

        if (itemView != null) {
            holder = (SongListViewHolder)itemView.getTag();
        } else {
            itemView = inflater.inflate(R.layout.songlist_item, parent, false);
            // The holder's layout depends on whether an album is shown.
            holder = new SongListViewHolder(itemView, owner.albumName != null);
            itemView.setTag(holder);
            holder.moreButton.setOnClickListener(this);
        }
        
        SongListRow row = getSongAt(position);
        holder.title.setText(row.title);
        String subtitle = row.artist;
        
    	// Device id 0 lists songs of all devices, so each row names its device.
    	if (owner.devId == 0) subtitle += " | " + owner.labels.get(row.devId);
        
        holder.subtitle.setText(subtitle);
        holder.durationText.setText(row.duration);
        
        // onClick and onMenuItemClick read this tag to find the song behind the button.
        holder.moreButton.setTag(R.id.menu_more_position, Integer.valueOf(position));
        
        boolean hasStatus = owner.musicDb.isSongInPlaylist(row.id);
        holder.statusButton.setVisibility(hasStatus ? View.VISIBLE : View.GONE);

        if (owner.albumName != null) {
            holder.extraText.setText(row.trackNumber > 0 ? "#" + row.trackNumber : "");
        } else {
            holder.detailText.setText(row.trackNumber > 0 ? row.albumTitle + " #" +
            		row.trackNumber : row.albumTitle);
            
            Bitmap bitmap = null;
            
        	if (row.artExtension.length() > 0) {
        		// Characters in the set are replaced by underscores: album "AC/DC: Live" with
        		// extension "jpg" gives "AC_DC_ Live.jpg".
        		String artFileName = row.albumTitle.replaceAll(
        				"[|\\?*<\":>+\\[\\]/']", "_") + "." + row.artExtension;
        		
        		// While scrolling only cached artwork is used; the list is redrawn once scrolling stops
        		if (!scrolling) {
	            	bitmap = artCache.loadBitmap(artFileName);
        		} else {
            		bitmap = artCache.getCachedBitmap(artFileName);
	            	if (bitmap == null) pendingRefresh = true;
        		}
        	}

            if (bitmap == null) {
                // INVISIBLE rather than GONE keeps the row layout fixed when art is missing.
                holder.artImage.setVisibility(View.INVISIBLE);
            } else {
                holder.artImage.setImageBitmap(bitmap);
                holder.artImage.setVisibility(View.VISIBLE);
            }
        }

        return itemView;
    }
    
    @Override
    public boolean hasStableIds() {
    	return true;
    }
    
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				scrolling = false;
				
				if (pendingRefresh) {
					pendingRefresh = false;
					// Redraws rows that were drawn without their artwork, now loading it.
					notifyDataSetChanged();
				}
				
            	break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			case OnScrollListener.SCROLL_STATE_FLING:
				scrolling = true;
				break;
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
	
    public void refresh() {
	    Cursor oldCursor = cursor;
	    
        // The new cursor is queried and the list notified before the old cursor closes, so the
        // list never reads a closed cursor.
        queryCursor();
        notifyDataSetChanged();
        
        if (oldCursor != null) {
            oldCursor.close();
        }
    }
    
	public void setCategory(int position) {
		// These setters refresh only on a change; setQuery always refreshes.
		if (owner.devId != position) {
			owner.devId = position;
			refresh();
		}
	}
    
	public void setQuery(String filterText) {
		owner.queryText = filterText;
		refresh();
	}
    
	public void setSortMode(int sortMode) {
		if (sortMode != owner.sortOrder) {
			owner.sortOrder = sortMode;
			refresh();
		}
	}
    
	public void setDescending(boolean descending) {
		if (descending != owner.sortDescending) {
			owner.sortDescending = descending;
			refresh();
		}
	}
	
	private void queryCursor() {
		if (owner.albumName != null) {
            if (owner.filterEnabled) {
                cursor = owner.musicDb.queryAlbumTracks(
                    owner.albumName, owner.filterName, owner.filterValue, owner.devId);
            } else {
                cursor = owner.musicDb.queryAlbumSongs(owner.albumName, owner.devId);
            }
        } else {
            // The other branches serve album views: filtered tracks, or all songs of the album on
            // the device.
            cursor = owner.musicDb.queryTracks("title", owner.devId, owner.queryText,
                owner.sortOrder, owner.sortDescending);
        }
	}
}
