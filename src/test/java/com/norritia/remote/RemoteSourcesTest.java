/*
 * Builds a small music tree in a temporary folder, then reaches it through each source that
 * RemoteProvider.createProvider returns for a protocol number, checking listings, sizes, times and
 * seeking reads against the DATA array the files were written from. The SMB, FTP/FTPS and SFTP
 * servers come from TestServers on loopback; a test that starts one keeps it in server, so the
 * @After step stops it even when an assertion fails. The protocol-number mapping, the URL and path
 * helpers, and the retry in RemoteInputStream.read (driven through Flaky) are tested without a
 * server.
 */
package com.norritia.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/** Each source as the app reaches it through RemoteProvider.createProvider, against real servers on loopback. */
@RunWith(RobolectricTestRunner.class)
public class RemoteSourcesTest {
	/**
	 * Content of a.mp3 and Sub/c.mp3; b.ogg gets its first 1234 bytes. At 150000 bytes, the seeks
	 * in check can land far apart and reach the very end.
	 */
	private static final byte[] DATA = new byte[150000];
	/**
	 * A whole number of seconds in milliseconds, so a source that keeps only seconds can still
	 * report exactly this value.
	 */
	private static final long TIME = 1500000000000L;

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private File root;
	/**
	 * Null in tests that start no server.
	 */
	private TestServers.Server server;

	static {
		// Without the i/251 term DATA[i] would equal DATA[i + 256], so a read off by 256 bytes
		// would still pass; the term shifts the pattern every 251 bytes and breaks that repeat.
		for (int i = 0; i < DATA.length; i++)
			DATA[i] = (byte) (i * 31 + i / 251);
	}

	@Before
	public void folder() throws IOException {
		// A fresh folder for each test: root/Music/a.mp3, b.ogg and Sub/c.mp3.
		root = tmp.newFolder("root");
		File music = new File(root, "Music");
		// Creates Music and Sub first, since Files.write does not create parent folders.
		new File(music, "Sub").mkdirs();
		Files.write(new File(music, "a.mp3").toPath(), DATA);
		Files.write(new File(music, "b.ogg").toPath(), Arrays.copyOf(DATA, 1234));
		Files.write(new File(music, "Sub/c.mp3").toPath(), DATA);
		// Set after the write, which would otherwise overwrite the time.
		new File(music, "a.mp3").setLastModified(TIME);
	}

	@After
	public void stop() {
		if (server != null)
			server.stop();
	}

	/** Lists /Music/ (two files and a subfolder with sizes and time), reads a.mp3 from an offset and after seeks to its end. */
	private void check(RemoteProvider p, String music) throws IOException {
		check(p, music, true);
	}

	/**
	 * exactTime false is for the FTP server that answers FEAT only after login.
	 */
	private void check(RemoteProvider p, String music, boolean exactTime) throws IOException {
		// The source's error message becomes the assertion message, so a failed connection shows
		// its cause.
		assertTrue(p.getErrorMessage(), p.isAvailable());
		// A TreeMap sorts by name, so the key check does not depend on the order the source lists
		// in.
		Map<String, RemoteEntry> list = new TreeMap<>();
		for (RemoteEntry e : p.getEntry(music).listEntries())
			list.put(e.getName(), e);
		// Folder names end in "/", as getFileName keeps the trailing slash.
		assertEquals("[Sub/, a.mp3, b.ogg]", list.keySet().toString());
		assertTrue(list.get("Sub/").isDirectory() && list.get("Sub/").isNavigable());
		RemoteEntry a = list.get("a.mp3");
		assertFalse(a.isDirectory());
		assertEquals(1234, list.get("b.ogg").getSize());
		assertEquals(DATA.length, a.getSize());
		if (exactTime)
			assertEquals(TIME, a.getLastModified());
		// Looks the file up again by its own path, without listing, and checks that it gives the
		// same size.
		RemoteEntry byPath = p.getEntry(a.getPath());
		assertEquals(DATA.length, byPath.getSize());
		// Read path: 70001 to 75001, then 140000 to 150000 (the end), back to 123 to 3123, then
		// the last 10 bytes, checking each seek forward, backward and at the end.
		RemoteInputStream s = byPath.openStreamAt(70001);
		assertTrue(s.getErrorMessage(), s.isOpen());
		read(s, 70001, 5000);
		s.seek(140000);
		read(s, 140000, 10000);
		s.seek(123);
		read(s, 123, 3000);
		s.seek(DATA.length - 10);
		read(s, DATA.length - 10, 10);
		// At the end of the file a read gives -1.
		assertEquals(-1, s.read(new byte[10], 0, 10));
		s.close();
		p.disconnect();
	}

	private static void read(RemoteInputStream s, int from, int n) throws IOException {
		byte[] b = new byte[n];
		int got = 0;
		// Stops on 0 or -1 as well, so a stalled stream cannot loop forever; the missing bytes
		// stay zero and fail the comparison.
		for (int r; got < n && (r = s.read(b, got, n - got)) > 0; )
			got += r;
		assertArrayEquals(Arrays.copyOfRange(DATA, from, from + n), b);
		assertEquals(from + n, s.getPosition());
	}

	@Test
	public void local() throws IOException {
		// Protocol 0 takes the folder path in place of a host.
		RemoteProvider p = RemoteProvider.createProvider(0, root.getPath(), 0, null, null, null);
		check(p, "/Music/");
		// A missing folder gives an entry that is not navigable, with an empty array rather than
		// null.
		RemoteEntry missing = p.getEntry("/Nothing/");
		assertFalse(missing.isNavigable());
		assertEquals(0, missing.listEntries().length);
	}

	@Test
	public void smb() throws Exception {
		server = TestServers.smb(root);
		check(RemoteProvider.createProvider(1, TestServers.HOST, server.port, TestServers.USER, TestServers.PASSWORD, null),
				"/" + TestServers.SHARE + "/Music/");
		// With a wrong password, createProvider still returns a source; listing gives nothing and
		// the stream carries the server's logon error.
		RemoteProvider bad = RemoteProvider.createProvider(1, TestServers.HOST, server.port, TestServers.USER, "wrong", null);
		RemoteEntry music = bad.getEntry("/" + TestServers.SHARE + "/Music/");
		assertEquals(0, music.listEntries().length);
		assertFalse(music.isNavigable());
		RemoteInputStream s = bad.getEntry("/" + TestServers.SHARE + "/Music/a.mp3").openStream();
		assertFalse(s.isOpen());
		assertTrue(s.getErrorMessage(), s.getErrorMessage().startsWith("Logon failure"));
	}

	@Test
	public void ftpAndFtps() throws Exception {
		server = TestServers.ftp(root);
		// Protocol 4 connects on the implicit FTPS port, 2 and 3 on the plain one.
		for (int protocol = 2; protocol <= 4; protocol++) {
			int port = protocol == 4 ? server.implicitPort : server.port;
			check(RemoteProvider.createProvider(protocol, TestServers.HOST, port, TestServers.USER, TestServers.PASSWORD, null), "/Music");
			RemoteProvider bad = RemoteProvider.createProvider(protocol, TestServers.HOST, port, TestServers.USER, "wrong", null);
			assertFalse(bad.isAvailable());
			assertEquals("Unable to log into 127.0.0.1", bad.getErrorMessage());
		}
		// a server that answers FEAT only after login: LIST, then SIZE in the parent folder for one file
		server.stop();
		// The FEAT-after-login variant, where the times the client gets are not compared exactly.
		server = TestServers.ftp(root, false);
		check(RemoteProvider.createProvider(2, TestServers.HOST, server.port, TestServers.USER, TestServers.PASSWORD, null), "/Music", false);
		// no credentials log in as anonymous
		RemoteProvider anonymous = RemoteProvider.createProvider(2, TestServers.HOST, server.port, "", null, null);
		// Three entries: Sub/, a.mp3 and b.ogg; TestServers gives anonymous the same home folder.
		assertEquals(3, anonymous.getEntry("/Music/").listEntries().length);
		anonymous.disconnect();
		// Nothing listens on port 1, so the connection is refused.
		RemoteProvider gone = RemoteProvider.createProvider(2, TestServers.HOST, 1, TestServers.USER, TestServers.PASSWORD, null);
		assertTrue(gone.getErrorMessage(), gone.getErrorMessage().startsWith("Error connecting to 127.0.0.1: Connection refused"));
	}

	@Test
	public void sftp() throws Exception {
		server = TestServers.sftp(root);
		check(RemoteProvider.createProvider(5, TestServers.HOST, server.port, TestServers.USER, TestServers.PASSWORD, null), "/Music");
		RemoteProvider bad = RemoteProvider.createProvider(5, TestServers.HOST, server.port, TestServers.USER, "wrong", null);
		assertFalse(bad.isAvailable());
		assertEquals("Auth fail", bad.getErrorMessage());
		RemoteProvider good = RemoteProvider.createProvider(5, TestServers.HOST, server.port, TestServers.USER, TestServers.PASSWORD, null);
		// The error for the missing file is read from the provider, not from the stream.
		assertFalse(good.getEntry("/Music/none.mp3").openStream().isOpen());
		assertTrue(good.getErrorMessage(), good.getErrorMessage().startsWith("No such file"));
		good.disconnect();
	}

	/** The server is down when the sources are made: looking up works, and reading and listing connect once it is up. */
	@Test
	public void sftpConnectsOnUseAfterAFailedStart() throws Exception {
		// The port is free but has no listener yet, so both sources fail to connect when made.
		int port = TestServers.freePort();
		RemoteProvider reader = RemoteProvider.createProvider(5, TestServers.HOST, port, TestServers.USER, TestServers.PASSWORD, null);
		RemoteProvider lister = RemoteProvider.createProvider(5, TestServers.HOST, port, TestServers.USER, TestServers.PASSWORD, null);
		RemoteEntry a = reader.getEntry("/Music/a.mp3");
		// getEntry still returns an entry without a connection.
		assertFalse(reader.isAvailable() || a.isNavigable());
		// Started on the same port the sources were given.
		server = TestServers.sftp(root, port);
		RemoteInputStream s = a.openStream();
		assertTrue(s.getErrorMessage(), s.isOpen());
		s.close();
		// lister has never connected before; listing connects it.
		assertEquals(3, lister.getEntry("/Music/").listEntries().length);
		reader.disconnect();
		lister.disconnect();
	}

	@Test
	public void createProviderPicksTheSourceByProtocolNumber() {
		int refused = 1;   // nothing listens on port 1: the network sources fail at once
		String[] kinds = new String[10];
		for (int protocol = 0; protocol <= 9; protocol++) {
			RemoteProvider p = RemoteProvider.createProvider(protocol, "127.0.0.1", refused, "user", "pass", null);
			// Joins the class name with getProtocol, so the array records both which class was
			// made and the number it kept.
			kinds[protocol] = p.getClass().getSimpleName() + p.getProtocol();
		}
		assertEquals("[LocalSource0, SmbSource1, FtpProvider2, FtpProvider3, FtpProvider4, SftpSource5, HttpProvider6,"
				+ " HttpProvider7, DropboxProvider8, DriveSource9]", Arrays.toString(kinds));
		// Numbers outside 0 to 9 give null.
		assertNull(RemoteProvider.createProvider(-1, "127.0.0.1", 0, null, null, null));
		assertNull(RemoteProvider.createProvider(10, "127.0.0.1", 0, null, null, null));
	}

	@Test
	public void urlsAndNames() {
		// Protocol 1 drops the path; 4 moves "/pub" from the host into the path; 5 with port 0
		// leaves the port out; 0 ignores the port; 8 and 9 ignore the host; 10 returns the host
		// unchanged.
		assertEquals("\\\\srv:4445", RemoteProvider.buildUrl(1, "srv", 4445, "/x"));
		assertEquals("ftps://srv:990/pub", RemoteProvider.buildUrl(4, "srv/pub", 990, ""));
		assertEquals("sftp://srv", RemoteProvider.buildUrl(5, "srv", 0, ""));
		assertEquals("/sdcard/Music/", RemoteProvider.buildUrl(0, "/sdcard", 21, "/Music/"));
		assertEquals("https://www.dropbox.com", RemoteProvider.buildUrl(8, "srv", 0, ""));
		assertEquals("https://drive.google.com/", RemoteProvider.buildUrl(9, "srv", 0, ""));
		assertEquals("srv", RemoteProvider.buildUrl(10, "srv", 21, ""));
		// getFileName keeps a folder's trailing slash; getParentPath drops the last part and any
		// trailing slash, so "/a" gives "".
		assertEquals("b/", RemoteProvider.getFileName("/a/b/"));
		assertEquals("c.mp3", RemoteProvider.getFileName("/a/b/c.mp3"));
		assertEquals("", RemoteProvider.getFileName("/"));
		assertEquals("/a", RemoteProvider.getParentPath("/a/b/"));
		assertEquals("/a/b", RemoteProvider.getParentPath("/a/b/c.mp3"));
		assertEquals("", RemoteProvider.getParentPath("/a"));
	}

	/** Gives DATA 1000 bytes a call; after the first call of each opening it breaks while breaks lasts. */
	private static final class Flaky extends RemoteInputStream {
		/**
		 * Shared by every opening and counted down once per failure.
		 */
		int breaks;

		Flaky(int breaks) {
			this.breaks = breaks;
			// size, position and stream are fields of RemoteInputStream, set directly.
			size = DATA.length;
		}

		@Override
		public void seek(long to) {
			position = to;
			// Each seek makes a new stream at the offset with calls back at zero, so the first
			// read after a reopen succeeds.
			stream = new FilterInputStream(new ByteArrayInputStream(DATA, (int) to, DATA.length - (int) to)) {
				int calls;

				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					// Short-circuit: breaks is only counted down on a call after the first.
					if (calls++ > 0 && breaks-- > 0)
						throw new IOException("broken");
					// At most 1000 bytes a call, so a 4000-byte read needs several calls and meets
					// a break.
					return super.read(b, off, Math.min(len, 1000));
				}
			};
		}
	}

	/** A read is tried three times from where it started; the third failure is thrown. */
	@Test
	public void readRetriesFromWhereItStartedThreeTimes() throws IOException {
		// The read helper checks bytes 500 to 4500 and a final position of 4500, so a retry that
		// restarted at the wrong offset would fail the comparison.
		Flaky s = new Flaky(2);
		s.seek(500);
		read(s, 500, 4000);
		Flaky broken = new Flaky(3);
		broken.seek(500);
		// The message shows that the stream's own IOException reaches the caller.
		assertEquals("broken", assertThrows(IOException.class, () -> broken.read(new byte[4000], 0, 4000)).getMessage());
	}
}
