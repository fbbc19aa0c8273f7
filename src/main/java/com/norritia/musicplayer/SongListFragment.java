/*
 * Shows a song list through SongCursorAdapter in one of two modes. Album mode starts from
 * newInstance arguments: it puts the album name, filter, device label and artwork in the action
 * bar and offers a spinner that toggles a per-filter preference. The general mode has no
 * arguments: MusicSearchMenu holds the query, device and sort state, which is saved and restored
 * across recreation. Context-menu choices go through performContextAction; playlist submenus take
 * a second pass that reuses the track and action stored on the first. onEvent and a sync-time
 * check in onResume drive reloads.
 */
package com.norritia.musicplayer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.util.SpinnerArrayAdapter;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SherlockSpinner;

import java.util.ArrayList;

public class SongListFragment extends SherlockListFragment
	implements IcsAdapterView.OnItemSelectedListener, PlaylistNameListener, ServiceListener {
	
	/**
	 * The first two keys name saved-state entries of the general list; the arg keys name entries
	 * of the newInstance bundle.
	 */
	private static String queryTextKey = "keySongListQueryText";
	private static String devIdKey = "keySongListDevId";
	private static String albumNameKey = "argAlbumName";
	private static String albumFilterNameKey = "argAlbumFilterName";
	private static String albumFilterValueKey = "argAlbumFilterValue";
	private static String albumDevIdKey = "argAlbumDevId";
	
	MusicInfoDatabase musicDb;
	/**
	 * Maps each device id to its name; rebuildLabels fills it from musicDb.getDevices and the
	 * album subtitle reads it.
	 */
	SparseArray<String> labels;
	
	String albumName;
	int devId;
	String filterName;
	String filterValue;
	String queryText = "";
	int sortOrder;
	boolean sortDescending;
	
	/**
	 * MainApp.lastSyncTime as of the last reload; onResume reloads when the global value has moved
	 * past it.
	 */
	private long lastRefresh;
	/**
	 * Kept between the first context selection, which opens a playlist submenu, and the submenu
	 * choice, whose menu info is null and so carries no track.
	 */
	private int pendingTrackId;
	private int pendingItemId;
	
	private int instanceToken;
	/**
	 * Set only when album artwork was put on the shared action bar, so onDestroyView knows to
	 * clear it.
	 */
	private boolean hasActionBarIcon;
	
	private SongCursorAdapter songAdapter;
	private MusicSearchMenu menuHelper;
	
	private ArrayAdapter<String> filterAdapter;
	/**
	 * True when the spinner is on position 1, "By " plus filterName.
	 */
	boolean filterEnabled;
	
	/**
	 * Any fragment built here has arguments, so it runs in album mode and never creates the search
	 * menu.
	 */
	public static SongListFragment newInstance(String albumName, String filterName, String filterValue, int devId) {
		Bundle args = new Bundle(4);
		args.putString(albumNameKey, albumName);
		args.putString(albumFilterNameKey, filterName);
		args.putString(albumFilterValueKey, filterValue);
		args.putInt(albumDevIdKey, devId);
		
		SongListFragment fragment = new SongListFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All fragments receive onContextItemSelected. This token, stored in MainApp.menuOwnerId
		// when a menu opens, lets only the instance that opened it act.
		instanceToken = hashCode();
		
	    SherlockFragmentActivity hostActivity = getSherlockActivity();
	    Bundle args = getArguments();
	    if (args != null) {
	    	albumName = args.getString(albumNameKey);
	    	devId = args.getInt(albumDevIdKey);
	    	filterName = args.getString(albumFilterNameKey);
	    	filterValue = args.getString(albumFilterValueKey);

			// One preference per filter name; for example, filterName "artist" reads
			// "keyAlbumFilterByartist".
			filterEnabled = MainApp.getPrefBoolean("keyAlbumFilterBy" + filterName);
			
			filterAdapter = new SpinnerArrayAdapter<String>(
				hostActivity.getSupportActionBar().getThemedContext(),
				com.actionbarsherlock.R.layout.sherlock_spinner_item,
				new ArrayList<String>());

			filterAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
			// Position 0 must be "All" and position 1 the filter, because onItemSelected treats
			// any position other than 0 as enabled.
			filterAdapter.add("All");
			filterAdapter.add("By " + filterName);
	    }

	    // Restores only what onSaveInstanceState writes, which it does only when no album name is
	    // set.
	    if (albumName == null && savedInstanceState != null) {
	        queryText = savedInstanceState.getString(queryTextKey);
	        devId = savedInstanceState.getInt(devIdKey);
	        sortOrder = savedInstanceState.getInt("keySongListSortOrder");
	        sortDescending = savedInstanceState.getBoolean("keySongListSortDesc");
	    }

	    lastRefresh = MainApp.lastSyncTime;
	    musicDb = MusicInfoDatabase.getInstance();
	    labels = new SparseArray<String>();
	    rebuildLabels();
	    songAdapter = new SongCursorAdapter(this);
	    
	    // menuHelper stays null in album mode; the options-menu methods and onReset check for null
	    // to tell the modes apart.
	    if (args == null)
	    	menuHelper = new MusicSearchMenu(hostActivity, songAdapter, queryText, devId, sortOrder, sortDescending, "title");

	    setListAdapter(songAdapter);
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
        ListView list = getListView();
        registerForContextMenu(list);
        list.setOnScrollListener(songAdapter);
        list.setFastScrollEnabled(true);
        list.setSmoothScrollbarEnabled(false);
        
        // Restores the scroll position written under "keySongListState"; a null state, stored when
        // saving failed, is skipped.
        if (savedInstanceState != null) {
            Parcelable listState = savedInstanceState.getParcelable("keySongListState");
            if (listState != null) list.onRestoreInstanceState(listState);
        }
        
        if (albumName != null) {
        	// Needs a non-empty filterName; for example, "artist", value "X" and devId 3 give the
        	// subtitle "Artist: X | " followed by the label of device 3.
        	String title = Character.toUpperCase(filterName.charAt(0)) + filterName.substring(1),
        		subtitle = title + ": " + filterValue;
        	if (devId > 0) subtitle += " | " + labels.get(devId);
        	
        	SherlockFragmentActivity hostActivity = getSherlockActivity();
        	// Tries the ActionBarSherlock title view first, then falls back to the platform's
        	// action_bar_title id, looked up by name.
        	TextView titleView = (TextView)hostActivity.findViewById(R.id.abs__action_bar_title);
        	if (titleView == null) {
	        	final Resources sysResources = Resources.getSystem();
	        	int titleId = sysResources.getIdentifier("action_bar_title", "id", "android");
	        	titleView = (TextView)hostActivity.findViewById(titleId);
        	}
        	
        	if (titleView != null) {
            	// A marquee scrolls only while its view is focused, so on Honeycomb and later the
            	// title is made single-line, focusable and given focus; older versions get a
            	// middle ellipsis instead.
            	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                	titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            	} else {
                	titleView.setSingleLine();
                	titleView.setFocusable(true);
                	titleView.setFocusableInTouchMode(true);
                	titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                	titleView.requestFocus();
            	}
        	}
        	
        	ActionBar actionBar = hostActivity.getSupportActionBar();
        	actionBar.setTitle(albumName);
        	actionBar.setSubtitle(subtitle);
        	
        	String extension = musicDb.getAlbumImageExt(albumName);
        	
        	// An empty extension means the album has no stored artwork; the call has to return a
        	// non-null string.
        	if (extension.length() > 0) {
            	// Each character in the class becomes an underscore before the extension is added;
            	// for example, "A/B: C?" with "jpg" gives "A_B_ C_.jpg".
            	Bitmap bitmap = ArtworkCache.getInstance(hostActivity).loadBitmap(albumName.replaceAll("[|\\?*<\":>+\\[\\]/']", "_") + "." + extension);
            	
        		if (bitmap != null) {
            		actionBar.setIcon(new BitmapDrawable(getResources(), bitmap));
            		hasActionBarIcon = true;
        		}
        	}
        }
        
        setHasOptionsMenu(true);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
	    // onEvent(1, null) takes the full-reload branch: labels, search categories and a requery.
	    if (MainApp.lastSyncTime > lastRefresh) {
			onEvent(1, null);
			lastRefresh = MainApp.lastSyncTime;
	    }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Album mode gets these values from its arguments on recreation, so only the general list
        // saves them.
        if (albumName == null) {
            savedInstanceState.putString(queryTextKey, queryText);
            savedInstanceState.putInt(devIdKey, devId);
            savedInstanceState.putInt("keySongListSortOrder", sortOrder);
            savedInstanceState.putBoolean("keySongListSortDesc", sortDescending);
        }

        Parcelable listState = null;
        
        // getListView throws when the content view does not exist yet; the catch keeps state
        // saving going and stores a null list state.
        try {
        	ListView lv = getListView();
        	if (lv != null) listState = lv.onSaveInstanceState();
        } catch (Exception xcpt) {
        	Log.w("SongList", "Unable to save list state: " + xcpt.getMessage());
        }
        
        savedInstanceState.putParcelable("keySongListState", listState);
    }
    
    @Override
    public void onDestroyView() {
    	// The action bar belongs to the activity, so the album artwork would remain on it after
    	// this view is gone.
    	if (hasActionBarIcon)
    		getSherlockActivity().getSupportActionBar().setIcon(android.R.color.transparent);
    	
    	super.onDestroyView();
    }
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// No options menu is built while the find-file view is shown; the album menu is used when
		// no search menu exists or the song list is shown.
		if (!MainApp.isFindFileShown) {
			if (MainApp.isSongListShown || menuHelper == null) {
		        inflater.inflate(R.menu.option_album, menu);
		        
		        MenuItem item = menu.findItem(R.id.menu_album_filter_spinner);
		        SherlockSpinner filterSpinner = (SherlockSpinner)item.getActionView();
		        
		        filterSpinner.setAdapter(filterAdapter);
		        // The selection is applied before the listener is attached; a later callback at
		        // the same position changes nothing, because onItemSelected compares against
		        // filterEnabled.
		        filterSpinner.setSelection(filterEnabled ? 1 : 0);
		        filterSpinner.setOnItemSelectedListener(this);
				filterSpinner.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.RIGHT);
				filterSpinner.setPrompt(getString(R.string.msg_album_filter_menu_select) + " " + filterName);
			} else {
				menuHelper.setupMenu(getSherlockActivity(), menu, inflater);
			}
		}
	}
		
    @Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Syncs only in the same case where onCreateOptionsMenu let menuHelper build the menu.
		if (!MainApp.isFindFileShown && !MainApp.isSongListShown && menuHelper != null) {
			menuHelper.syncMenu(menu);
		}
	}
    
	@Override
	public void onNothingSelected(IcsAdapterView<?> parent) {
	}
    
	@Override
	public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
		boolean enabled = position != 0;
		
		// Reselecting the current choice does nothing; a change is saved to the preference and the
		// list is requeried.
		if (enabled != filterEnabled) {
			filterEnabled = enabled;
			MainApp.setPrefBoolean("keyAlbumFilterBy" + filterName, filterEnabled);
			songAdapter.refresh();
		}
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	return menuHelper != null ? menuHelper.onSortItemSelected(item) : false;
    }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The row id is the track id; a click makes the same call as "queue last" in
		// performContextAction.
		if (musicDb.addSongToNowPlaying(getSherlockActivity(), (int)id, false)) {
			refreshTabs();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// pendingTrackId is cleared so that a track from an earlier menu cannot reach this menu's
		// submenu choice.
		MainApp.menuOwnerId = instanceToken;
		pendingTrackId = 0;
		android.view.MenuInflater inflater = getSherlockActivity().getMenuInflater();
		inflater.inflate(R.menu.context_song_list, menu);
		int trackId = (int)((AdapterView.AdapterContextMenuInfo)menuInfo).id;
		
		ArrayList<Pair<Integer, String>> playlists = musicDb.getPlaylistsContaining(trackId);
		MainApp.populatePlaylistMenu(menu, playlists);
	}
		
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Only the fragment instance that opened the context menu handles its items
		if (MainApp.menuOwnerId == instanceToken) {
			ContextMenu.ContextMenuInfo info = item.getMenuInfo();
			int trackId = 0,
				playlistId = 0,
				itemId = item.getItemId();
			
			// First-level items carry adapter menu info; if the cast fails, trackId stays 0.
			if (info != null) {
				try {
					trackId = (int)((AdapterView.AdapterContextMenuInfo)info).id;
				} catch (ClassCastException xcpt) {
					Log.i("RM:", "SongList.onContextItemSelected()", xcpt);
					trackId = 0;
				}
			} else {
				// Playlist submenu: the selected item id is the playlist id
				if (itemId == R.id.menu_new_playlist) {
					trackId = pendingTrackId;
				} else {
					playlistId = itemId;
					trackId = pendingTrackId;
					itemId = pendingItemId;
				}
			}
			
			if (performContextAction(itemId, trackId, playlistId)) return true;
			
			return super.onContextItemSelected(item);
		}
		
		// Instances that did not open the menu return false, so the selection is left for others.
		return false;
	}
	
	/**
	 * Returns false only for unknown ids. Adding to or removing from a playlist runs in two
	 * passes: a call with playlistId 0 stores the action and track, and the submenu call later
	 * supplies a playlist id, for example (add, 42, 7), which adds track 42 to playlist 7.
	 */
	boolean performContextAction(int itemId, int trackId, int playlistId) {
		SherlockFragmentActivity hostActivity = getSherlockActivity();
		
		switch (itemId) {
			case R.id.menu_play_now:
				if (musicDb.addSongToNowPlaying(hostActivity, trackId, true)) refreshTabs();
				break;
			case R.id.menu_queue_next:
				// Inserts the track after MainApp.currentSongId instead of at the end of the
				// queue.
				if (musicDb.addSongToNowPlaying(hostActivity, trackId, MainApp.currentSongId, false)) refreshTabs();
				break;
			case R.id.menu_queue_last:
				if (musicDb.addSongToNowPlaying(hostActivity, trackId, false)) refreshTabs();
				break;
			case R.id.menu_add_to_playlist:
				if (playlistId > 0 && trackId > 0) {
					if (musicDb.addSongToPlaylistId(hostActivity, playlistId, trackId)) refreshTabs();
				} else {
					pendingItemId = itemId;
					pendingTrackId = trackId;
				}
				break;
			case R.id.menu_new_playlist: {
				PlaylistNameDialog dialog = PlaylistNameDialog.createForSong(trackId, null);
				// The target fragment lets the dialog call onNameEntered on this instance.
				dialog.setTargetFragment(this, 0);
				dialog.show(getFragmentManager(), "DlgPlaylistName");
				break;
			}
			case R.id.menu_find_file:
				((PlaybackCallback)hostActivity).onFindSongFile(trackId);
				break;
			case R.id.menu_song_details:
				MessageDialog.createMessage(R.string.title_song_details,
					musicDb.describeTrack(trackId, hostActivity)).show(getFragmentManager(), "DlgMsgBox");
				break;
			case R.id.menu_remove_from_playlist:
				// When the track is in exactly one playlist, it is removed at once without a
				// submenu; with 0 or 2 or more playlists the action is stored for a later pass.
				if (playlistId == 0) {
					ArrayList<Pair<Integer, String>> playlists = musicDb.getPlaylistsContaining(trackId);
				
					if (playlists.size() == 1) playlistId = playlists.get(0).first;
				}
				
				if (playlistId > 0 && trackId > 0) {
					if (musicDb.removeSongFromPlaylist(playlistId, trackId))
						refreshTabs();
				} else {
					pendingItemId = itemId;
					pendingTrackId = trackId;
				}
				break;
			
			default:
				return false;
		}
		
		return true;
	}

	/**
	 * songId carries the track id passed to PlaylistNameDialog.createForSong.
	 */
	public boolean onNameEntered(int playlistId, String playlistName, long songId) {
		// Always reports the name as handled, whether or not the add succeeded.
		if (musicDb.addSongToNamedPlaylist(getSherlockActivity(), playlistName, (int)songId, false))
			refreshTabs();
		
		return true;
	}
	
	/**
	 * Event 7 only redraws the current rows; any other value reloads device labels and search
	 * categories and requeries.
	 */
	public void onEvent(int what, Bundle msgData) {
		if (what == 7) {
			songAdapter.notifyDataSetChanged();
		} else {
			rebuildLabels();
			
			if (menuHelper != null) menuHelper.refreshCategories();
			songAdapter.refresh();
		}
	}
	
	/**
	 * Pushes this fragment's stored query, device and sort into the search menu; it does nothing
	 * in album mode.
	 */
	public void onReset() {
		if (menuHelper != null)
			menuHelper.updateState(queryText, devId, sortOrder, sortDescending);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The adapter's cursor is released only here, once the fragment is destroyed.
		songAdapter.closeCursor();
	}
	
	/**
	 * The host activity must implement ServiceEventListener; it is told to update the player and
	 * playlist tabs, and then the rows are redrawn.
	 */
	private void refreshTabs() {
		((ServiceEventListener)getSherlockActivity()).
			onUpdate(1, null, R.string.tab_player,	R.string.tab_playlist);
		
		songAdapter.notifyDataSetChanged();
	}

	private void rebuildLabels() {
		labels.clear();
		MediaDevice[] devices = musicDb.getDevices();
		
		for (MediaDevice device : devices) labels.put(device.id, device.name);
	}
}
