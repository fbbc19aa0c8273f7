/*
 * Shows devices and their folders through DeviceListAdapter and turns menu choices into library
 * changes. onResume reloads the list and starts the adapter's once-a-second scan poll, and onPause
 * stops it. Choices from the context menu and from the adapter's row popup both reach
 * handleContextAction, which changes the library and then either reloads the list through onEvent
 * or tells the activity to update its tabs through refreshTabs. Adding a local or remote folder
 * first asks the adapter whether an existing folder already covers the path.
 */
package com.norritia.musicplayer;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ExpandableListView;

import com.actionbarsherlock.app.SherlockExpandableListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Lists devices as groups and their music folders (MediaPath) as children. It handles the option
 * and context menus, adding local and remote folders, and scan-state events.
 */
public class DeviceListFragment extends SherlockExpandableListFragment implements ItemCallback, ServiceListener,
		PathChooser, ServerProbe {
	MusicInfoDatabase library;
	private DeviceListAdapter adapter;
	private ExpandableListView listView;
	/**
	 * Passed to library.getDevices: 0 is the default order and 9 is order by server, as set from
	 * the options menu.
	 */
	int sortMode;
	boolean sortDescending;
	private int instanceToken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Compared with MainApp.menuOwnerId in onContextItemSelected. Context item selections reach
		// every fragment, so only the one that built the menu acts on the selection.
		instanceToken = hashCode();
		// library must be set before the adapter is built, because the adapter constructor reads
		// library, sortMode and sortDescending.
		library = MusicInfoDatabase.getInstance();
		adapter = new DeviceListAdapter(this);
		this.setListAdapter(adapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setHasOptionsMenu(true);
		// onEvent expands groups through listView, so it can only run after this assignment.
		listView = getExpandableListView();
		registerForContextMenu(listView);
	}

	@Override
	public void onReset() {
	}

	@Override
	public void onResume() {
		super.onResume();
		MainApp.isDeviceListResumed = true;
		// Reloads the data and expands groups that are still scanning, then restarts the poll that
		// onPause stopped.
		onEvent(1, null);
		adapter.handler.sendEmptyMessageDelayed(1, 1000L);
	}

	@Override
	public void onPause() {
		super.onPause();
		MainApp.isDeviceListResumed = false;
		// Removing pending messages ends the poll loop at once instead of waiting for the next
		// message to see the cleared flag.
		adapter.handler.removeMessages(1);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The device options are left out while the find-file or song list view is on top.
		if (!MainApp.isFindFileShown && !MainApp.isSongListShown) {
			inflater.inflate(R.menu.option_device, menu);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Checks the sort item that matches the current sortMode; the menu may lack these items,
		// hence the null checks.
		MenuItem item = menu.findItem(sortMode == 9 ? R.id.menu_device_sort_server
				: R.id.menu_device_sort_default);
		if (item != null) {
			item.setChecked(true);
		}
		item = menu.findItem(R.id.menu_device_sort_desc);
		if (item != null) {
			item.setChecked(sortDescending);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		int id = item.getItemId();
		switch (id) {
		case R.id.menu_device_sort_default:
			if (sortMode != 0) {
				sortMode = 0;
				adapter.refresh();
			}
			item.setChecked(true);
			handled = true;
			break;
		case R.id.menu_device_sort_server:
			if (sortMode != 9) {
				sortMode = 9;
				adapter.refresh();
			}
			item.setChecked(true);
			handled = true;
			break;
		case R.id.menu_device_sort_desc:
			// The new order is the opposite of the item's current check state, then the list is
			// re-sorted.
			sortDescending = !item.isChecked();
			item.setChecked(sortDescending);
			adapter.refresh();
			handled = true;
			break;
		case R.id.menu_add_local_path:
			BrowseLocalFragment lfrag = new BrowseLocalFragment();
			lfrag.setTargetFragment(this, 0);
			lfrag.show(getFragmentManager(), "DlgBrowseLocal");
			handled = true;
			break;
		case R.id.menu_add_lan_path:
		case R.id.menu_add_net_path:
		case R.id.menu_add_cloud_path:
			// The chosen menu id is handed to RemoteServerFragment.newInstance, so one case serves
			// all three remote kinds.
			RemoteServerFragment dlg = RemoteServerFragment.newInstance(id);
			dlg.setTargetFragment(this, 0);
			dlg.show(getFragmentManager(), "DlgBrowseRemote");
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// remember which fragment opened the context menu
		MainApp.menuOwnerId = instanceToken;
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		int parent = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		android.view.MenuInflater inflater = getSherlockActivity().getMenuInflater();
		// syncState 1 is the settled folder state. Other states may be cancelled, but not
		// rescanned or removed.
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			inflater.inflate(R.menu.context_device_path, menu);
			int pos = ExpandableListView.getPackedPositionChild(info.packedPosition);
			MediaPath path = adapter.getPath(parent, pos);
			if (path.syncState == 1) {
				menu.removeItem(R.id.menu_cancel_path);
			} else {
				menu.removeItem(R.id.menu_rescan_path);
				menu.removeItem(R.id.menu_remove);
			}
		} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			inflater.inflate(R.menu.context_devices, menu);
			MediaDevice dev = adapter.getGroup(parent);
			if (dev.type == 0) {
				menu.removeItem(R.id.menu_edit_device);
			}
			for (int pos = adapter.getChildrenCount(parent) - 1; pos >= 0; pos--) {
				MediaPath path = adapter.getPath(parent, pos);
				if (path.syncState != 1) {
					menu.removeItem(R.id.menu_update_device);
					menu.removeItem(R.id.menu_remove_device);
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// ignore context menus opened by other fragments
		if (MainApp.menuOwnerId != instanceToken)
			return false;
		boolean handled;
		if (!(item.getMenuInfo() instanceof ExpandableListView.ExpandableListContextMenuInfo)) {
			handled = super.onContextItemSelected(item);
		} else {
			ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
			// info.id is the adapter's stable id, a folder id for a child row or a device id
			// for a group row, narrowed to int.
			int contextId = (int) info.id;
			if (handleContextAction(item.getItemId(), contextId, info.packedPosition)) {
				handled = true;
			} else {
				handled = super.onContextItemSelected(item);
			}
		}
		return handled;
	}

	/**
	 * contextId is a folder id for folder actions and a device id for update_device; position is
	 * the packed list position, used to find rows in the adapter. Returns false for an unknown
	 * action so the caller can fall back.
	 */
	final boolean handleContextAction(int actionId, int contextId, long position) {
		switch (actionId) {
		case R.id.menu_rescan_path:
			// The flag true marks the folder for a new scan and false cancels its pending scan;
			// either way onEvent reloads and expands scanning devices.
			library.markPathUnsynced(contextId, true);
			onEvent(1, null);
			break;
		case R.id.menu_cancel_path:
			library.markPathUnsynced(contextId, false);
			onEvent(1, null);
			break;
		case R.id.menu_browse_path:
			// parent and pos are declared in this case and reused by later cases, since all cases
			// of a switch share one scope.
			int parent = ExpandableListView.getPackedPositionGroup(position);
			int pos = ExpandableListView.getPackedPositionChild(position);
			adapter.openPath(parent, pos, getSherlockActivity());
			break;
		case R.id.menu_update_device:
		case R.id.menu_remove_device:
		case R.id.menu_remove:
			// Removing a device or folder changes other tabs, so those paths end with refreshTabs;
			// updating a device marks each folder for a rescan and leaves the switch early,
			// reloading only when the device has folders.
			if (actionId == R.id.menu_remove_device) {
				parent = ExpandableListView.getPackedPositionGroup(position);
				library.removeDevice(adapter.getGroup(parent));
			} else if (actionId == R.id.menu_update_device) {
				MediaPath[] paths = library.getPaths(contextId);
				if (paths != null) {
					for (MediaPath folder : paths) {
						library.markPathUnsynced(folder.id, true);
					}
					onEvent(1, null);
				}
				break;
			} else {
				parent = ExpandableListView.getPackedPositionGroup(position);
				pos = ExpandableListView.getPackedPositionChild(position);
				library.removePath(adapter.getGroup(parent), adapter.getPath(parent, pos));
			}
			refreshTabs();
			break;
		case R.id.menu_edit_device:
			parent = ExpandableListView.getPackedPositionGroup(position);
			MediaDevice dev = adapter.getGroup(parent);
			RemoteServerFragment.showServerDialog(dev, this);
			break;
		default:
			return false;
		}
		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int position, int childPosition, long id) {
		return adapter.openPath(position, childPosition, getSherlockActivity());
	}

	@Override
	public int addPath(String newPath) {
		int cnt;
		if (adapter.isLocalPathCovered(newPath)) {
			cnt = 0;
		} else {
			cnt = library.addLocalPath(newPath);
			if (cnt > 0) {
				onEvent(1, null);
			}
		}
		return cnt;
	}

	@Override
	public int addRemotePath(MediaDevice newDevice, String newPath) {
		int cnt;
		if (adapter.isRemotePathCovered(newDevice, newPath)) {
			cnt = 0;
		} else {
			cnt = library.addRemotePath(newDevice, newPath);
			if (cnt > 0) {
				onEvent(1, null);
			}
		}
		return cnt;
	}

	@Override
	public boolean onItemAction(ServerInfo item, boolean editing) {
		boolean handled;
		if (library.updateDevice(item)) {
			refreshTabs();
			handled = true;
		} else {
			handled = false;
		}
		return handled;
	}

	@Override
	public void onEvent(int what, Bundle data) {
		adapter.reload();
		// expand devices that still have folders being scanned
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			for (int j = 0; j < adapter.getChildrenCount(i); j++) {
				MediaPath path = adapter.getPath(i, j);
				if (path.syncState != 1) {
					listView.expandGroup(i);
				}
			}
		}
	}

	/**
	 * The activity must implement ServiceEventListener; the tab title ids passed name the tabs the
	 * update applies to.
	 */
	private void refreshTabs() {
		ServiceEventListener activity = (ServiceEventListener) getSherlockActivity();
		activity.onUpdate(1, null, R.string.tab_devices, R.string.tab_songs,
				R.string.tab_genres, R.string.tab_albums, R.string.tab_artists, R.string.tab_playlist,
				R.string.tab_player);
	}
}
