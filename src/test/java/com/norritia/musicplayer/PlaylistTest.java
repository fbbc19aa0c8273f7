/*
 * Drives the playlist features as a user would, through the real activity, its tabs, options
 * menus, context menus and name dialog, then checks the database and the Playlist tab's adapter.
 * setUp writes three 3-second songs with track numbers 1 to 3, starts MainActivity, and waits
 * until the library holds three tracks. Tests reach a tab with page, an options item with option,
 * and a context menu with songMenu, groupMenu or childMenu; pick hands a chosen item to the
 * activity. Each helper idles the main looper afterwards, so dialogs and list refreshes are in
 * place before the next step reads them.
 */
package com.norritia.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** Playlists (jobs E1-E10): the Playlist tab's menus, the library's playlist menu, Now playing and the smart lists. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final ServiceHost host = new ServiceHost();
	private MainActivity activity;
	private MusicInfoDatabase db;
	/** Songs 1-3 of the scanned folder, by track number. */
	private int[] songs;

	@Before
	public void setUp() throws Exception {
		// the device's storage is mounted, as on a phone
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The files are written under the storage root before the activity starts; the test adds
		// no path itself and then only waits for the track count to reach three.
		File dir = new File(MainApp.storageRoot, "sdcard0/Music/PlaylistTest");
		for (int i = 1; i <= 3; i++) {
			File file = TestFiles.mp3(new File(dir, "song" + i + ".mp3"), "Song " + i, "Artist", "Album", i, "2020", 3);
			// Without media info for each data source the shadow player could not prepare these
			// files; 3000 ms matches the 3 seconds written into each file.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		}
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		db = MusicInfoDatabase.getInstance();
		// The scan runs on the host's loopers, so runUntil drives them for up to 30 s of looper
		// time; a timeout fails the setup.
		assertTrue(host.runUntil(() -> db.getTrackCount() == 3, 30000));
		// All three songs share album "Album", so this query returns exactly them.
		songs = db.getTrackIdsByField("album", "Album", 0);
	}

	@After
	public void tearDown() throws Exception {
		host.destroy();
	}

	@Test
	public void newUserMakesPlaysRenamesAndDeletesAPlaylist() throws Exception {
		PlaylistFragment tab = (PlaylistFragment) page(R.string.tab_playlist);
		option(R.id.menu_playlist_add);
		enterName("Road trip");
		int roadTrip = db.getPlaylistId("Road trip");
		Fragment songTab = page(R.string.tab_songs);
		// songs[1] is added before songs[0], so the order checked below is insertion order, not
		// track order.
		for (int song : new int[] { songs[1], songs[0] }) {
			ContextMenu menu = songMenu(songTab, song);
			pick(menu.findItem(R.id.menu_add_to_playlist));
			// The parent item is picked first so its submenu is filled; in that submenu each
			// playlist's item id is the playlist id.
			pick(menu.findItem(R.id.menu_add_to_playlist).getSubMenu().findItem(roadTrip));
		}

		// The tab is fetched again after the Songs tab was shown, so the adapter below reflects
		// the two added songs.
		tab = (PlaylistFragment) page(R.string.tab_playlist);
		int group = groupOf(tab, "Road trip");
		ExpandableListAdapter adapter = tab.getExpandableListView().getExpandableListAdapter();
		assertEquals(2, adapter.getChildrenCount(group));
		assertEquals(songs[1], adapter.getChildId(group, 0));
		assertEquals(songs[0], adapter.getChildId(group, 1));

		pick(groupMenu(tab, group).findItem(R.id.menu_play_list));
		// The playlist starts at its first entry, songs[1], not at the lowest track number.
		assertTrue(host.runUntil(() -> MainApp.isPlaybackActive && MainApp.currentSongId == songs[1], 10000));
		pick(groupMenu(tab, group).findItem(R.id.menu_play_stop));
		assertTrue(host.runUntil(() -> !MainApp.isPlaybackActive, 10000));

		pick(groupMenu(tab, group).findItem(R.id.menu_rename));
		enterName("Long road");
		// groupOf gives -1 for a name that is absent, so the old name no longer lists.
		assertEquals(-1, groupOf(tab, "Road trip"));
		group = groupOf(tab, "Long road");

		// A cached copy is named by song id in the music cache directory; deleting a playlist that
		// holds the song must remove it.
		File cached = new File(MainApp.getCacheDirectory(Environment.DIRECTORY_MUSIC), songs[0] + ".mp3");
		assertTrue(TestFiles.write(cached, new byte[1]).exists());
		pick(groupMenu(tab, group).findItem(R.id.menu_delete));
		assertEquals(-1, groupOf(tab, "Long road"));
		// getPlaylistId answers 0 for a name with no playlist.
		assertEquals(0, db.getPlaylistId("Long road"));
		assertFalse(cached.exists());
	}

	@Test
	public void newPlaylistFromTheSongsTabAndANameInUse() {
		ContextMenu menu = songMenu(page(R.string.tab_songs), songs[2]);
		pick(menu.findItem(R.id.menu_add_to_playlist));
		// The "new playlist" item of the same submenu opens the name dialog; the song is added to
		// the playlist it creates.
		pick(menu.findItem(R.id.menu_add_to_playlist).getSubMenu().findItem(R.id.menu_new_playlist));
		enterName("Evening");
		PlaylistFragment tab = (PlaylistFragment) page(R.string.tab_playlist);
		int group = groupOf(tab, "Evening");
		ExpandableListAdapter adapter = tab.getExpandableListView().getExpandableListAdapter();
		assertEquals(1, adapter.getChildrenCount(group));
		assertEquals(songs[2], adapter.getChildId(group, 0));

		option(R.id.menu_playlist_add);
		// "EVENING" differs from "Evening" only by case, yet the name-in-use toast follows, so
		// names compare without case.
		enterName("EVENING");
		assertEquals(activity.getString(R.string.error_msg_playlist_exist, "EVENING"), ShadowToast.getTextOfLatestToast());
		// The group count is still two after the refused name, so no group was added.
		assertEquals(2, adapter.getGroupCount());
	}

	@Test
	public void queueNextFollowsTheCurrentSong() {
		Fragment songTab = page(R.string.tab_songs);
		// auto play (on by default) starts the first song queued while nothing plays
		pick(songMenu(songTab, songs[0]).findItem(R.id.menu_queue_last));
		assertTrue(host.runUntil(() -> MainApp.isPlaybackActive && MainApp.currentSongId == songs[0], 10000));
		// Lets the player settle on songs[0] before more songs are queued.
		host.run(50);
		// With this preference on, queueing shows the "Added to Now playing" toast checked next.
		MainApp.setPrefBoolean(activity.getString(R.string.pref_add_playlist_msg), true);
		pick(songMenu(songTab, songs[1]).findItem(R.id.menu_queue_last));
		assertEquals("Added to Now playing", ShadowToast.getTextOfLatestToast());
		host.run(50);
		// Queue next inserts directly after the playing song: [songs[0], songs[1]] becomes
		// [songs[0], songs[2], songs[1]].
		pick(songMenu(songTab, songs[2]).findItem(R.id.menu_queue_next));
		int nowPlaying = db.getPlaylistId("Now playing");
		assertArrayEquals(new int[] { songs[0], songs[2], songs[1] }, db.queryPlaylistSongIds(nowPlaying, 0, false));
		// the player heard of the change (command 12): Next plays the queued song
		MainApp.sendCommand(3);
		assertTrue(host.runUntil(() -> MainApp.currentSongId == songs[2], 10000));
	}

	@Test
	public void mostPlayedOrdersByPlayCountUpToTheMaximum() {
		// Count 1 plays songs[2] once, count 2 plays songs[1] twice, count 3 plays songs[0] three
		// times, so the play counts run 3, 2, 1 in track order.
		for (int count = 1; count <= 3; count++)
			for (int i = 0; i < count; i++)
				db.incrementPlayCount(songs[3 - count]);
		MainApp.sendCommand(1, 2147483636, 0);
		// The list starts at songs[0], the song with the most plays.
		assertTrue(host.runUntil(() -> MainApp.isPlaybackActive && MainApp.currentSongId == songs[0], 10000));
		MainApp.setPrefString(R.string.pref_playlist_max_song, "2");
		// With the limit at 2, only the two most played songs remain, highest first.
		assertArrayEquals(new int[] { songs[0], songs[1] }, db.getPlaylistSongIds(2147483636));
	}

	@Test
	public void presetsSortAndRemovalFromThePlaylistMenus() {
		int rock = db.createEqualizerPreset("Rock"), jazz = db.createEqualizerPreset("Jazz");
		int small = db.createPlaylist("Small"), big = db.createPlaylist("Big");
		// Small holds one song and Big all three, so sorting by song count tells them apart.
		db.addSongsToPlaylistId(activity, small, new int[] { songs[0] });
		db.addSongsToPlaylistId(activity, big, songs);
		PlaylistFragment tab = (PlaylistFragment) page(R.string.tab_playlist);
		tab.onEvent(1, null);
		option(R.id.menu_playlist_sort_song_count);
		option(R.id.menu_playlist_sort_desc);
		// Sorted by song count, descending, Big with three songs comes first and Now playing lands
		// at position 2.
		assertEquals(0, groupOf(tab, "Big"));
		assertEquals(2, groupOf(tab, "Now playing"));

		ContextMenu menu = groupMenu(tab, 0);
		pick(menu.findItem(R.id.menu_set_equalizer));
		// In the equalizer submenu each preset's item id is the preset id.
		pick(menu.findItem(R.id.menu_set_equalizer).getSubMenu().findItem(rock));
		assertEquals(rock, db.getPlaylistEqualizerId(big));
		// Child 1 of Big is songs[1]; a preset set on a song applies to it within that playlist.
		menu = childMenu(tab, 0, 1);
		pick(menu.findItem(R.id.menu_set_equalizer));
		pick(menu.findItem(R.id.menu_set_equalizer).getSubMenu().findItem(jazz));
		assertEquals(jazz, db.getSongEqualizerId(big, songs[1]));

		// Child 2 of Big is songs[2], which leaves songs[0] and songs[1].
		pick(childMenu(tab, 0, 2).findItem(R.id.menu_remove_song));
		assertArrayEquals(new int[] { songs[0], songs[1] }, db.queryPlaylistSongIds(big, 0, false));
		// Big's group is looked up again by name; removing the album of one child removes every
		// remaining song, since all share "Album".
		pick(childMenu(tab, groupOf(tab, "Big"), 0).findItem(R.id.menu_remove_album));
		assertEquals(0, db.queryPlaylistSongIds(big, 0, false).length);
	}

	// ---- the user's hands ----

	private Fragment page(int tabRes) {
		ActionBar bar = activity.getSupportActionBar();
		for (int i = 0; i < bar.getTabCount(); i++)
			if (activity.getString(tabRes).contentEquals(bar.getTabAt(i).getText()))
				bar.selectTab(bar.getTabAt(i));
		idle();
		// The lookup by tag needs the pager's item id for each tab to equal the tab's string
		// resource id.
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + tabRes);
	}

	/** Picks an item of the options menu that the activity builds for the current tab. */
	private void option(int itemId) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// Prepare follows create, as in a window, so the items shown for the current tab are set
		// before one is chosen.
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
		idle();
	}

	private ContextMenu songMenu(Fragment songTab, int songId) {
		// The Songs tab must be a support ListFragment for the row search below.
		ListView list = ((android.support.v4.app.ListFragment) songTab).getListView();
		for (int pos = 0; pos < list.getCount(); pos++)
			if (list.getItemIdAtPosition(pos) == songId)
				return contextMenu(songTab, list, new AdapterView.AdapterContextMenuInfo(list, pos, songId));
		throw new AssertionError("song " + songId + " not in the Songs tab");
	}

	private ContextMenu childMenu(PlaylistFragment tab, int group, int child) {
		ExpandableListView list = tab.getExpandableListView();
		// A packed child position tells the fragment that a song row, not a playlist row, was
		// pressed.
		return contextMenu(tab, list, new ExpandableListView.ExpandableListContextMenuInfo(list,
				ExpandableListView.getPackedPositionForChild(group, child), list.getExpandableListAdapter().getChildId(group, child)));
	}

	private ContextMenu groupMenu(PlaylistFragment tab, int group) {
		ExpandableListView list = tab.getExpandableListView();
		return contextMenu(tab, list, new ExpandableListView.ExpandableListContextMenuInfo(list,
				ExpandableListView.getPackedPositionForGroup(group), list.getExpandableListAdapter().getGroupId(group)));
	}

	/** Builds the context menu the way a long press does: the fragment registered for the list fills it. */
	private ContextMenu contextMenu(Fragment fragment, View list, ContextMenu.ContextMenuInfo info) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// Items added while the info is set carry it, so the fragment's item handler can read
		// which row was pressed; it is cleared once the menu is built.
		menu.setCurrentMenuInfo(info);
		fragment.onCreateContextMenu(menu, list, info);
		menu.setCurrentMenuInfo(null);
		return menu;
	}

	/** The activity hands a picked context item to its fragments. */
	private void pick(MenuItem item) {
		// The context-menu feature routes the item to the activity's context item handling, which
		// reaches its fragments.
		activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
		idle();
	}

	private void enterName(String name) {
		// Idling first lets the dialog that the previous step showed be attached before it is
		// looked up.
		idle();
		PlaylistNameDialog dialog = (PlaylistNameDialog) activity.getSupportFragmentManager().findFragmentByTag("DlgPlaylistName");
		((EditText) dialog.getDialog().findViewById(R.id.edit_playlist_name)).setText(name);
		// Pressing OK, not dismissing, is what saves the typed name.
		dialog.getDialog().findViewById(R.id.dlg_button_ok).performClick();
		idle();
	}

	private static int groupOf(PlaylistFragment tab, String name) {
		ExpandableListAdapter adapter = tab.getExpandableListView().getExpandableListAdapter();
		for (int i = 0; i < adapter.getGroupCount(); i++)
			if (((PlaylistGroup) adapter.getGroup(i)).name.equals(name))
				return i;
		return -1;
	}

	private static void idle() {
		// Runs the main looper's tasks that are due now; it does not move the clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
