/*
 * Tests three remote sources, WebDAV, Dropbox and Google Drive, each against a loopback server
 * that serves one temporary folder. setUp writes Music with two songs and an empty Sub folder.
 * checkSource lists that folder and reads the larger song from an offset, and each test then makes
 * one failing request and checks the error message. The Dropbox and Drive sources find their
 * servers through system properties. The Drive test adds device accounts through the
 * AccountManager shadow, while the Tokens shadow gives out tokens or refuses them.
 */
package com.norritia.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.dropbox.client2.LocalDropboxServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import driveserver.LocalDriveServer;

/** The WebDAV, Dropbox and Google Drive sources against servers on loopback: list a folder, read from an offset, fail. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesHost.Tokens.class)
public class CloudSourcesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File root;
	private byte[] song;

	@Before
	public void setUp() throws Exception {
		root = tmp.getRoot();
		song = new byte[70000];
		// i / 251 shifts the pattern every 251 bytes, so it does not repeat every 256 bytes. A
		// read from a wrong offset would then compare unequal.
		for (int i = 0; i < song.length; i++)
			song[i] = (byte) (i * 31 + i / 251);
		// one.mp3 holds the first 1000 bytes, and two.mp3 holds all 70000.
		write(new File(root, "Music/one.mp3"), Arrays.copyOf(song, 1000));
		write(new File(root, "Music/two.mp3"), song);
		new File(root, "Music/Sub").mkdirs();
	}

	@Test
	public void webDav() throws Exception {
		DavServer dav = new DavServer(root, "ann", "secret");
		try {
			checkSource(RemoteProvider.createProvider(6, "127.0.0.1/dav", dav.port(), "ann", "secret", null));
			// The same server with the wrong password: the folder lists as null, and the error
			// message carries the 401 status.
			RemoteProvider refused = RemoteProvider.createProvider(6, "127.0.0.1/dav", dav.port(), "ann", "wrong", null);
			assertNull(refused.getEntry("/Music/").listEntries());
			assertTrue(refused.getErrorMessage(), refused.getErrorMessage().contains("401"));
		} finally {
			dav.stop();
		}
	}

	@Test
	public void dropbox() throws Exception {
		HttpServer server = LocalDropboxServer.start(root, 0);
		System.setProperty("dropbox.api.url", "http://127.0.0.1:" + server.getAddress().getPort());
		try {
			checkSource(RemoteProvider.createProvider(8, "Dropbox", 0, "", "token", null));
			RemoteProvider missing = RemoteProvider.createProvider(8, "Dropbox", 0, "", "token", null);
			// A missing Dropbox folder lists as an empty array, not null, but the 404 still shows
			// in the error message.
			assertEquals(0, missing.getEntry("/Gone/").listEntries().length);
			assertTrue(missing.getErrorMessage(), missing.getErrorMessage().contains("404"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void googleDrive() throws Exception {
		HttpServer server = LocalDriveServer.start(root, 0);
		System.setProperty("drive.root.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		// the device's Google account (the host's part); the port keeps the sources of each run apart
		String user = "ann" + server.getAddress().getPort() + "@example.com";
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(user, "com.google"));
		try {
			RemoteProvider drive = RemoteProvider.createProvider(9, "Google Drive", 0, user, "", null);
			checkSource(drive);
			RemoteEntry sub = drive.getEntry("/Music/Sub/");
			// Sub is deleted after its entry is made, so the next listing finds nothing. The Drive
			// source then gives null and a 404 message.
			new File(root, "Music/Sub").delete();
			assertNull(sub.listEntries());
			assertTrue(drive.getErrorMessage(), drive.getErrorMessage().contains("404"));
			// an account that must grant access again: its folders fail with the reason, not as empty folders
			String renew = "renew" + user;
			shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(renew, "com.google"));
			RemoteProvider again = RemoteProvider.createProvider(9, "Google Drive", 0, renew, "", null);
			assertNull(again.getEntry("/").listEntries());
			// The message is the one carried by the exception the Tokens shadow throws for names
			// starting with renew.
			assertEquals("NeedPermission", again.getErrorMessage());
		} finally {
			server.stop(0);
		}
	}

	/** Lists /Music/ (two songs and a folder) and reads the second song from an offset. */
	private void checkSource(RemoteProvider source) throws Exception {
		RemoteEntry[] entries = source.getEntry("/Music/").listEntries();
		Map<String, RemoteEntry> byName = new TreeMap<>();
		for (RemoteEntry entry : entries)
			byName.put(entry.getName(), entry);
		// The error message doubles as the assertion message, so a failed listing shows why. The
		// TreeMap sorts the names, and the folder's name ends with a slash.
		assertEquals(source.getErrorMessage(), "[Sub/, one.mp3, two.mp3]", byName.keySet().toString());
		RemoteEntry two = byName.get("two.mp3");
		assertEquals(song.length, two.getSize());
		// Reading 5000 bytes from 65000 ends exactly at the file's 70000 bytes. The assertion
		// expects a single read call to fill the whole buffer.
		RemoteInputStream in = two.openStreamAt(65000);
		byte[] bytes = new byte[5000];
		assertEquals(5000, in.read(bytes, 0, 5000));
		in.close();
		assertArrayEquals(Arrays.copyOfRange(song, 65000, 70000), bytes);
	}

	private static void write(File file, byte[] bytes) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
	}
}
