/*
 * Backs an expandable list in which each group row is one entry of the library's device array and
 * each child row is one of that device's folders, fetched on demand and cached by device id. Group
 * and child rows share the device_item layout and DeviceItemViewHolder. Each row's menu button
 * carries its packed list position as a tag; onClick decodes it to build a popup, and
 * onMenuItemClick decodes it again to pass the chosen action to the fragment's
 * handleContextAction. A Handler message posted every second checks the library for unsynced paths
 * and redraws while scanning runs, plus once after it stops, rescheduling only while
 * MainApp.isDeviceListResumed is set.
 */
package com.norritia.musicplayer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.PopupMenu;
import com.norritia.remote.RemoteProvider;

/**
 * Groups are MediaDevice entries from library.getDevices(sortMode, sortDescending); children are
 * each device's folders. It also runs the scan-state poll and the per-row popup menu.
 */
class DeviceListAdapter extends BaseExpandableListAdapter implements Handler.Callback, View.OnClickListener,
		PopupMenu.OnMenuItemClickListener {
	final DeviceListFragment fragment;
	final Handler handler;
	/**
	 * Replaced as a whole by reload and refresh, so group positions are only valid against the
	 * array in place when the list last drew.
	 */
	private volatile MediaDevice[] devices;
	/**
	 * Keyed by device id rather than group position, so a re-sort through refresh leaves entries
	 * matched to the right device; entries stay until reload or the scan poll clears them.
	 */
	private SparseArray<MediaPath[]> pathCache;
	private final LayoutInflater inflater;
	private final Drawable folderIcon;
	private final Drawable localIcon;
	private final Drawable wifiIcon;
	private final Drawable internetIcon;
	private final Drawable cloudIcon;
	private final Drawable okIcon;
	private final Drawable warningIcon;
	/**
	 * Format strings indexed by MediaPath.syncState, so syncState must be 0 to 3.
	 */
	private final String[] statusTexts;
	/**
	 * Result of the previous poll, so the poll still redraws once after scanning has just ended
	 * and the final folder states show.
	 */
	private volatile boolean wasScanning;

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getPath(groupPosition, childPosition);
	}

	public DeviceListAdapter(DeviceListFragment frag) {
		fragment = frag;
		Context context = frag.getSherlockActivity();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		devices = frag.library.getDevices(frag.sortMode, frag.sortDescending);
		pathCache = new SparseArray<MediaPath[]>();
		Resources rs = context.getResources();
		folderIcon = rs.getDrawable(R.drawable.music_folder);
		localIcon = rs.getDrawable(R.drawable.drive_local);
		wifiIcon = rs.getDrawable(R.drawable.drive_wifi);
		internetIcon = rs.getDrawable(R.drawable.drive_internet);
		cloudIcon = rs.getDrawable(R.drawable.drive_cloud);
		okIcon = rs.getDrawable(R.drawable.status_ok);
		warningIcon = rs.getDrawable(R.drawable.status_warning);
		statusTexts = new String[4];
		statusTexts[0] = rs.getString(R.string.msg_dev_folder_pending);
		statusTexts[1] = rs.getString(R.string.msg_dev_folder_desc);
		statusTexts[2] = rs.getString(R.string.msg_dev_folder_scan);
		statusTexts[3] = rs.getString(R.string.msg_dev_folder_cancelling);
		// The Handler uses the Looper of the thread building the adapter, so handleMessage runs
		// there; the first poll comes one second after construction.
		handler = new Handler(this);
		handler.sendEmptyMessageDelayed(1, 1000L);
	}

	/**
	 * Looks folders up by device id; a null result from the library is not cached, so the library
	 * is asked again on the next call.
	 */
	private MediaPath[] loadPaths(int group) {
		int key = devices[group].id;
		MediaPath[] result = pathCache.get(key);
		if (result == null) {
			result = fragment.library.getPaths(key);
			if (result != null) {
				pathCache.put(key, result);
			}
		}
		return result;
	}

	/**
	 * Callers must pass a child index below getChildrenCount for the group; there is no null or
	 * range check here.
	 */
	public MediaPath getPath(int group, int child) {
		MediaPath[] list = loadPaths(group);
		return list[child];
	}

	@Override
	public long getChildId(int group, int child) {
		MediaPath[] list = loadPaths(group);
		return list[child].id;
	}

	/**
	 * The holder is stored as the view's tag so getChildView and getGroupView reuse it, and this
	 * adapter becomes the click listener of every row's menu button.
	 */
	private View createItemView(ViewGroup parent) {
		final View view = inflater.inflate(R.layout.device_item, parent, false);
		DeviceItemViewHolder holder = new DeviceItemViewHolder(view);
		view.setTag(holder);
		holder.menuView.setOnClickListener(this);
		return view;
	}

	/**
	 * Builds the popup from the packed position tagged on the button by getChildView or
	 * getGroupView. The rules match the fragment's onCreateContextMenu and must be changed
	 * together with it.
	 */
	@Override
	public void onClick(View v) {
		PopupMenu popupMenu = new PopupMenu(fragment.getSherlockActivity(), v);
		popupMenu.setOnMenuItemClickListener(this);
		long pos = (Long) v.getTag(R.id.menu_more_position);
		int type = ExpandableListView.getPackedPositionType(pos);
		int parent = ExpandableListView.getPackedPositionGroup(pos);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			popupMenu.inflate(R.menu.context_device_path);
			Menu menu = popupMenu.getMenu();
			int child = ExpandableListView.getPackedPositionChild(pos);
			MediaPath path = getPath(parent, child);
			// syncState 1 is the settled state: a settled folder can be rescanned or removed but
			// not cancelled, any other folder only cancelled.
			if (path.syncState == 1) {
				menu.removeItem(R.id.menu_cancel_path);
			} else {
				menu.removeItem(R.id.menu_rescan_path);
				menu.removeItem(R.id.menu_remove);
			}
		} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			popupMenu.inflate(R.menu.context_devices);
			Menu menu = popupMenu.getMenu();
			MediaDevice dev = getGroup(parent);
			// A type 0 (local) device cannot be edited, and one unsettled folder is enough to drop
			// update and remove for the whole device, so the loop stops at the first one.
			if (dev.type == 0) {
				menu.removeItem(R.id.menu_edit_device);
			}
			for (int child = getChildrenCount(parent) - 1; child >= 0; child--) {
				MediaPath path = getPath(parent, child);
				if (path.syncState != 1) {
					menu.removeItem(R.id.menu_update_device);
					menu.removeItem(R.id.menu_remove_device);
					break;
				}
			}
		}
		popupMenu.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item, View view) {
		int actionId = item.getItemId();
		long pos = (Long) view.getTag(R.id.menu_more_position);
		int type = ExpandableListView.getPackedPositionType(pos);
		int parent = ExpandableListView.getPackedPositionGroup(pos);
		long contextId = 0;
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			int child = ExpandableListView.getPackedPositionChild(pos);
			contextId = getChildId(parent, child);
		} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			contextId = getGroupId(parent);
		}
		return fragment.handleContextAction(actionId, (int) contextId, pos);
	}

	@Override
	public View getChildView(int position, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View view;
		DeviceItemViewHolder holder;
		if (convertView != null) {
			view = convertView;
		} else {
			view = createItemView(parent);
		}
		holder = (DeviceItemViewHolder) view.getTag();
		MediaPath path = getPath(position, childPosition);
		holder.titleView.setText(path.path);
		String time = MusicInfoDatabase.formatShortDuration(path.timeMin);
		holder.timeView.setText(time);
		holder.timeView.setVisibility(View.VISIBLE);
		String size = MusicInfoDatabase.formatSizeMB(path.sizeMb);
		String strTime = "";
		// Stays at MAX_VALUE when lastUpdated is not positive, which makes isRecent false and
		// leaves the time text empty.
		int mins = Integer.MAX_VALUE;
		// Elapsed minutes use integer division, so 119 seconds ago gives 1.
		if (path.lastUpdated > 0) {
			// Example: lastUpdated 90 minutes ago gives mins = 90.
			mins = (int) ((System.currentTimeMillis() - path.lastUpdated) / DateUtils.MINUTE_IN_MILLIS);
			strTime = MusicInfoDatabase.formatLongDuration(mins);
		}
		// syncState indexes statusTexts and must be 0 to 3. The arguments are the count, "s" when
		// the count exceeds 1, the size and the elapsed time.
		String s = String.format(statusTexts[path.syncState], path.trackCount, path.trackCount > 1 ? "s" : "", size,
				strTime);
		holder.descView.setText(s);
		holder.imageView.setImageDrawable(folderIcon);
		boolean showStatus = true;
		if (path.syncState == 1) {
			// The preference is read in hours and turned into minutes, with 24 hours when it is
			// not a number; for example "12" gives 720, so a folder updated 90 minutes ago counts
			// as recent and gets the ok icon.
			int syncIntervalRecent = 24 * 60;
			try {
				syncIntervalRecent = Integer.parseInt(MainApp.getPrefString(R.string.pref_sync_interval)) * 60;
			} catch (NumberFormatException e) {}
			boolean isRecent = mins < syncIntervalRecent;
			// An unavailable folder always shows the warning; an available one whose last update
			// is older than the interval shows no icon.
			if (!path.available) {
				holder.statusView.setImageDrawable(warningIcon);
			} else if (isRecent) {
				holder.statusView.setImageDrawable(okIcon);
			} else {
				showStatus = false;
			}
		} else {
			// Unsettled folders show the animated sync icon, which has to be started explicitly to
			// play.
			holder.statusView.setImageResource(R.drawable.sync_folder_anim);
			AnimationDrawable anim = (AnimationDrawable) holder.statusView.getDrawable();
			anim.start();
		}
		holder.statusView.setVisibility(showStatus ? View.VISIBLE : View.GONE);
		// Tags the menu button with this child's packed position for onClick and onMenuItemClick.
		long packedPos = ExpandableListView.getPackedPositionForChild(position, childPosition);
		holder.menuView.setTag(R.id.menu_more_position, packedPos);
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The second loadPaths call is served from the cache whenever the first found folders.
		return loadPaths(groupPosition) != null ? loadPaths(groupPosition).length : 0;
	}

	@Override
	public MediaDevice getGroup(int groupPosition) {
		// Returns null past the end, since devices can be swapped for a shorter array between
		// layout passes.
		return groupPosition < devices.length ? devices[groupPosition] : null;
	}

	@Override
	public int getGroupCount() {
		return devices.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		MediaDevice device = getGroup(groupPosition);
		// A missing device gives id 0.
		return device != null ? device.id : 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		MediaDevice device = getGroup(groupPosition);
		// A placeholder device with empty texts keeps the row drawable when the group has
		// vanished.
		if (device == null) {
			device = new MediaDevice();
			device.name = "";
			device.server = "";
		}
		View view;
		DeviceItemViewHolder holder;
		if (convertView != null) {
			view = convertView;
		} else {
			view = createItemView(parent);
		}
		holder = (DeviceItemViewHolder) view.getTag();
		holder.timeView.setVisibility(View.GONE);
		holder.titleView.setText(device.name);
		String s = RemoteProvider.buildUrl(device.type, device.server, device.port, device.name);
		holder.descView.setText(s);
		// Type 0 gives the local icon, 1 the wifi icon, any other type below 8 the internet icon,
		// and 8 or more the cloud icon.
		Drawable drw = cloudIcon;
		if (device.type == 0) {
			drw = localIcon;
		} else if (device.type == 1) {
			drw = wifiIcon;
		} else if (device.type < 8) {
			drw = internetIcon;
		}
		holder.imageView.setImageDrawable(drw);
		// The status icon shows only for an unavailable device, as a warning.
		boolean showStatus = device.available;
		if (!showStatus) {
			holder.statusView.setImageDrawable(warningIcon);
		}
		holder.statusView.setVisibility(showStatus ? View.GONE : View.VISIBLE);
		long packedPos = ExpandableListView.getPackedPositionForGroup(groupPosition);
		holder.menuView.setTag(R.id.menu_more_position, packedPos);
		return view;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are folder ids and device ids, which lets the list keep expanded groups across
		// data changes.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * The context must implement PlaybackCallback; returns true so a child click counts as
	 * handled.
	 */
	public boolean openPath(int position, int childPosition, Context context) {
		MediaPath path = loadPaths(position)[childPosition];
		((PlaybackCallback) context).onOpenFolder(path.deviceId, path.path);
		return true;
	}

	/**
	 * Unlike refresh, also empties the folder cache, so folder lists are read again from the
	 * library.
	 */
	public void reload() {
		devices = fragment.library.getDevices(fragment.sortMode, fragment.sortDescending);
		pathCache.clear();
		super.notifyDataSetChanged();
	}

	/**
	 * Re-sorts only; cached folders are kept, which stays correct because the cache is keyed by
	 * device id.
	 */
	public void refresh() {
		devices = fragment.library.getDevices(fragment.sortMode, fragment.sortDescending);
		super.notifyDataSetChanged();
	}

	/**
	 * Checks only type 0 devices, matching by plain string prefix of device name plus folder path;
	 * if that joins to "/a/Music", then "/a/Music/Rock" is covered and so is "/a/Music2".
	 */
	public boolean isLocalPathCovered(String path) {
		for (int i = 0; i < devices.length; i++) {
			MediaDevice device = devices[i];
			if (device.type == 0) {
				MediaPath[] list = loadPaths(i);
				if (list != null) {
					for (MediaPath folder : list) {
						// A local path is covered when it starts with device name plus an existing
						// folder path, so folders inside existing ones are not added again.
						if (path.startsWith(device.name + folder.path)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns true when the path starts with any folder path of a remote device that matches the
	 * new device's server (and userName above type 1), so that folder or one below it is not added
	 * again.
	 */
	public boolean isRemotePathCovered(MediaDevice newDevice, String path) {
		for (int i = 0; i < devices.length; i++) {
			MediaDevice device = devices[i];
			if (device.type == 0) {
				continue;
			}
			// Local devices are skipped. Type 1 matches on server alone, while higher types need
			// both server and userName to match, ignoring case.
			if (device.type == 1 && !device.server.equalsIgnoreCase(newDevice.server)) {
				continue;
			}
			if (device.type > 1 && !(device.server.equalsIgnoreCase(newDevice.server) && device.userName.equalsIgnoreCase(newDevice.userName))) {
				continue;
			}
			MediaPath[] list = loadPaths(i);
			if (list != null) {
				for (MediaPath folder : list) {
					if (path.startsWith(folder.path)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	// polls the scan state while the device list is visible
	@Override
	public boolean handleMessage(Message msg) {
		// Clearing the cache while scanning makes the redraw read fresh folder states; onPause
		// removes pending messages and onResume posts a new one, so the loop runs only while the
		// list is shown.
		boolean handled;
		if (msg.what == 1) {
			boolean isScanning = fragment.library.hasUnsyncedPaths();
			if (isScanning || wasScanning) {
				pathCache.clear();
				notifyDataSetChanged();
			}
			wasScanning = isScanning;
			if (MainApp.isDeviceListResumed) {
				handler.sendEmptyMessageDelayed(1, 1000L);
			}
			handled = true;
		} else {
			handled = false;
		}
		return handled;
	}
}
