/*
 * Drives the Devices tab's remote-server dialogs under Robolectric against loopback FTP, SFTP,
 * WebDAV and SMB servers and local Dropbox and Drive HTTP servers, all serving the same temporary
 * folder. It checks what gets stored, browsed and scanned. setUp writes two songs into that
 * folder, builds MainActivity and switches to the Devices tab. The helpers open the browse dialog
 * through the tab's options menu, open the add dialog, fill it and click its buttons. Every UI
 * step is followed by host.run or host.runUntil, so ServiceHost delivers the service intents the
 * app started and runs the main looper while worker threads finish. Scan results are read back
 * through titles(), straight from the database.
 */
package com.norritia.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.widget.SherlockSpinner;
import com.dropbox.client2.LocalDropboxServer;
import com.norritia.remote.DavServer;
import com.norritia.remote.PlayServicesHost;
import com.norritia.remote.TestServers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import driveserver.LocalDriveServer;

/** The Devices tab's servers: add, test, browse, select and scan a remote folder; errors; edit; availability; limit. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { PlayServicesHost.Available.class, PlayServicesHost.Tokens.class })
public class ServersTest {
	// A new root for each test; every test server serves it, so each test sees the same Album/
	// folder.
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	// Each test has its own host; tearDown destroys it, which also closes the database singleton
	// so the next test starts with a new one.
	private final ServiceHost host = new ServiceHost();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private DeviceListFragment devices;
	// Kept as a field so tearDown can stop it even when an assertion fails; tests that stop it
	// themselves set it to null so it is not stopped twice.
	private TestServers.Server ftp;
	private MusicInfoDatabase db;

	@Before
	public void setUp() throws Exception {
		// Two songs with the same artist and album in Album/; the checks below expect exactly
		// these two titles for each scanned copy of this folder.
		TestFiles.mp3(new File(tmp.getRoot(), "Album/one.mp3"), "First Song", "Remote Band", "Far Away", 1, "2010", 2);
		TestFiles.mp3(new File(tmp.getRoot(), "Album/two.mp3"), "Second Song", "Remote Band", "Far Away", 2, "2010", 2);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		db = MusicInfoDatabase.getInstance();
		// The tab is found by its label resource, not its position; if no tab has that label,
		// devices stays null and every test fails on it.
		for (int i = 0; i < activity.tabs.size(); i++)
			if (activity.tabs.get(i).labelRes == R.string.tab_devices) {
				activity.actionBar.setSelectedNavigationItem(i);
				// Selecting the tab only schedules its fragment; running the looper lets it be
				// created before its reference is read.
				host.run(100);
				devices = (DeviceListFragment) activity.tabs.get(i).fragment;
			}
	}

	@After
	public void tearDown() throws Exception {
		// Null when the test never started FTP or already stopped it.
		if (ftp != null)
			ftp.stop();
		host.destroy();
	}

	@Test
	public void addNetServersBrowseSelectAndScan() throws Exception {
		// SFTP and WebDAV are locals, so the finally block below stops them instead of tearDown.
		ftp = TestServers.ftp(tmp.getRoot());
		TestServers.Server sftp = TestServers.sftp(tmp.getRoot());
		DavServer dav = new DavServer(tmp.getRoot(), TestServers.USER, TestServers.PASSWORD);
		try {
			RemoteServerFragment servers = openServers(R.id.menu_add_net_path);
			// Each row holds the protocol as the spinner shows it, the host (WebDAV's includes its
			// /dav path), the port and the display name.
			String[][] added = { { "FTP", "127.0.0.1", "" + ftp.port, "My FTP" }, { "SFTP", "localhost", "" + sftp.port, "My SFTP" },
					{ "WebDAV", "127.0.0.1/dav", "" + dav.port(), "My DAV" } };
			for (String[] server : added) {
				AddServerDialog dialog = addDialog(servers);
				fill(dialog, server[0], server[1], Integer.parseInt(server[2]), TestServers.USER, TestServers.PASSWORD, server[3]);
				click(dialog, R.id.dlg_button_ok);
				// The add dialog closes only once the server is stored, so its disappearance marks
				// the end of each add.
				assertTrue(host.runUntil(() -> find("DlgAddRemoteServer") == null, 20000));
			}
			// Cancel closes the browse dialog, so the reopen below has to read the stored list
			// back.
			click(servers, R.id.browse_button_cancel);
			// the list comes back from the private file
			assertEquals("[My DAV, My FTP, My SFTP]", rows(openServers(R.id.menu_add_net_path)).toString());
			for (String name : new String[] { "My FTP", "My SFTP", "My DAV" }) {
				// Select closes the browse dialog, so each pass fetches the fragment that the
				// reopen at the end of the previous pass (or the one above) created.
				servers = (RemoteServerFragment) find("DlgBrowseRemote");
				openRow(servers, name);
				// A server's root lists a ../ row first, then the shared Album/ folder.
				assertEquals("[../, Album/]", rows(servers).toString());
				openRow(servers, "Album/");
				// files come in the server's order
				assertEquals("[../, one.mp3, two.mp3]", new TreeSet<>(rows(servers)).toString());
				click(servers, R.id.browse_button_select);
				// An even count also holds before the scan adds anything, so this mainly waits for
				// the dialog to close; the full count is awaited below.
				assertTrue(host.runUntil(() -> titles().size() % 2 == 0 && find("DlgBrowseRemote") == null, 30000));
				openServers(R.id.menu_add_net_path);
			}
			// Three servers times two songs each gives six tracks.
			assertTrue(host.runUntil(() -> titles().size() == 6, 30000));
			// Sorted by title, then device name; each entry is title@device name followed by file
			// path.
			assertEquals("[First Song@My DAV/Album/one.mp3, First Song@My FTP/Album/one.mp3, First Song@My SFTP/Album/one.mp3, "
					+ "Second Song@My DAV/Album/two.mp3, Second Song@My FTP/Album/two.mp3, Second Song@My SFTP/Album/two.mp3]",
					titles().toString());
		} finally {
			sftp.stop();
			dav.stop();
		}
	}

	@Test
	public void editAndRemoveStoredServer() throws Exception {
		ftp = TestServers.ftp(tmp.getRoot());
		// Writes the stored server list directly: one writeUTF string per server, in
		// ServerInfo.toString form, in the file the add dialog saves to (mode 0 is private).
		try (DataOutputStream out = new DataOutputStream(activity.openFileOutput("lan_server_info.txt", 0))) {
			out.writeUTF(ftpInfo("My FTP").toString());
		}
		RemoteServerFragment servers = openServers(R.id.menu_add_net_path);
		// Edit on a row opens the add dialog already filled with that server.
		contextItem(servers, R.id.menu_edit_device, "My FTP");
		AddServerDialog dialog = (AddServerDialog) find("DlgAddRemoteServer");
		text(dialog, R.id.lan_add_server_edit_name, "Home FTP");
		click(dialog, R.id.dlg_button_ok);
		assertTrue(host.runUntil(() -> find("DlgAddRemoteServer") == null, 20000));
		assertEquals("[Home FTP]", rows(servers).toString());
		// a change of letter case alone is a change too
		rename(servers, "Home FTP", "HOME FTP");
		assertEquals("[HOME FTP]", rows(servers).toString());
		// Removing the server and reopening the dialog shows that the stored file is now empty.
		contextItem(servers, R.id.menu_remove, "HOME FTP");
		click(servers, R.id.browse_button_cancel);
		assertEquals("[]", rows(openServers(R.id.menu_add_net_path)).toString());
	}

	@Test
	public void serverAddedAfterARemovalIsTheOneEdited() throws Exception {
		ftp = TestServers.ftp(tmp.getRoot());
		try (DataOutputStream out = new DataOutputStream(activity.openFileOutput("lan_server_info.txt", 0))) {
			for (String name : new String[] { "Alpha", "Beta", "Gamma" }) {
				ServerInfo info = ftpInfo(name);
				// The reserved .invalid domain never resolves, so these three entries are stored
				// but never reached.
				info.server = name + ".invalid";
				out.writeUTF(info.toString());
			}
		}
		RemoteServerFragment servers = openServers(R.id.menu_add_net_path);
		contextItem(servers, R.id.menu_remove, "Alpha");
		AddServerDialog dialog = addDialog(servers);
		fill(dialog, "FTP", "127.0.0.1", ftp.port, TestServers.USER, TestServers.PASSWORD, "Zeta");
		click(dialog, R.id.dlg_button_ok);
		assertTrue(host.runUntil(() -> find("DlgAddRemoteServer") == null, 20000));
		rename(servers, "Zeta", "Omega");
		// Only Zeta changed name; if the edit had hit another entry, Beta or Gamma would be
		// missing.
		assertEquals("[Beta, Gamma, Omega]", rows(servers).toString());
	}

	@Test
	public void browsingAfterRotationAndAFailedListing() throws Exception {
		// An empty Live folder gives Album/ a folder row to long-press after the rotation.
		new File(tmp.getRoot(), "Album/Live").mkdirs();
		ftp = TestServers.ftp(tmp.getRoot());
		try (DataOutputStream out = new DataOutputStream(activity.openFileOutput("lan_server_info.txt", 0))) {
			out.writeUTF(ftpInfo("My FTP").toString());
		}
		RemoteServerFragment servers = openServers(R.id.menu_add_net_path);
		// On the server list itself, a long-press does bring up the edit/remove menu.
		assertTrue(longPress(servers, "My FTP"));
		openRow(servers, "My FTP");
		openRow(servers, "Album/");
		// turned while in a folder: its rows offer no edit/remove of a server
		activity = controller.recreate().get();
		TextView path = (TextView) servers.getDialog().findViewById(R.id.browse_textView);
		// After recreation the listing is loaded again, so the test waits for the path label to
		// show the folder.
		assertTrue(host.runUntil(() -> path.getText().toString().equals("My FTP/Album/"), 20000));
		assertFalse(longPress(servers, "Live/"));

		// Up from Album/ leads back to the server's root.
		click(servers, R.id.browse_button_up);
		assertTrue(host.runUntil(() -> path.getText().toString().equals("My FTP/"), 20000));

		// a folder whose listing fails leaves the path at the share root shown, so up leads to the servers
		ftp.stop();
		ftp = null;
		ListView list = (ListView) servers.getDialog().findViewById(R.id.browse_listView);
		// Position 1 is the row after ../ at the root, Album/; with FTP stopped its listing fails
		// and a toast is shown.
		list.performItemClick(null, 1, 1);
		assertTrue(host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 20000));
		click(servers, R.id.browse_button_up);
		// One more up shows the stored servers again.
		assertEquals("[My FTP]", rows(servers).toString());
	}

	@Test
	public void lanServerWithDomain() throws Exception {
		TestServers.Server smb = TestServers.smb(tmp.getRoot());
		try {
			RemoteServerFragment servers = openServers(R.id.menu_add_lan_path);
			AddServerDialog dialog = addDialog(servers);
			fill(dialog, null, "127.0.0.1", smb.port, TestServers.USER, TestServers.PASSWORD, "My LAN");
			// The LAN dialog has a domain field that fill does not set.
			text(dialog, R.id.lan_add_server_edit_domain, "WORKGROUP");
			click(dialog, R.id.dlg_button_ok);
			assertTrue(host.runUntil(() -> find("DlgAddRemoteServer") == null, 20000));
			openRow(servers, "My LAN");
			// The root of a LAN server lists its share, which holds the song folders.
			assertEquals("[../, " + TestServers.SHARE + "/]", rows(servers).toString());
			// a LAN server's root holds shares, not folders
			click(servers, R.id.browse_button_select);
			// Select at that root is refused with a toast and nothing is scanned.
			assertEquals(activity.getString(R.string.error_msg_no_shared_folder_selected), ShadowToast.getTextOfLatestToast());
			openRow(servers, TestServers.SHARE + "/");
			openRow(servers, "Album/");
			click(servers, R.id.browse_button_select);
			assertTrue(host.runUntil(() -> titles().size() == 2, 30000));
			// The stored paths begin with the share's name, ahead of the folder.
			assertEquals("[First Song@My LAN/music/Album/one.mp3, Second Song@My LAN/music/Album/two.mp3]", titles().toString());
		} finally {
			smb.stop();
		}
	}

	@Test
	public void wrongPasswordShowsErrorAndStoresNothing() throws Exception {
		ftp = TestServers.ftp(tmp.getRoot());
		AddServerDialog dialog = addDialog(openServers(R.id.menu_add_net_path));
		// Same server and user as a working add, with only the password wrong.
		fill(dialog, "FTP", "127.0.0.1", ftp.port, TestServers.USER, "wrong", "My FTP");
		click(dialog, R.id.dlg_button_ok);
		assertTrue(host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 20000));
		// The toast names the host that refused the login.
		assertEquals("Error: Unable to log into 127.0.0.1", ShadowToast.getTextOfLatestToast());
		// The dialog stays open so the user can correct the entry.
		assertNotNull(find("DlgAddRemoteServer"));
		// A failed login writes nothing, not even an empty server file.
		assertFalse(activity.getFileStreamPath("lan_server_info.txt").exists());
	}

	@Test
	public void editDeviceAndMarkGoneServerUnavailable() throws Exception {
		ftp = TestServers.ftp(tmp.getRoot());
		// what the servers' dialog's Select hands to the Devices tab
		int pathId = devices.addRemotePath(ftpInfo("My FTP"), "/Album/");
		assertTrue(host.runUntil(() -> titles().size() == 2, 30000));
		int devId = db.getPath(pathId).deviceId;
		// The device row is addressed by its packed group position, as a long-press on it would
		// give.
		devices.handleContextAction(R.id.menu_edit_device, devId, ExpandableListView.getPackedPositionForGroup(group(devId)));
		AddServerDialog dialog = (AddServerDialog) find("DlgAddRemoteServer");
		text(dialog, R.id.lan_add_server_edit_name, "Renamed");
		click(dialog, R.id.dlg_button_ok);
		assertTrue(host.runUntil(() -> find("DlgAddRemoteServer") == null, 20000));
		assertEquals("Renamed", db.getDevice(devId).name);

		ftp.stop();
		ftp = null;
		// back in front, the app checks its remote folders and marks the device in the Devices tab
		controller.pause().resume();
		ExpandableListView list = devices.getExpandableListView();
		// Waits until the device's group row shows its status view, which the app reveals once the
		// device is found gone.
		assertTrue(host.runUntil(() -> list.getExpandableListAdapter().getGroupView(group(devId), false, null, list)
				.findViewById(R.id.item_status).getVisibility() == View.VISIBLE, 20000));
		// Both the device and its folder are stored as unavailable.
		assertFalse(db.getDevice(devId).available);
		assertFalse(db.getPath(pathId).available);
	}

	@Test
	public void folderOfOneOfTwoUsersOnAServerGoesToThatUsersDevice() throws Exception {
		ftp = TestServers.ftp(tmp.getRoot());
		// Another device on the same host under a different user, so matching a folder to a device
		// has to look at the user name as well.
		long ann = db.getWritableDatabase().compileStatement(
				"INSERT INTO Devices (Name, Type, Server, userName) VALUES ('Ann', 2, '127.0.0.1', 'ann')").executeInsert();
		int devId = db.getPath(devices.addRemotePath(ftpInfo("My FTP"), "/Album/")).deviceId;
		assertTrue(host.runUntil(() -> titles().size() == 2, 30000));
		// the same user's server under a new name, with another folder
		int pathId = devices.addRemotePath(ftpInfo("Home FTP"), "/");
		// The second folder joins the first one's device even though the server was entered under
		// a new name.
		assertEquals(devId, db.getPath(pathId).deviceId);
		// lastUpdated above 0 marks the end of the second folder's scan.
		assertTrue(host.runUntil(() -> db.getPath(pathId).lastUpdated > 0, 30000));
		// The device now carries the new name, and the root scan finds the same two songs without
		// adding copies.
		assertEquals("[First Song@Home FTP/Album/one.mp3, Second Song@Home FTP/Album/two.mp3]", titles().toString());
		// Ann's device is left untouched.
		assertEquals("Ann", db.getDevice(ann).name);
	}

	// Linear search for the group whose id is the device id; it assumes the device has a row in
	// the list.
	private int group(int devId) {
		ExpandableListAdapter adapter = devices.getExpandableListView().getExpandableListAdapter();
		int group = 0;
		while (adapter.getGroupId(group) != devId)
			group++;
		return group;
	}

	@Test
	public void freeVersionStopsAtRemoteSongLimit() throws Exception {
		ftp = TestServers.ftp(tmp.getRoot());
		// 999 songs of another server already in the library: the free version takes one more from network servers
		SQLiteDatabase sql = db.getWritableDatabase();
		sql.beginTransaction();
		// Port 1 keeps this device apart from the FTP server's, which has the same host.
		long oldId = sql.compileStatement("INSERT INTO Devices (Name, Type, Server, port) VALUES ('Old', 2, '127.0.0.1', 1)").executeInsert();
		SQLiteStatement insert = sql.compileStatement("INSERT INTO Tracks (title, artist, album, genre, albumArtist, year,"
				+ " devId, filePath, fileSize, lastModified, timeAdded) VALUES ('t', 'a', 'b', 'g', 'a', '', ?, ?, 1, 0, 0)");
		for (int i = 0; i < 999; i++) {
			insert.bindLong(1, oldId);
			insert.bindString(2, "/old/" + i + ".mp3");
			insert.executeInsert();
		}
		sql.setTransactionSuccessful();
		sql.endTransaction();
		int pathId = devices.addRemotePath(ftpInfo("My FTP"), "/Album/");
		assertTrue(host.runUntil(() -> db.getPath(pathId).syncState == 1 && db.getPath(pathId).lastUpdated > 0, 30000));
		// 999 existing tracks plus one of the folder's two songs gives 1000.
		assertEquals(1000, titles().size());
		assertEquals(activity.getString(R.string.error_trial_song_limit), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dropboxSignInFromCloudMenu() throws Exception {
		// Port 0 takes a free port; the system property points the app's Dropbox client at this
		// server.
		HttpServer server = LocalDropboxServer.start(tmp.getRoot(), 0);
		System.setProperty("dropbox.api.url", "http://127.0.0.1:" + server.getAddress().getPort());
		try {
			RemoteServerFragment servers = openServers(R.id.menu_add_cloud_path);
			AddServerDialog dialog = addDialog(servers);
			// With a null server, fill only picks the protocol; cloud servers have no address or
			// login fields to fill.
			fill(dialog, "Dropbox", null, 0, null, null, null);
			click(dialog, R.id.dlg_button_ok);
			// back from the sign-in
			controller.pause().resume();
			assertTrue(host.runUntil(() -> find("DlgAddRemoteServer") == null, 20000));
			scanFirstFolder(servers, "Dropbox");
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void googleDriveAccountFromCloudMenu() throws Exception {
		HttpServer server = LocalDriveServer.start(tmp.getRoot(), 0);
		// Points the app's Drive client at the local server.
		System.setProperty("drive.root.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		// the device's Google account (the host's part); the port keeps the sources of each run apart
		String user = "ann" + server.getAddress().getPort() + "@example.com";
		// Adds the account to Robolectric's AccountManager so the picker has an account to name.
		shadowOf(AccountManager.get(activity)).addAccount(new Account(user, "com.google"));
		try {
			RemoteServerFragment servers = openServers(R.id.menu_add_cloud_path);
			AddServerDialog dialog = addDialog(servers);
			fill(dialog, "Google Drive", null, 0, null, null, null);
			click(dialog, R.id.dlg_button_ok);
			// the account picker answers
			Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
			// Answers the picker with RESULT_OK and the chosen account's name.
			shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, user));
			controller.pause().resume();
			assertTrue(host.runUntil(() -> find("DlgAddRemoteServer") == null, 20000));
			scanFirstFolder(servers, "Google Drive");
		} finally {
			server.stop(0);
		}
	}

	/** Opens the stored server, then its folder Album/, selects it and waits for its songs. */
	private void scanFirstFolder(RemoteServerFragment servers, String name) {
		// The cloud service is the only stored server.
		assertEquals("[" + name + "]", rows(servers).toString());
		openRow(servers, name);
		openRow(servers, "Album/");
		click(servers, R.id.browse_button_select);
		assertTrue(host.runUntil(() -> titles().size() == 2, 30000));
		assertEquals("[First Song@" + name + "/Album/one.mp3, Second Song@" + name + "/Album/two.mp3]", titles().toString());
	}

	/** The FTP server as the dialog fills it in. */
	private ServerInfo ftpInfo(String name) {
		// Type 2 is the same value the tests put in the Devices rows they insert directly.
		ServerInfo info = new ServerInfo();
		info.type = 2;
		info.server = "127.0.0.1";
		info.port = ftp.port;
		info.userName = TestServers.USER;
		info.password = TestServers.PASSWORD;
		info.name = name;
		return info;
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		// Only devices whose Type is above 0 are included; entries look like "First Song@My
		// FTP/Album/one.mp3", ordered by title, then device name.
		try (Cursor c = db.getReadableDatabase().rawQuery(
				"SELECT t.title, d.Name, t.filePath FROM Tracks t JOIN Devices d ON t.devId = d._id WHERE d.Type > 0 ORDER BY t.title, d.Name", null)) {
			while (c.moveToNext())
				titles.add(c.getString(0) + "@" + c.getString(1) + c.getString(2));
		}
		return titles;
	}

	private Fragment find(String tag) {
		FragmentManager fm = activity.getSupportFragmentManager();
		// Fragments shown by a just-committed transaction can only be found after pending
		// transactions run.
		fm.executePendingTransactions();
		return fm.findFragmentByTag(tag);
	}

	private RemoteServerFragment openServers(int menuId) {
		// Feeds the tab a menu item carrying only the given id, as if the user had picked it from
		// the options menu.
		devices.onOptionsItemSelected(new ActionMenuItem(activity, 0, menuId, 0, 0, ""));
		host.run(50);
		return (RemoteServerFragment) find("DlgBrowseRemote");
	}

	private AddServerDialog addDialog(RemoteServerFragment servers) {
		click(servers, R.id.browse_button_add);
		host.run(50);
		return (AddServerDialog) find("DlgAddRemoteServer");
	}

	/** A context menu item on a row of the servers' list. */
	private void contextItem(RemoteServerFragment servers, int id, String row) {
		// indexOf gives -1 for a row that is not shown.
		int position = rows(servers).indexOf(row);
		// The fragment reads the row from getMenuInfo, so the item is given an
		// AdapterContextMenuInfo holding that row's position.
		servers.onMenuItemClick(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		});
		host.run(50);
	}

	/** Renames the stored server through its row's context menu. */
	private void rename(RemoteServerFragment servers, String row, String name) {
		contextItem(servers, R.id.menu_edit_device, row);
		AddServerDialog dialog = (AddServerDialog) find("DlgAddRemoteServer");
		text(dialog, R.id.lan_add_server_edit_name, name);
		click(dialog, R.id.dlg_button_ok);
		assertTrue(host.runUntil(() -> find("DlgAddRemoteServer") == null, 20000));
	}

	/** Long-presses the row; true if a context menu was shown for it. */
	private boolean longPress(RemoteServerFragment servers, String row) {
		ListView list = (ListView) servers.getDialog().findViewById(R.id.browse_listView);
		// ListView children cover only the visible rows, so the row index is shifted by the first
		// visible position.
		return list.getChildAt(rows(servers).indexOf(row) - list.getFirstVisiblePosition()).performLongClick();
	}

	private void fill(AddServerDialog dialog, String protocol, String server, int port, String user, String password, String name) {
		SherlockSpinner spinner = (SherlockSpinner) dialog.getDialog().findViewById(R.id.lan_add_server_spinner_protocol);
		// Selects the spinner entry whose text equals the protocol name.
		for (int i = 0; i < spinner.getCount(); i++)
			if (protocol.equals(spinner.getItemAtPosition(i)))
				spinner.setSelection(i);
		// Cloud servers pass a null server and skip every text field.
		if (server != null) {
			text(dialog, R.id.lan_add_server_edit_server, server);
			text(dialog, R.id.lan_add_server_edit_port, String.valueOf(port));
			text(dialog, R.id.lan_add_server_edit_user, user);
			text(dialog, R.id.lan_add_server_edit_passwd, password);
			text(dialog, R.id.lan_add_server_edit_name, name);
		}
	}

	private static void text(android.support.v4.app.DialogFragment dialog, int id, String text) {
		((EditText) dialog.getDialog().findViewById(id)).setText(text);
	}

	private void click(android.support.v4.app.DialogFragment dialog, int id) {
		dialog.getDialog().findViewById(id).performClick();
		// Gives the click's effects 50 ms of looper and service time.
		host.run(50);
	}

	private static List<String> rows(RemoteServerFragment servers) {
		ListView list = (ListView) servers.getDialog().findViewById(R.id.browse_listView);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			rows.add((String) list.getItemAtPosition(i));
		return rows;
	}

	/** Taps the row and waits for the listing it opens. */
	private void openRow(RemoteServerFragment servers, String row) {
		ListView list = (ListView) servers.getDialog().findViewById(R.id.browse_listView);
		TextView path = (TextView) servers.getDialog().findViewById(R.id.browse_textView);
		// A row counts as opened once the path label changes; a row that leaves the label as it is
		// fails after 20 s.
		String before = path.getText().toString();
		int position = rows(servers).indexOf(row);
		list.performItemClick(null, position, position);
		assertTrue(host.runUntil(() -> !path.getText().toString().equals(before), 20000));
	}
}
