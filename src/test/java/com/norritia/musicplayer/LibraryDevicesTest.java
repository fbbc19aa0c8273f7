/*
 * Drives the Devices tab as a user would: setUp writes two tagged MP3 files, picks the folder
 * through the "add local path" browser, and waits until the folder's row reports both songs. The
 * tests then read rows from the expandable list adapter, where group 0 is the local device and its
 * children are folders. They run context actions on those rows: update, remove a folder while one
 * of its songs plays and another has a cached copy, browse a folder, and remove the device. The
 * database and MainApp flags are checked after each action.
 */
package com.norritia.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** The Devices tab: a user adds a local folder and sees it scanned, then rescans, plays, browses and removes. */
@RunWith(RobolectricTestRunner.class)
public class LibraryDevicesTest {
	private final ServiceHost host = new ServiceHost();
	/**
	 * This is the folder that setUp browses to, step by step from the storage root.
	 */
	private final File dir = new File(MainApp.storageRoot, "sdcard0/LibraryDevicesTest");
	private MainActivity activity;
	private DeviceListFragment devices;
	private MusicInfoDatabase db;

	@Before
	public void setUp() throws Exception {
		TestFiles.mp3(new File(dir, "one.mp3"), "One", "Artist A", "Album X", 1, "2001", 3);
		TestFiles.mp3(new File(dir, "two.mp3"), "Two", "Artist A", "Album X", 2, "2001", 5);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		db = MusicInfoDatabase.getInstance();
		// The last tab is the device list, and the tab before it is the song list used in
		// addedFolderIsScannedAndItsSongsListed.
		int last = activity.tabs.size() - 1;
		activity.actionBar.setSelectedNavigationItem(last);
		host.run(300);
		devices = (DeviceListFragment) activity.tabs.get(last).fragment;
		// menu "add local path", then browse from the storage root to the folder and select it
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_add_local_path));
		host.run(100);
		BrowseLocalFragment browse = (BrowseLocalFragment) devices.getFragmentManager().findFragmentByTag("DlgBrowseLocal");
		ListView list = (ListView) browse.getView().findViewById(R.id.browse_listView);
		// Each click opens that folder, so the second name is looked up in the listing of the
		// first.
		for (String name : new String[] { "sdcard0/", "LibraryDevicesTest/" }) {
			int i = 0;
			while (!name.equals(list.getItemAtPosition(i)))
				i++;
			list.performItemClick(null, i, i);
		}
		browse.getView().findViewById(R.id.browse_button_select).performClick();
		// The result is not asserted here; the next line fails with the row text actually shown if
		// the scan never finished.
		host.runUntil(() -> row("/LibraryDevicesTest/").endsWith("2 songs, 0 MB"), 60000);
		assertEquals("/LibraryDevicesTest/ | 2 songs, 0 MB", row("/LibraryDevicesTest/"));
	}

	@After
	public void tearDown() throws Exception {
		host.destroy();
	}

	@Test
	public void addedFolderIsScannedAndItsSongsListed() {
		// The group row shows the device title and its root path under the storage root.
		assertEquals("sdcard0 | " + MainApp.storageRoot + "sdcard0", row(null));
		SongListFragment songs = (SongListFragment) activity.tabs.get(activity.tabs.size() - 2).fragment;
		assertEquals(2, songs.getListAdapter().getCount());
	}

	@Test
	public void folderAndDeviceActions() throws Exception {
		MediaPath path = adapter().getPath(0, child("/LibraryDevicesTest/"));
		// The old timestamp is kept so that the wait below can tell that a new scan has run.
		long updated = path.lastUpdated;
		devices.handleContextAction(R.id.menu_update_device, path.deviceId, ExpandableListView.getPackedPositionForGroup(0));
		// The update must both move lastUpdated forward and bring syncState back to 1, the value
		// the scan tests wait for after a scan.
		assertTrue(host.runUntil(() -> db.getPath(path.id).lastUpdated > updated && db.getPath(path.id).syncState == 1, 60000));

		// a song of the folder plays and another has a cached copy; removing the folder removes its songs,
		// stops the one that plays and deletes the cached copy
		int songId = db.getTrackSummary(path.deviceId, "/LibraryDevicesTest/one.mp3").id;
		int cachedId = db.getTrackSummary(path.deviceId, "/LibraryDevicesTest/two.mp3").id;
		// The song is marked as cached and a one-frame file is written under its id, so removing
		// the folder has a cached copy to delete.
		db.setTimeCached(cachedId, System.currentTimeMillis());
		File cached = TestFiles.write(new File(MainApp.getCacheDirectory(Environment.DIRECTORY_MUSIC), cachedId + ".mp3"),
				TestFiles.frames(1));
		// Registers a 3000 ms duration for the file's data source so that Robolectric's shadow
		// player can prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(dir, "one.mp3").getPath()),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
		db.addSongToNowPlaying(activity, songId, true);
		assertTrue(host.runUntil(() -> MainApp.isPlaybackActive, 5000));
		// The folder is addressed by its child position under group 0, and the action gets the
		// folder's path id.
		devices.handleContextAction(R.id.menu_remove, path.id, ExpandableListView.getPackedPositionForChild(0, child(path.path)));
		assertTrue(host.runUntil(() -> !MainApp.isPlaybackActive && !cached.exists(), 5000));
		assertNull(db.getPath(path.id));
		assertNull(db.getTrackDetails(songId));
		// The folder's row is gone, so child finds no match.
		assertEquals(-1, child(path.path));
		// The device's remaining /Music/ folder is then listed with no songs, in the exact
		// singular wording "0 song".
		assertTrue(host.runUntil(() -> row("/Music/").equals("/Music/ | 0 song, 0 MB"), 60000));

		// browse the device's other folder: the file browser opens on it
		devices.handleContextAction(R.id.menu_browse_path, 0, ExpandableListView.getPackedPositionForChild(0, child("/Music/")));
		host.run(100);
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FindFile"));
		// Back closes the browser and clears MainApp.isFindFileShown.
		activity.onBackPressed();
		assertFalse(MainApp.isFindFileShown);

		devices.handleContextAction(R.id.menu_remove_device, path.deviceId, ExpandableListView.getPackedPositionForGroup(0));
		assertEquals(0, db.getDevices().length);
	}

	private DeviceListAdapter adapter() {
		return (DeviceListAdapter) devices.getExpandableListView().getExpandableListAdapter();
	}

	/** The row of the local device's folder with this path, -1 if none. */
	private int child(String path) {
		for (int c = 0; c < adapter().getChildrenCount(0); c++)
			if (adapter().getPath(0, c).path.equals(path))
				return c;
		return -1;
	}

	/** The title and description of the local device's row (path null) or of a folder's row, as the list shows them. */
	private String row(String path) {
		ExpandableListView list = devices.getExpandableListView();
		// Returns an empty string, not an exception, when the device or folder has no row yet, so
		// runUntil can poll before the scan adds it.
		if (adapter().getGroupCount() == 0 || path != null && child(path) < 0)
			return "";
		// Builds a fresh view through the adapter with no view to reuse, so the text comes from
		// the adapter's data rather than from what is on screen.
		android.view.View v = path == null ? adapter().getGroupView(0, true, null, list)
				: adapter().getChildView(0, child(path), false, null, list);
		return ((TextView) v.findViewById(R.id.item_title)).getText() + " | "
				+ ((TextView) v.findViewById(R.id.item_desc)).getText();
	}
}
