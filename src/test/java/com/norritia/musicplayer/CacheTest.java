/*
 * Runs song caching end to end against a loopback SFTP server started in setUp. setUp serves three
 * tagged MP3s from a temporary folder, adds the server as a device, and waits until the scan has
 * given each file a song id. Tests request caching through commands or the Playlist tab's context
 * menu, then wait for MainApp.pendingDownloadIds to empty or for the database to change. Each
 * result is checked twice: in the database, where cacheState 1 marks a cached song, and as files
 * named after the song id in the music cache directory. pendingDownloadIds is static, so it is
 * cleared both before and after each test.
 */
package com.norritia.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.view.ContextMenu;
import android.view.Window;
import android.widget.ExpandableListView;

import com.actionbarsherlock.app.ActionBar;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.norritia.remote.TestServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

/**
 * Caching of remote songs (jobs I2-I10): songs of a folder on a loopback SFTP server are cached from the
 * Playlist tab's menus and MainApp's commands, shown as cached, played from the cache, deleted, cleared,
 * trimmed and moved.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final ServiceHost host = new ServiceHost();
	private TestServers.Server server;
	private MusicInfoDatabase db;
	/**
	 * The folder the server publishes as /music/; cached copies must equal the files here byte for
	 * byte.
	 */
	private File served;
	/** Song ids of a.mp3, b.mp3, c.mp3 on the server. */
	private final int[] songs = new int[3];

	@Before
	public void setUp() throws Exception {
		// the host's part: the device's storage is mounted, so the cache goes to its external volume (the database,
		// made with the application before, chose the internal cache: the app chooses again)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainApp.prefs.edit().remove(MainApp.appContext.getString(R.string.pref_cache_location)).commit();
		MainApp.pendingDownloadIds.clear();
		served = tmp.newFolder("music");
		for (String name : new String[] { "a", "b", "c" })
			TestFiles.mp3(new File(served, name + ".mp3"), "Song " + name, "Artist", "Album", 1, "2001", 40);

		server = TestServers.sftp(tmp.getRoot());
		db = MusicInfoDatabase.getInstance();
		// Registers the server as device NAS with library path /music/.
		int devId = Shell.addServer("NAS", 5, server.port, "/music/");
		assertTrue(host.runUntil(() -> {
			for (int i = 0; i < 3; i++) {
				// (char)('a' + i) gives a, b and c; a song not yet scanned leaves 0, so the wait
				// goes on until all three ids are positive.
				CachedTrack track = db.getTrackSummary(devId, "/music/" + (char) ('a' + i) + ".mp3");
				songs[i] = track != null ? track.id : 0;
			}
			return songs[0] > 0 && songs[1] > 0 && songs[2] > 0;
		}, 20000));
	}

	@After
	public void tearDown() throws Exception {
		host.destroy();
		// server is null when a test has already stopped it.
		if (server != null)
			server.stop();
		MainApp.pendingDownloadIds.clear();
	}

	private static File[] files(File dir) {
		File[] list = dir.listFiles();
		// A missing cache folder reads as empty instead of null.
		return list != null ? list : new File[0];
	}

	private File cached(int index) {
		// A cached copy is named after its song id, so id 7 gives 7.mp3; the directory is looked
		// up on each call, so the path follows a change of cache location.
		return new File(MainApp.getCacheDirectory(Environment.DIRECTORY_MUSIC), songs[index] + ".mp3");
	}

	private boolean isCached(int index) {
		return db.getCacheStatus(songs[index]).cacheState == 1;
	}

	private void cache(int... indexes) {
		int[] ids = new int[indexes.length];
		for (int i = 0; i < ids.length; i++)
			ids[i] = songs[indexes[i]];
		// Sends one cache command for all the mapped ids and then waits for no pending download;
		// downloads that fail also empty the set, so callers check the outcome themselves.
		MainApp.sendCacheCommand(ids);
		assertTrue(host.runUntil(MainApp.pendingDownloadIds::isEmpty, 20000));
	}

	@Test
	public void cachesSongAndPlaylistFromPlaylistTabAndPlaysFromCache() throws Exception {
		// Auto-caching is turned off so that adding songs to the playlist caches nothing and only
		// the menu picks do.
		MainApp.prefs.edit().putBoolean(MainApp.appContext.getString(R.string.pref_cache_auto), false).commit();
		int listId = db.createPlaylist("Road");
		db.addSongsToPlaylistId(MainApp.appContext, listId, new int[] { songs[0], songs[1] });
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActionBar bar = activity.getSupportActionBar();
		// The Playlist tab is the sixth tab from the end of the action bar.
		bar.selectTab(bar.getTabAt(bar.getTabCount() - 6));
		shadowOf(Looper.getMainLooper()).idle();
		PlaylistFragment tab = (PlaylistFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + R.string.tab_playlist);
		ExpandableListView list = tab.getExpandableListView();
		int group = 0;
		while (list.getExpandableListAdapter().getGroupId(group) != listId)
			group++;
		int first = (int) list.getExpandableListAdapter().getChildId(group, 0);
		// The child order is not assumed: first is whichever song the first row holds, and other
		// is the remaining one.
		int other = first == songs[0] ? songs[1] : songs[0];

		pick(activity, tab, list, ExpandableListView.getPackedPositionForChild(group, 0), first, R.id.menu_cache_song_add);
		assertTrue(host.runUntil(() -> db.getCacheStatus(first).cacheState == 1 && MainApp.pendingDownloadIds.isEmpty(), 20000));
		// Caching one song leaves exactly one file in the cache folder.
		assertEquals(1, files(cached(0).getParentFile()).length);
		pick(activity, tab, list, ExpandableListView.getPackedPositionForGroup(group), listId, R.id.menu_playlist_cache_add);
		assertTrue(host.runUntil(() -> db.getCacheStatus(other).cacheState == 1, 20000));
		// By now both songs are cached, so a.mp3's copy can be compared with the served file.
		assertArrayEquals(Files.readAllBytes(new File(served, "a.mp3").toPath()), Files.readAllBytes(cached(0).toPath()));
		String details = db.describeTrack(other, activity);
		assertTrue(details.contains("Cached: ") && !details.contains(activity.getString(R.string.msg_song_cache_no)));

		String path = new File(cached(0).getParent(), first + ".mp3").getPath();
		// Robolectric's media player is given info for the cached file's data source, with a
		// duration of 40000 ms, before the list is played.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(40000, 0));
		pick(activity, tab, list, ExpandableListView.getPackedPositionForGroup(group), listId, R.id.menu_play_list);
		assertTrue(host.runUntil(() -> MainApp.isPlaybackActive, 10000));
		// Playback used the cached copy of the list's first song rather than the server path.
		assertEquals(DataSource.toDataSource(path), shadowOf(host.service().mediaPlayer).getDataSource());

		pick(activity, tab, list, ExpandableListView.getPackedPositionForChild(group, 1), other, R.id.menu_cache_song_delete);
		// Both the database mark and the file of the deleted song must be gone.
		assertFalse(db.getCacheStatus(other).cacheState == 1 || new File(cached(0).getParent(), other + ".mp3").exists());
	}

	/** A long press on a row of the Playlist tab, then a tap on the item; fails when the menu does not offer it. */
	private static void pick(MainActivity activity, PlaylistFragment tab, ExpandableListView list, long position, long id, int item) {
		// Builds the context menu directly, with the menu info a long press on that packed
		// position and id would supply.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		ContextMenu.ContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(list, position, id);
		menu.setCurrentMenuInfo(info);
		tab.onCreateContextMenu(menu, list, info);
		assertTrue(menu.findItem(item) != null);
		// Delivers the choice to the activity as a context menu selection, then runs the work
		// queued on the main looper.
		activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.findItem(item));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void autoCachesSongsAddedToPlaylist() {
		// Auto-caching is not turned off here, so adding a and c to a playlist caches them, while
		// b stays uncached.
		db.addSongsToPlaylistId(MainApp.appContext, db.createPlaylist("Road"), new int[] { songs[0], songs[2] });
		assertTrue(host.runUntil(() -> isCached(0) && isCached(2), 20000));
		assertFalse(isCached(1));
	}

	@Test
	public void cancelStopsPendingDownloads() {
		MainApp.sendCacheCommand(new int[] { songs[0], songs[1] });
		// Command 13 is sent with b's id right after the request; afterwards a is cached and b is
		// not.
		MainApp.sendCommandWithArg(13, songs[1]);
		assertTrue(host.runUntil(MainApp.pendingDownloadIds::isEmpty, 20000));
		assertTrue(isCached(0) && !isCached(1));
		MainApp.sendCacheCommand(new int[] { songs[1], songs[2] });
		// Task command 12 follows the request for b and c; a is then cached normally, while
		// neither b nor c is.
		MainApp.startTaskCommand(12);
		cache(0);
		assertFalse(isCached(1) || isCached(2));
		assertEquals(1, files(cached(0).getParentFile()).length);
	}

	@Test
	public void clearedCopiesLoseTheirMark() {
		cache(1, 2);
		PrefActivity prefs = Robolectric.buildActivity(PrefActivity.class).setup().get();
		Preference clear = prefs.findPreference(prefs.getString(R.string.cache_clear));
		// Calls the click handler of the Clear cache preference directly, as a tap would.
		clear.getOnPreferenceClickListener().onPreferenceClick(clear);
		assertTrue(host.runUntil(() -> files(cached(1).getParentFile()).length == 0, 10000));
		// The timeCached values of both songs must add up to zero.
		assertEquals(0, db.getTrackDetails(songs[1]).timeCached + db.getTrackDetails(songs[2]).timeCached);
	}

	@Test
	public void smallerCacheSizeEvictsLeastRecentlyPlayed() throws Exception {
		cache(0, 1);
		db.markTrackPlayed(songs[1]);
		// The pause makes a's play time later than b's, so b is the song played least recently.
		Thread.sleep(5);
		db.markTrackPlayed(songs[0]);
		// The settings screen is built before the size preference changes; the trim follows that
		// change.
		Robolectric.buildActivity(PrefActivity.class).setup();
		// With size 1 only one file remains, and it is a's, the song played most recently.
		MainApp.prefs.edit().putString(MainApp.appContext.getString(R.string.pref_cache_size), "1").commit();
		assertTrue(host.runUntil(() -> files(cached(0).getParentFile()).length == 1, 10000));
		assertTrue(isCached(0) && !isCached(1));
	}

	@Test
	public void cacheMovesToNewLocation() throws Exception {
		// A second volume under the storage root that the location preference can name.
		File volume = new File(MainApp.storageRoot, "sdcard1");
		volume.mkdir();
		cache(0);
		File old = cached(0);
		Robolectric.buildActivity(PrefActivity.class).setup();
		MainApp.prefs.edit().putString(MainApp.appContext.getString(R.string.pref_cache_location), "sdcard1").commit();
		// The move runs in the background; once the old file is gone, cached(0), looked up again,
		// must lie on the new volume and still be marked as cached.
		assertTrue(host.runUntil(() -> !old.exists(), 10000));
		assertTrue(cached(0).getPath().startsWith(volume.getPath()) && cached(0).exists() && isCached(0));
	}

	@Test
	public void songsOverBudgetOrUnreachableAreNotCached() {
		// A size of 0 leaves no room, so the request ends with the max-size toast and no file.
		MainApp.prefs.edit().putString(MainApp.appContext.getString(R.string.pref_cache_size), "0").commit();
		cache(0);
		assertEquals(MainApp.appContext.getString(R.string.msg_max_cache_size_reached), ShadowToast.getTextOfLatestToast());
		MainApp.prefs.edit().putString(MainApp.appContext.getString(R.string.pref_cache_size), "200").commit();
		// With the server stopped, b cannot be fetched, yet cache still returns because the
		// pending set empties.
		server.stop();
		server = null;
		cache(1);
		assertFalse(isCached(0) || isCached(1));
		// No copy of either song was written.
		assertEquals(0, files(cached(0).getParentFile()).length);
	}
}
