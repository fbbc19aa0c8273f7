/*
 * Drives MainActivity under Robolectric through its browsing screens as a user would, and reads
 * the results off views, adapters and the database. setUp writes tagged MP3s, a cover image and a
 * text file under the storage root. It then adds that folder as a library path and waits until the
 * background scan has stored all four songs. Each test picks a tab and usually a device before it
 * acts. The private helpers stand for taps, long presses and menu choices, and titles and entries
 * first run the host for a moment so that pending work can settle before rows are read.
 */
package com.norritia.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.actionbarsherlock.widget.SherlockSpinner;
import com.norritia.remote.TestServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * A user with a scanned library browses it: the Artists tab and an album's songs, a search of the Songs tab, a
 * song's details, its folder in the file browser (local and on an FTP server), and an artist added to a playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final ServiceHost host = new ServiceHost();
	/** The library: device "browse" (a volume of the storage root), folder /Songs/. */
	private final File dir = new File(MainApp.storageRoot, "browse/Songs");
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private MusicInfoDatabase db;
	/**
	 * Device id of the library path, found in setUp; songCount and the playlist checks filter by
	 * it.
	 */
	private int devId;

	@Before
	public void setUp() throws Exception {
		// Two Alpha songs and one Beta song; g.mp3 is written with a raw ID3v2 header, so it names
		// its own artist Gamma while sitting in Alpha's folder.
		TestFiles.mp3(new File(dir, "Alpha/a1.mp3"), "Blue Sky", "Alpha", "First", 1, "2001", 2);
		TestFiles.mp3(new File(dir, "Alpha/a2.mp3"), "Red Sun", "Alpha", "First", 2, "2001", 2);
		TestFiles.write(new File(dir, "Alpha/g.mp3"),
				TestFiles.id3v2("TIT2", "Guest", "TPE1", "Gamma", "TALB", "First", "TCON", "Rock"), TestFiles.frames(2));
		// cover.jpg gives album First its art, which the Artists tab and the album's action bar
		// later show.
		ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, "Alpha/cover.jpg"));
		TestFiles.mp3(new File(dir, "Beta/b1.mp3"), "Blue Moon", "Beta", "Second", 1, "2002", 2);
		// Not a song, so the scan must still settle at four songs.
		TestFiles.write(new File(dir, "Beta/notes.txt"), new byte[10]);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		db = MusicInfoDatabase.getInstance();
		// addLocalPath returns a path id; the device id comes from the stored path row.
		devId = db.getPath(db.addLocalPath("browse/Songs/")).deviceId;
		// The scan runs in the background: wait up to 30 s for no unsynced paths and for a1, a2, g
		// and b1 to be stored.
		assertTrue(host.runUntil(() -> !db.hasUnsyncedPaths() && songCount(devId) == 4, 30000));
	}

	@After
	public void tearDown() throws Exception {
		host.destroy();
	}

	@Test
	public void artistsTabListsArtistsWithTheirAlbums() {
		MusicListFragment artists = tab(R.string.tab_artists);
		// Limits the tab to the browse device before its rows are read.
		device("browse");
		ExpandableListView list = artists.getExpandableListView();
		// Gamma has a row of its own because the tag of g.mp3 names it, even though the file lies
		// in Alpha's folder.
		int alpha = group(list, "Alpha");
		// The group row counts the artist's albums and songs: Alpha has a1 and a2, both in First.
		assertEquals("1 album | 2 songs", row(list, alpha, R.id.item_desc));
		assertEquals("1 album | 1 song", row(list, group(list, "Gamma"), R.id.item_desc));
		list.expandGroup(alpha);
		host.run(100);
		// Turns the first child of Alpha into its flat row index; row and getChildAt then offset
		// it by the first visible position.
		int album = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(alpha, 0));
		assertEquals("First", row(list, album, R.id.item_title));
		// An album row shows its song count, year and artist.
		assertEquals("2 songs | 2001 | Alpha", row(list, album, R.id.item_desc));
		// the album art, copied from cover.jpg by the scan, through ArtworkCache
		assertEquals(View.VISIBLE, list.getChildAt(album - list.getFirstVisiblePosition()).findViewById(R.id.item_image).getVisibility());

		// tap the album: its songs, All or only those of the artist
		list.performItemClick(list.getChildAt(album - list.getFirstVisiblePosition()), album, list.getItemIdAtPosition(album));
		// Gives the fragment transaction and the song query time to finish before the SongList
		// fragment is looked up.
		host.run(300);
		SongListFragment songs = (SongListFragment) activity.getSupportFragmentManager().findFragmentByTag("SongList");
		assertEquals("First", activity.getSupportActionBar().getTitle());
		assertEquals("Artist: Alpha | browse", activity.getSupportActionBar().getSubtitle());
		ImageView icon = activity.getWindow().getDecorView().findViewById(android.R.id.home);
		// The home icon of the action bar shows the album art as a bitmap.
		assertTrue(icon.getDrawable() instanceof BitmapDrawable);
		// Unfiltered, album First lists all three of its songs, Gamma's Guest included.
		assertEquals("[Guest, Blue Sky, Red Sun]", titles(songs));
		SherlockSpinner filter = find(decor(), SherlockSpinner.class);
		assertEquals("By artist", filter.getAdapter().getItem(1));
		// Item 1 of the spinner keeps only the songs of Alpha, so Guest drops out.
		filter.setSelection(1);
		assertEquals("[Blue Sky, Red Sun]", titles(songs));

		// a setting that restarts the main screen leaves the album's songs: the new screen's Songs tab can search
		MainApp.useMediumText = !MainApp.useMediumText;
		// After the flipped flag is reported through onActivityResult, the new screen is built
		// from the old intent, standing in for the restart.
		activity.onActivityResult(100, 0, null);
		activity = Robolectric.buildActivity(MainActivity.class, activity.getIntent()).setup().get();
		tab(R.string.tab_songs);
		// Passes only if a SearchView is found in the new screen's decor once the Songs tab is
		// chosen.
		assertTrue(find(decor(), SearchView.class) != null);
	}

	@Test
	public void searchWithWildcardsNarrowsTheSongsTab() {
		SongListFragment songs = tab(R.string.tab_songs);
		device("browse");
		assertEquals("[Blue Moon, Blue Sky, Guest, Red Sun]", titles(songs));
		EditText search = find(find(decor(), SearchView.class), EditText.class);
		// ^bl?e means starts with bl, then any one character, then e: both Blue titles match, but
		// Guest and Red Sun do not.
		search.setText("^bl?e");
		assertEquals("[Blue Moon, Blue Sky]", titles(songs));
		// ^r*n$ means starts with r and ends with n, so only Red Sun matches.
		search.setText("^r*n$");
		assertEquals("[Red Sun]", titles(songs));
		// Clearing the search brings all four songs back before sorting.
		search.setText("");

		// Sort > Album, then Sort > Descending
		for (String item : new String[] { "Album", "Descending" }) {
			// Each pass reopens the sort menu from the action bar, lets the host show its popup,
			// and then picks from that popup's list.
			actionItem(R.id.menu_music_sort).performClick();
			host.run(100);
			choose(popup(), item);
		}
		// Album order, descending: Second (Blue Moon) comes before First, and within First the
		// songs keep the order seen in the album view.
		assertEquals("[Blue Moon, Guest, Blue Sky, Red Sun]", titles(songs));
	}

	@Test
	public void songDetailsShowItsTags() {
		SongListFragment songs = tab(R.string.tab_songs);
		// Blue Moon is the only match, so row 0 is its row.
		find(find(decor(), SearchView.class), EditText.class).setText("blue moon");
		songs.getListView().getChildAt(0).findViewById(R.id.item_menu_more).performClick();
		host.run(100);
		choose(popup(), "Details");
		host.run(300);
		// texts joins every TextView of the dialog with a newline after each, so an expected line
		// ending in \n must match a whole field.
		String details = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		for (String line : new String[] { "Song details", "Title: Blue Moon\n", "Artist: Beta\n", "Album: Second\n",
				"Year: 2002\n", "Track: 1\n", "Device: browse\n", "Folder: /Songs/Beta/\n", "File: b1.mp3\n" })
			assertTrue(details, details.contains(line));
	}

	@Test
	public void fileBrowserListsTheFolderAndMarksItsSongs() throws Exception {
		SongListFragment songs = tab(R.string.tab_songs);
		find(find(decor(), SearchView.class), EditText.class).setText("red sun");
		// Red Sun is the only row left; Show file opens the file browser on its folder.
		choose(contextMenu(songs.getListView(), 0), "Show file");
		host.run(300);
		FileBrowserFragment files = (FileBrowserFragment) activity.getSupportFragmentManager().findFragmentByTag("FindFile");
		ListView list = files.getListView();
		assertEquals("browse/Songs/Alpha/", activity.getSupportActionBar().getTitle());
		// Library songs carry their artist and album, while cover.jpg is listed with no song id
		// and so no description.
		assertEquals("[../, a1.mp3 Alpha | First, a2.mp3 Alpha | First, cover.jpg, g.mp3 Gamma | First]", entries(list));
		// The browser selects the song it was opened for.
		assertEquals("a2.mp3", ((FileEntry) list.getItemAtPosition(list.getSelectedItemPosition())).name);

		// a song is added to the folder; Settings: hide non-music files
		TestFiles.mp3(new File(dir, "Alpha/a3.mp3"), "Green", "Alpha", "First", 3, "2001", 2);
		MainApp.setPrefBoolean(activity.getString(R.string.pref_hide_non_music_files), true);
		// After pause and resume the listing reflects both changes: cover.jpg is hidden, and
		// a3.mp3 shows without tags because no scan has stored it yet.
		controller.pause().resume();
		assertEquals("[../, a1.mp3 Alpha | First, a2.mp3 Alpha | First, a3.mp3, g.mp3 Gamma | First]", entries(list));
		// rescan this folder (its "../" row): the list marks the new song once the scan is done
		choose(contextMenu(list, 0), "Update folder");
		// The rescan runs in the background, so entries is polled until a3's row carries its tags.
		assertTrue(host.runUntil(() -> entries(list).contains("a3.mp3 Alpha | First"), 20000));

		// Up moves to the parent folder, which holds only the two album folders.
		actionItem(R.id.menu_findfile_up).performClick();
		assertEquals("browse/Songs/", activity.getSupportActionBar().getTitle());
		assertEquals("[Alpha/, Beta/]", entries(list));
		// the songs under a folder: Add to playlist > New playlist, named after the folder
		choose(contextMenu(list, ((FileEntry) list.getItemAtPosition(0)).name.equals("Beta/") ? 0 : 1), "Add to playlist");
		// The long press above picks whichever of rows 0 and 1 holds Beta/, because the adapter's
		// order is not assumed.
		choose(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "New playlist");
		host.run(100);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The name field of the new playlist is filled in with the folder name, without its slash.
		assertEquals("Beta", find(dialog.getWindow().getDecorView(), EditText.class).getText().toString());
		dialog.findViewById(R.id.dlg_button_ok).performClick();
		// The playlist must hold exactly the ids of the Beta songs on this device, in the order
		// getTrackIdsByField gives them.
		assertEquals(Arrays.toString(db.getTrackIdsByField("artist", "Beta", devId)),
				Arrays.toString(db.getPlaylistSongIds(db.getPlaylistId("Beta"))));
	}

	@Test
	public void fileBrowserListsAFolderOfAnFtpServer() throws Exception {
		// Two remote songs in different folders and a non-music file are served from the temporary
		// folder.
		TestFiles.mp3(new File(tmp.getRoot(), "Album/one.mp3"), "Far One", "Remote", "Far", 1, "2010", 2);
		TestFiles.mp3(new File(tmp.getRoot(), "Album/Sub/two.mp3"), "Far Two", "Remote", "Far", 2, "2010", 2);
		TestFiles.write(new File(tmp.getRoot(), "Album/readme.txt"), new byte[5]);
		TestServers.Server ftp = TestServers.ftp(tmp.getRoot());
		try {
			// Registers the FTP server as a device with library path /Album/ and returns its id;
			// the scan of it runs in the background.
			int ftpId = Shell.addServer("My FTP", 2, ftp.port, "/Album/");
			assertTrue(host.runUntil(() -> songCount(ftpId) == 2, 30000));
			SongListFragment songs = tab(R.string.tab_songs);
			device("My FTP");
			assertEquals("[Far One, Far Two]", titles(songs));
			// Row 1 is Far Two, whose file lies in Sub, so the browser opens that subfolder.
			choose(contextMenu(songs.getListView(), 1), "Show file");
			host.run(100);
			FileBrowserFragment files = (FileBrowserFragment) activity.getSupportFragmentManager().findFragmentByTag("FindFile");
			// Remote listings load in the background; the count includes ../, so 2 means Sub has
			// been read.
			assertTrue(host.runUntil(() -> files.entries.size() == 2, 30000));
			ListView list = files.getListView();
			assertEquals("My FTP/Album/Sub/", activity.getSupportActionBar().getTitle());
			assertEquals("[../, two.mp3 Remote | Far]", entries(list));
			// Tapping ../ goes up to /Album/, whose listing has three rows and no ../ row.
			list.performItemClick(list.getChildAt(0), 0, 0);
			assertTrue(host.runUntil(() -> files.entries.size() == 3, 30000));
			assertEquals("My FTP/Album/", activity.getSupportActionBar().getTitle());
			assertEquals("[Sub/, one.mp3 Remote | Far, readme.txt]", entries(list));
		} finally {
			// The server is stopped even when an assertion fails.
			ftp.stop();
		}
	}

	@Test
	public void artistRowsAddTheirSongsToPlaylists() {
		MusicListFragment artists = tab(R.string.tab_artists);
		device("browse");
		ExpandableListView list = artists.getExpandableListView();
		// the row's "more" button: Add to playlist > New playlist, named after the artist
		list.getChildAt(group(list, "Alpha")).findViewById(R.id.item_menu_more).performClick();
		// group's index doubles as the row index only because no group is expanded here.
		host.run(100);
		choose(popup(), "Add to playlist");
		host.run(100);
		// New playlist is in the Add to playlist submenu, which opens as another popup.
		choose(popup(), "New playlist");
		host.run(100);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Alpha", find(dialog.getWindow().getDecorView(), EditText.class).getText().toString());
		dialog.findViewById(R.id.dlg_button_ok).performClick();
		int playlist = db.getPlaylistId("Alpha");
		// the group's context menu: Add to playlist > Alpha
		choose(contextMenu(list, group(list, "Beta")), "Add to playlist");
		// Adding Beta to the existing Alpha playlist appends Beta's songs to those already there.
		choose(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "Alpha");
		List<Integer> expected = new ArrayList<>(), actual = new ArrayList<>();
		for (String artist : new String[] { "Alpha", "Beta" })
			for (int id : db.getTrackIdsByField("artist", artist, devId))
				expected.add(id);
		for (int id : db.getPlaylistSongIds(playlist))
			actual.add(id);
		// Both lists are sorted so that only the set of ids is compared, not their order.
		expected.sort(null);
		actual.sort(null);
		assertEquals(expected, actual);
	}

	// ---- the user's hands and eyes

	/** Taps a tab of the action bar; the host draws frames until the pager's page scroll ends. */
	@SuppressWarnings("unchecked")
	private <T extends Fragment> T tab(int label) {
		// Finds the tab by its label resource; an unknown label fails with the resource id.
		for (int i = 0; i < activity.tabs.size(); i++)
			if (activity.tabs.get(i).labelRes == label) {
				activity.actionBar.setSelectedNavigationItem(i);
				// A fixed 30 frames are run rather than checking the scroll state, each one
				// advancing the pager and then the host.
				for (int frame = 0; frame < 30; frame++) {
					activity.viewPager.computeScroll();
					host.run(20);
				}
				// Returns the fragment stored with the tab, cast unchecked to the caller's type.
				return (T) activity.tabs.get(i).fragment;
			}
		throw new AssertionError(label);
	}

	/** Chooses a device in the action bar's device list. */
	private void device(String name) {
		SherlockSpinner devices = find(decor(), SherlockSpinner.class);
		// A name that matches no item leaves the selection as it was; if names repeat, the last
		// match wins.
		for (int i = 0; i < devices.getAdapter().getCount(); i++)
			if (name.equals(devices.getAdapter().getItem(i)))
				devices.setSelection(i);
		host.run(50);
	}

	private View decor() {
		return activity.getWindow().getDecorView();
	}

	private View actionItem(int id) {
		View item = decor().findViewById(id);
		assertTrue(item != null);
		return item;
	}

	/** Long-presses a row; the list of the context menu shown. */
	private static ListView contextMenu(AbsListView list, int position) {
		// getChildAt takes an index among the visible rows, so the adapter position is offset by
		// the first visible position.
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	/** The list of the popup window shown last (a row's "more" menu or a submenu). */
	private static ListView popup() {
		// Reads the window manager's private list of root views; the last entry is the window
		// added most recently.
		List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		return find(windows.get(windows.size() - 1), ListView.class);
	}

	private static void choose(ListView menu, String title) {
		ListAdapter items = menu.getAdapter();
		// Matches the string form of each item exactly; performItemClick gets no view and uses the
		// position as the id too.
		for (int i = 0; i < items.getCount(); i++)
			if (title.equals(String.valueOf(items.getItem(i)))) {
				menu.performItemClick(null, i, i);
				return;
			}
		throw new AssertionError(title);
	}

	/** The group's position, which is also its row while no group is expanded. */
	private static int group(ExpandableListView list, String name) {
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++)
			if (name.equals(list.getExpandableListAdapter().getGroup(i)))
				return i;
		throw new AssertionError(name);
	}

	private static String row(ListView list, int position, int id) {
		// Reads a visible row only, offset the same way as in contextMenu.
		return ((TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id)).getText().toString();
	}

	private String titles(SongListFragment songs) {
		host.run(50);
		List<String> titles = new ArrayList<>();
		// Reads the adapter rather than the views, so rows off screen are included.
		for (int i = 0; i < songs.getListAdapter().getCount(); i++)
			titles.add(((SongListRow) songs.getListAdapter().getItem(i)).title);
		return titles.toString();
	}

	/** The rows of the file browser, sorted by name; a library song shows its artist and album. */
	private String entries(ListView list) {
		host.run(50);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// Builds a fresh view for each position, so rows that are not on screen are read too.
			View view = list.getAdapter().getView(i, null, list);
			FileEntry entry = (FileEntry) list.getItemAtPosition(i);
			String desc = ((TextView) view.findViewById(R.id.item_desc)).getText().toString();
			// Only entries with a positive song id, that is library songs, get their description
			// appended.
			rows.add(entry.name + (entry.songId > 0 ? " " + desc : ""));
		}
		// Sorting makes the result independent of the adapter's order.
		rows.sort(null);
		return rows.toString();
	}

	/**
	 * Joins the text of every TextView below view, depth first, each followed by a newline; any
	 * other view that is not a group adds nothing.
	 */
	private static String texts(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText() + "\n";
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				text.append(texts(((ViewGroup) view).getChildAt(i)));
		return text.toString();
	}

	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		// Searches depth first and returns the first match in child order, or null when there is
		// none.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	private int songCount(int device) {
		// Every stored path starts with /, so the prefix counts all of the device's tracks; a null
		// array counts as zero.
		int[] ids = db.getTrackIdsByPathPrefix(device, "/");
		return ids == null ? 0 : ids.length;
	}
}
