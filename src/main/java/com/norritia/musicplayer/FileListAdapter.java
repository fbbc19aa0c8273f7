package com.norritia.musicplayer;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.HashMap;

/**
 * Rows of FileBrowserFragment: the entries of the folder shown (fragment.entries). Files that are
 * library tracks get their songId from the library and show artist, album and duration.
 */
class FileListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
	final FileBrowserFragment fragment;
	/**
	 * Library lookups of the folder shown, keyed by entry name. A null value means the file is not
	 * a library track. reload and refresh clear it.
	 */
	private final HashMap<String, CachedTrack> tracks = new HashMap<String, CachedTrack>();
	private volatile boolean scrolling;
	private volatile boolean needsRefresh;

	FileListAdapter(FileBrowserFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public int getCount() {
		return fragment.entries.size();
	}

	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The entry at position, with its songId set, so menus and clicks see library tracks even when
	 * the row was bound while scrolling.
	 */
	FileEntry getEntry(int position) {
		FileEntry entry = fragment.entries.get(position);
		findTrack(entry);
		return entry;
	}

	/**
	 * Looks a file up once per folder load by its device-relative path and sets its songId.
	 * Folders are never tracks.
	 */
	private CachedTrack findTrack(FileEntry entry) {
		if (entry.isFolder)
			return null;
		if (!tracks.containsKey(entry.name)) {
			String filePath = (fragment.currentPath + entry.name).substring(fragment.rootPathLength);
			tracks.put(entry.name, fragment.library.getTrackSummary(fragment.device.id, filePath));
		}
		CachedTrack track = tracks.get(entry.name);
		entry.songId = track != null ? track.id : 0;
		return track;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Inflated from the list's own context: the fragment is retained, so an activity kept
			// here would outlive a configuration change.
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_item, parent, false);
			DeviceItemViewHolder holder = new DeviceItemViewHolder(view);
			holder.menuView.setVisibility(View.GONE);
			view.setTag(holder);
		}
		DeviceItemViewHolder holder = (DeviceItemViewHolder) view.getTag();
		FileEntry entry = fragment.entries.get(position);
		CachedTrack track = null;
		// While scrolling only lookups already made are used; the others follow when it stops.
		boolean pending = scrolling && !entry.isFolder && !tracks.containsKey(entry.name);
		if (pending)
			needsRefresh = true;
		else
			track = findTrack(entry);
		holder.titleView.setText(entry.name);
		String date = entry.modified > 0 ? DateUtils.formatDateTime(parent.getContext(), entry.modified,
				DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR) : "";
		boolean warning = false;
		if (entry.isFolder) {
			holder.imageView.setImageResource(R.drawable.music_folder);
			holder.descView.setText(date);
			holder.timeView.setVisibility(View.GONE);
		} else {
			holder.imageView.setImageResource(R.drawable.music_file);
			if (track != null) {
				holder.descView.setText(track.artist + " | " + track.album);
				holder.timeView.setText(track.duration);
				holder.timeView.setVisibility(View.VISIBLE);
			} else {
				holder.descView.setText(MusicInfoDatabase.formatFileSize(entry.size) + " | " + date);
				holder.timeView.setVisibility(View.GONE);
				// A music file the library does not hold; unknown while its lookup is pending.
				warning = !pending && fragment.isMusicFile(entry.name);
			}
		}
		if (warning)
			holder.statusView.setImageResource(R.drawable.status_warning);
		holder.statusView.setVisibility(warning ? View.VISIBLE : View.GONE);
		return view;
	}

	/**
	 * Called after fragment.entries was filled for a new folder. context is the activity now
	 * showing the list; rows take their context from the list itself, so it is not kept.
	 */
	void reload(Context context) {
		refresh();
	}

	/**
	 * Drops the library lookups, so files added by a running scan show as tracks.
	 */
	void refresh() {
		tracks.clear();
		notifyDataSetChanged();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				scrolling = false;
				// One redraw after scrolling, and only if some lookup was skipped.
				if (needsRefresh) {
					needsRefresh = false;
					notifyDataSetChanged();
				}
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				scrolling = true;
				break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
