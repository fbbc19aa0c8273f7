/*
 * Feeds an ExpandableListView with playlists from fragment.library as groups and their songs as
 * children. Song id arrays per playlist, SongItems per song and cache states per song are kept in
 * SparseArrays; the reload methods clear parts of these and call notifyDataSetChanged. Each row's
 * menu button carries its packed list position as a tag. onClick builds a PopupMenu trimmed to
 * that row's state, and onMenuItemClick turns the chosen item into a fragment.handleMenuAction
 * call. While the list scrolls, artwork and cache state come only from caches, and any gap sets
 * needsRefresh, so reaching the idle scroll state triggers one redraw.
 */
package com.norritia.musicplayer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.PopupMenu;

import java.util.ArrayList;

class PlaylistAdapter extends BaseExpandableListAdapter implements View.OnClickListener, AbsListView.OnScrollListener, PopupMenu.OnMenuItemClickListener
{
	final PlaylistFragment fragment;
	private final ArtworkCache artworkCache;
	private final LayoutInflater inflater;
	private final String songLabel;
	/**
	 * Keyed by playlist id, holding song ids in playlist order; filled lazily by loadSongIds.
	 */
	private final SparseArray<int[]> childIdsCache;
	/**
	 * Keyed by song id, not by playlist, so a song in two playlists shares one SongItem, with the
	 * equalizer name of whichever playlist built it first.
	 */
	private final SparseArray<SongItem> childItemCache;
	private final SparseArray<String> equalizerNames;
	/**
	 * Written only while not scrolling and read only while scrolling, in getChildView; no reload
	 * method clears it.
	 */
	private final SparseArray<ItemState> songStatusCache;
	/**
	 * Index 0 is the default artwork, 1 and 2 are picked directly by cacheState in getChildView,
	 * and 3 marks an unavailable song.
	 */
	private final Drawable[] statusIcons;
	private final Drawable playlistIcon;
	/**
	 * Zero means not captured yet; it is read from the first highlighted title before its color is
	 * overridden, and restored when a recycled row loses the highlight.
	 */
	private int defaultTextColor;
	private ArrayList<PlaylistGroup> groups;
	private SparseBooleanArray localStates;
	/**
	 * Written by onScrollStateChanged and read in getChildView to decide whether library and disk
	 * reads may run.
	 */
	private volatile boolean isScrolling;
	/**
	 * Set when a child row was drawn without artwork or cache state; cleared by the next idle
	 * scroll state.
	 */
	private volatile boolean needsRefresh;

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return getChildItem(groupPosition, childPosition);
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return getGroupItem(groupPosition);
	}

	public PlaylistAdapter(PlaylistFragment fragment)
	{
		this.fragment = fragment;

		final SherlockFragmentActivity ctx = fragment.getSherlockActivity();
		// The constructor loads the playlist groups, the device locality map, the equalizer names
		// and the icons that the bind methods reuse.
		artworkCache = ArtworkCache.getInstance(ctx);
		inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		groups = fragment.library.listPlaylists(fragment.sortMode, fragment.sortDescending);
		childIdsCache = new SparseArray<int[]>();
		childItemCache = new SparseArray<SongItem>();
		songStatusCache = new SparseArray<ItemState>();

		final MediaDevice[] devices = fragment.library.getDevices();
		localStates = new SparseBooleanArray(devices.length);
		for (MediaDevice device : devices)
		{
			// True for local devices, whose songs show no cache state. A device id missing from the
			// array reads back as false.
			localStates.put(device.id, device.type == 0);
		}

		equalizerNames = new SparseArray<String>();
		for (EqualizerPreset preset : fragment.library.getEqualizerPresets())
		{
			equalizerNames.put(preset.presetId, preset.presetName);
		}

		songLabel = ctx.getString(R.string.text_song);
		statusIcons = new Drawable[4];
		final Resources res = ctx.getResources();
		statusIcons[0] = res.getDrawable(R.drawable.music_file);
		statusIcons[1] = res.getDrawable(R.drawable.status_download);
		statusIcons[2] = res.getDrawable(R.drawable.status_wifi);
		statusIcons[3] = res.getDrawable(R.drawable.status_warning);
		playlistIcon = res.getDrawable(R.drawable.icon_playlist);
	}

	/**
	 * Full reload: drops both the song id and SongItem caches and rebuilds groups, device locality
	 * and equalizer names, so every row rebuilds on the next bind.
	 */
	public void reload()
	{
		groups.clear();
		childIdsCache.clear();
		childItemCache.clear();
		groups = fragment.library.listPlaylists(fragment.sortMode, fragment.sortDescending);

		final MediaDevice[] devices = fragment.library.getDevices();
		localStates = new SparseBooleanArray(devices.length);
		for (MediaDevice device : devices)
		{
			localStates.put(device.id, device.type == 0);
		}

		equalizerNames.clear();
		for (EqualizerPreset preset : fragment.library.getEqualizerPresets())
		{
			equalizerNames.put(preset.presetId, preset.presetName);
		}

		notifyDataSetChanged();
	}

	/**
	 * Replaces only the group list; cached song id arrays and SongItems stay as they were.
	 */
	public void refreshGroups()
	{
		groups.clear();
		groups = fragment.library.listPlaylists(fragment.sortMode, fragment.sortDescending);
		notifyDataSetChanged();
	}

	/**
	 * Drops SongItems but keeps cached song id arrays and device locality. Equalizer names are
	 * rebuilt only when gotNewEqualizer is true.
	 */
	public void reload(boolean gotNewEqualizer)
	{
		groups.clear();
		childItemCache.clear();
		groups = fragment.library.listPlaylists(fragment.sortMode, fragment.sortDescending);

		if (gotNewEqualizer)
		{
			equalizerNames.clear();
			for (EqualizerPreset preset : fragment.library.getEqualizerPresets())
				equalizerNames.put(preset.presetId, preset.presetName);
		}

		notifyDataSetChanged();
	}

	/**
	 * The next getChildItem for this song rebuilds its SongItem from the library.
	 */
	public void invalidateChildCache(int songId)
	{
		childItemCache.remove(songId);
	}

	@Override
	public int getGroupCount()
	{
		return groups.size();
	}

	public PlaylistGroup getGroupItem(int groupPosition)
	{
		return groups.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groups.get(groupPosition).id;
	}

	/**
	 * Returns the first playlist whose name matches ignoring case, in the current sort order, so
	 * "rock" finds "Rock"; -1 when none matches.
	 */
	public int findGroupId(String keyword)
	{
		for (PlaylistGroup group : groups)
		{
			if (group.name.equalsIgnoreCase(keyword))
			{
				return group.id;
			}
		}

		return -1;
	}
	
	/**
	 * Groups and children share one layout, with the holder kept in the view's tag and this
	 * adapter handling every menu button click.
	 */
	private View newItemView(ViewGroup parent)
	{
		final View layout = inflater.inflate(R.layout.playlist_item, parent, false);
		final PlaylistItemViewHolder holder = new PlaylistItemViewHolder(layout);
		layout.setTag(holder);
		holder.menuButton.setOnClickListener(this);
		return layout;
	}
	
	/**
	 * The menu_more_set_equalizer tag on the button starts each popup as false, and
	 * onMenuItemClick reads it to tell equalizer submenu picks from other items.
	 */
	@Override
	public void onClick(View view)
	{
		// Reset "open equalizer menu" flag
		view.setTag(R.id.menu_more_set_equalizer, false);

		final PopupMenu menu = new PopupMenu(fragment.getSherlockActivity(), view);
		menu.setOnMenuItemClickListener(this);

		// Set by getGroupView or getChildView when the row was bound, so it names the row whose
		// button was pressed.
		final long packedPosition = (Long)view.getTag(R.id.menu_more_position);
		final int elementType = ExpandableListView.getPackedPositionType(packedPosition);
		final int groupIndex = ExpandableListView.getPackedPositionGroup(packedPosition);

		if (elementType == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
		{
			menu.inflate(R.menu.context_playlist_group);

			final Menu m = menu.getMenu();

			// Check if there are any pending songs
			boolean isPending = false;
			// The scan stops at the first song of the playlist found in the pending download set.
			for (int id : getGroupSongIds(groupIndex))
			{
				if (MainApp.pendingDownloadIds.contains(id))
				{
					isPending = true;
					break;
				}
			}

			if (!isPending)
			{
				m.removeItem(R.id.menu_playlist_cache_cancel);
			}

			// Cancel survives only while something is pending; add and delete are removed while
			// anything is pending or the internal cache is in use.
			if (isPending || MainApp.usingInternalCache)
			{
				m.removeItem(R.id.menu_playlist_cache_add);
				m.removeItem(R.id.menu_playlist_cache_delete);
			}

			// Exactly one of play and stop is kept: a currentSongId above 0 keeps stop.
			m.removeItem(MainApp.currentSongId > 0 ? R.id.menu_play_list : R.id.menu_play_stop);

			// The current equalizer of the playlist decides which submenu entry starts checked.
			final int equalizerId = fragment.library.getPlaylistEqualizerId((int)getGroupId(groupIndex));
			populateEqualizerMenu(m, equalizerId);

		}
		else if (elementType == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
		{
			menu.inflate(R.menu.context_playlist_song);
			final Menu m = menu.getMenu();
			final int childIndex = ExpandableListView.getPackedPositionChild(packedPosition);
			final Pair<Integer, SongItem> pair = getChildItem(groupIndex, childIndex);
			final int songId = pair.first;
			final SongItem si = pair.second;
			
			boolean hasAdd = false;
			boolean hasDelete = false;
			boolean hasCancelDownload = false;
			
			// For local songs all three flags stay false, so every cache item is removed below.
			if (!si.local)
			{
				final boolean notInternalCache = !MainApp.usingInternalCache;
				hasCancelDownload = MainApp.pendingDownloadIds.contains(songId);

				// Add and delete both need the song to have no pending download.
				final ItemState state = fragment.library.getCacheStatus(songId);
				// Add needs the internal cache to be off, cacheState 2 with available set, and no
				// pending download. Delete needs cacheState 1 and no pending download.
				hasAdd = notInternalCache
						&& state.cacheState == 2
						&& state.available
						&& !hasCancelDownload;
				hasDelete = state.cacheState == 1 && !hasCancelDownload;
			}
			
			if (!hasAdd)
			{
				m.removeItem(R.id.menu_cache_song_add);
			}
			
			if (!hasDelete)
			{
				m.removeItem(R.id.menu_cache_song_delete);
			}
			
			if (!hasCancelDownload)
			{
				m.removeItem(R.id.menu_cache_song_cancel);
			}
			
			// The current song keeps stop and loses play; for example, with currentSongId 12, row
			// 12 keeps stop and every other row keeps play.
			m.removeItem(MainApp.currentSongId == songId ? R.id.menu_play_song : R.id.menu_play_stop);

			final int equalizerId = fragment.library.getSongEqualizerId((int)getGroupId(groupIndex), (int)getChildId(groupIndex, childIndex));
			populateEqualizerMenu(m, equalizerId);
		}

		menu.show();
	}

	/**
	 * Clicking the equalizer parent item only sets the flag on the button; the following submenu
	 * click arrives with the flag set and becomes a set-equalizer action carrying the preset id.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item, View sender)
	{
		int menuAction = item.getItemId();
		// -2 means no equalizer choice, -1 means disabled, and any other value is a preset id.
		int equalizerId = -2;

		if (menuAction == R.id.menu_set_equalizer)
		{
			// other sub-items of group will be caught
			sender.setTag(R.id.menu_more_set_equalizer, true);
			return true;
		}
		else if ((Boolean)sender.getTag(R.id.menu_more_set_equalizer))
		{
			// it is equalizer selection
			equalizerId = menuAction == R.id.menu_equalizer_disabled
						? -1
						: menuAction;

			menuAction = R.id.menu_set_equalizer;
		}

		final long packedPosition = (Long)sender.getTag(R.id.menu_more_position);
		final int packedPositionType = ExpandableListView.getPackedPositionType(packedPosition);
		final int groupPos = ExpandableListView.getPackedPositionGroup(packedPosition);

		// Stays 0 when the packed position is neither a group nor a child.
		long id = 0;
		if (packedPositionType == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
		{
			id = getChildId(groupPos, ExpandableListView.getPackedPositionChild(packedPosition));
		}
		else if (packedPositionType == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
		{
			id = getGroupId(groupPos);
		}

		// The id is a playlist id for group rows or a song id for child rows, narrowed to int.
		return fragment.handleMenuAction(menuAction, (int)id, packedPosition, equalizerId);
	}

	/**
	 * The first submenu item from the inflated resource is checked for id -1. Presets are appended
	 * with order 0, 1, 2 and so on, and the preset matching equalizerId is checked.
	 */
	private void populateEqualizerMenu(Menu m, int equalizerId)
	{
		SubMenu equalizerMenu = m.findItem(R.id.menu_set_equalizer).getSubMenu();

		if (equalizerId == -1)
		{
			equalizerMenu.getItem(0).setChecked(true);
		}

		int order = 0;
		for (EqualizerPreset preset : fragment.library.getEqualizerPresets())
		{
			MenuItem subItem = equalizerMenu.add(R.id.group_equalizer, preset.presetId, order++, preset.presetName);
			if (preset.presetId == equalizerId)
			{
				subItem.setChecked(true);
			}
		}

		// Exclusive checking makes the preset entries behave as a single choice.
		equalizerMenu.setGroupCheckable(R.id.group_equalizer, true, true);
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent)
	{
		if (view == null)
		{
			view = newItemView(parent);
		}

		final PlaylistItemViewHolder holder = (PlaylistItemViewHolder)view.getTag();
		final PlaylistGroup group = getGroupItem(groupPosition);

		// If songLabel reads "song", 3 songs give "3 songs", while 1 or 0 give "1 song" or "0
		// song", since "s" is added only above 1.
		String info = group.songCount + " " + songLabel;

		if (group.songCount > 1)
			info += "s";

		// The preset name is added only while equalizerNames still holds that preset id.
		if (group.equalizerId > -1)
		{
			final String extra = equalizerNames.get(group.equalizerId);
			if (extra != null)
			{
				info += " | " + extra;
			}
		}

		holder.title.setText(group.name);
		holder.artist.setText(info);
		holder.time.setText(group.duration);
		holder.image.setImageDrawable(playlistIcon);

		// Check if any song is pending (to display animated icon)
		boolean isPending = false;
		for (int id : getGroupSongIds(groupPosition))
		{
			if (MainApp.pendingDownloadIds.contains(id))
			{
				isPending = true;
				break;
			}
		}

		// If there is anything pending, use animated image
		if (isPending)
		{
			// The animation is restarted on each bind. When nothing is pending the status image is
			// only hidden, not replaced.
			holder.status.setImageResource(R.drawable.sync_file_anim);
			final AnimationDrawable animation = (AnimationDrawable)holder.status.getDrawable();
			animation.start();
		}

		holder.status.setVisibility(isPending ? View.VISIBLE : View.INVISIBLE);
		// onClick and onMenuItemClick decode this tag to find the row.
		holder.menuButton.setTag(R.id.menu_more_position, ExpandableListView.getPackedPositionForGroup(groupPosition));
		// Group rows hide album and count; getChildView sets them visible again.
		holder.album.setVisibility(View.GONE);
		holder.count.setVisibility(View.GONE);
		
		return view;
	}
	
	
	@Override
	public int getChildrenCount(int groupPosition)
	{
		// Counting children loads the playlist's song ids into childIdsCache if they are not there
		// yet.
		return getGroupSongIds(groupPosition).length;
	}
	
	/**
	 * Returns the song id with its SongItem, which is built once and cached. Only the first value
	 * from getPlayStats is used, as the play count.
	 */
	public Pair<Integer, SongItem> getChildItem(int groupPosition, int childPosition)
	{
		final int songId = (int)getChildId(groupPosition, childPosition);
		
		SongItem item = childItemCache.get(songId);
		if (item == null)
		{
			final TrackDetails si = fragment.library.getTrackDetails(songId);
			// Read from localStates with the track's device id; the result decides whether the row
			// shows cache state and cache menu items.
			final boolean local = localStates.get(si.deviceId);
			final Pair<Integer, Float> result = fragment.library.getPlayStats(si.title, si.artist);
			final int equalizerId = fragment.library.getSongEqualizerId((int)getGroupId(groupPosition), songId);
			// The name is "" when the song has no preset and null when equalizerNames lacks the
			// id; SongItem treats both as no equalizer.
			final String equalizerName = equalizerId > -1 ? equalizerNames.get(equalizerId) : "";
			item = new SongItem(si, local, result.first, equalizerName);
			childItemCache.put(songId, item);
		}

		return Pair.create(songId, item);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		// childPosition indexes the cached song id array of the playlist.
		return getGroupSongIds(groupPosition)[childPosition];
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent)
	{
		if (view == null)
		{
			view = newItemView(parent);
		}

		final PlaylistItemViewHolder holder = (PlaylistItemViewHolder)view.getTag();
		final Pair<Integer, SongItem> pair = getChildItem(groupPosition, childPosition);

		holder.album.setVisibility(View.VISIBLE);
		holder.count.setVisibility(View.VISIBLE);

		final int songId = pair.first;
		final SongItem si = pair.second;
		holder.title.setText(si.title);
		holder.artist.setText(si.artist);
		holder.album.setText(si.subtitle);
		holder.time.setText(si.duration);
		holder.count.setText(si.playCount > 0 ? Integer.toString(si.playCount) : "");

		// Only the current song gets the highlight color. The highlighted flag makes recycled
		// views restore the default color just once.
		if (MainApp.currentSongId == songId)
		{
			if (defaultTextColor == 0)
			{
				defaultTextColor = holder.title.getTextColors().getDefaultColor();
			}

			holder.title.setTextColor(0xFF33B5E5);
			holder.highlighted = true;
		}
		else if (holder.highlighted)
		{
			holder.title.setTextColor(defaultTextColor);
			holder.highlighted = false;
		}
		
		// Set artwork
		Bitmap thumb = null;
		// An empty imageFile skips artwork lookup, and statusIcons[0] is shown instead.
		if (si.imageFile.length() > 0)
		{
			// While scrolling only memory-cached bitmaps are used, and a miss schedules a redraw
			// once scrolling stops.
			if (!isScrolling)
			{
				thumb = artworkCache.loadBitmap(si.imageFile);
			}
			else
			{
				thumb = artworkCache.getCachedBitmap(si.imageFile);
				if (thumb == null)
				{
					needsRefresh = true;
				}
			}
		}
		
		if (thumb != null)
		{
			holder.image.setImageBitmap(thumb);
		}
		else
		{
			holder.image.setImageDrawable(statusIcons[0]);
		}

		// Decides whether the status icon is shown at all; branches that set no icon clear it.
		boolean needStatusUpdate = true;

		// Local songs show only the warning icon, and only when unavailable.
		if (si.local)
		{
			final ItemState state = fragment.library.getCacheStatus(songId);

			if (!state.available)
			{
				holder.status.setImageDrawable(statusIcons[3]);
			}
			else
			{
				needStatusUpdate = false;
			}

		}
		else if (MainApp.pendingDownloadIds.size() > 0 && MainApp.pendingDownloadIds.contains(songId))
		{
			// Use animated icon
			holder.status.setImageResource(R.drawable.sync_file_anim);
			final AnimationDrawable animation = (AnimationDrawable)holder.status.getDrawable();
			animation.start();
		}
		else
		{
			// Remote songs that are not pending show their cache state, read from the library only
			// while not scrolling.
			final ItemState state;
			if (isScrolling)
			{
				state = songStatusCache.get(songId);
			}
			else
			{
				state = fragment.library.getCacheStatus(songId);
				songStatusCache.put(songId, state);
			}

			// Null only occurs while scrolling for a song never bound at rest.
			if (state == null)
			{
				// Schedule data refresh after scroll is done
				needsRefresh = true;
				needStatusUpdate = false;
			}
			else
			{
				// status 1, or status 2 with the flag set, have their own icon
				if (state.cacheState == 1 || (state.cacheState == 2 && state.available))
				{
					// cacheState is used directly as the icon index: 1 gives statusIcons[1], 2
					// gives statusIcons[2].
					holder.status.setImageDrawable(statusIcons[state.cacheState]);
				}
				else if (!state.available)
				{
					holder.status.setImageDrawable(statusIcons[3]);
				}
				else
				{
					needStatusUpdate = false;
				}
			}
		}

		holder.status.setVisibility(needStatusUpdate ? View.VISIBLE : View.INVISIBLE);
		// Rebinding resets the tag, so a recycled row never keeps another row's position.
		holder.menuButton.setTag(R.id.menu_more_position, ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
		return view;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	/**
	 * Group ids are playlist ids and child ids are song ids, both taken from the library.
	 */
	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	public int[] getGroupSongIds(int groupPosition)
	{
		final int playlistId = groups.get(groupPosition).id;
		return loadSongIds(playlistId);
	}

	/**
	 * Cached per playlist id; a miss queries the library once and stores the array until reload()
	 * clears childIdsCache.
	 */
	final int[] loadSongIds(int playlistId)
	{
		int[] songIds = childIdsCache.get(playlistId);
		
		if (songIds == null)
		{
			songIds = fragment.library.queryPlaylistSongIds(playlistId, 0, false);
			childIdsCache.put(playlistId, songIds);
		}

		return songIds;
	}

	/**
	 * Idle clears isScrolling and redraws once if any row was bound from incomplete caches; fling
	 * and touch scrolling both set isScrolling.
	 */
	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState)
	{
		switch (scrollState)
		{
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				isScrolling = false;
				if (needsRefresh)
				{
					needsRefresh = false;
					notifyDataSetChanged();
				}
				break;
				
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				isScrolling = true;
				break;
				
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				isScrolling = true;
				break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}
}
