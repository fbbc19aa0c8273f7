/*
 * Builds a local folder of test files, adds it to MusicInfoDatabase as a local path, and waits
 * until the folder's syncState reaches 1, the value every scan wait here uses. The tests check the
 * tag fields stored for each file, album images copied into the pictures cache, joined and
 * reordered artist names, a rescan that keeps unchanged rows and drops deleted files, cancelling a
 * scan by clearing its unsynced mark, and task command 9. That command rescans folders that are
 * stale or left at syncState 2 and schedules an alarm about a day ahead.
 */
package com.norritia.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The library scan of a local folder, as MainService runs it for a folder added to the database. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScanTest {
	private final ServiceHost host = new ServiceHost();
	private final File dir = new File(MainApp.storageRoot, "sdcard0/LibraryScanTest");
	private MusicInfoDatabase db;
	private int pathId;
	private int devId;

	@Before
	public void setUp() throws Exception {
		TestFiles.mp3(new File(dir, "a/one.mp3"), "One", "Artist A", "Album X", 1, "2001", 3);
		TestFiles.mp3(new File(dir, "a/two.mp3"), "Two", "Artist A", "Album X", 2, "2001", 5);
		// No song here has an embedded image; scansFolder expects this file cached under the
		// album's name, "Album X.jpg".
		TestFiles.write(new File(dir, "a/cover.jpg"), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2 });
		// A non-audio file is not counted, so the scan's track count of 4 covers only the four
		// .mp3 files.
		TestFiles.write(new File(dir, "a/notes.txt"), "not music".getBytes());
		TestFiles.write(new File(dir, "b/y.mp3"), TagReaderTest.id3v24("Why", "Sting; Police", "Album Y"),
				TestFiles.frames(2));
		// With no tags, scansFolder expects the title taken from the file name, "Unknown MP3" as
		// artist and an album named after folder b.
		TestFiles.write(new File(dir, "b/Plain Song.mp3"), TestFiles.frames(2));
		// With the normalize-artist preference on, the tag "Sting; Police" is stored as "Police &
		// Sting".
		MainApp.prefs.edit().putBoolean(MainApp.appContext.getString(R.string.pref_normalize_artist), true).commit();
		db = MusicInfoDatabase.getInstance();
		pathId = db.addLocalPath("sdcard0/LibraryScanTest/");
		devId = db.getPath(pathId).deviceId;
		// Every test starts after this first full scan has finished.
		assertTrue(host.runUntil(() -> db.getPath(pathId).syncState == 1, 60000));
	}

	@After
	public void tearDown() throws Exception {
		host.destroy();
	}

	@Test
	public void scansFolder() throws Exception {
		assertEquals(4, db.getPath(pathId).trackCount);
		TrackDetails one = song("a/one.mp3");
		assertEquals("One|Artist A|Album X|1|2001|3", one.title + "|" + one.artist + "|" + one.album + "|"
				+ one.trackNum + "|" + one.year + "|" + one.playTime);
		File pictures = MainApp.getCacheDirectory(Environment.DIRECTORY_PICTURES);
		assertEquals("Album X.jpg", one.imageFile);
		assertTrue(new File(pictures, one.imageFile).exists());
		TrackDetails y = song("b/y.mp3");
		assertEquals("Why|Police & Sting|Album Y.png", y.title + "|" + y.artist + "|" + y.imageFile);
		assertArrayEquals(TagReaderTest.PNG, Files.readAllBytes(new File(pictures, y.imageFile).toPath()));
		TrackDetails plain = song("b/Plain Song.mp3");
		assertEquals("Plain Song|Unknown MP3|MP3 - b", plain.title + "|" + plain.artist + "|" + plain.album);
		NotificationManager notifications = (NotificationManager) MainApp.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(1));
	}

	@Test
	public void rescanSkipsUnchangedFilesAndDropsDeletedOnes() throws Exception {
		ContentValues edited = new ContentValues();
		edited.put("title", "Edited");
		// The title is changed only in the database, so it keeps "Edited" after a rescan only if
		// one.mp3, which is unchanged, is not read again.
		db.getWritableDatabase().update("Tracks", edited, "filePath LIKE ?", new String[] { "%/one.mp3" });
		new File(dir, "a/two.mp3").delete();
		// y.mp3 is rewritten with a new title and three frames, so the rescan must read it again.
		TestFiles.write(new File(dir, "b/y.mp3"), TagReaderTest.id3v24("Why Not", "Sting", "Album Y"), TestFiles.frames(3));
		// Marking the path unsynced starts a rescan, while
		// cancelStopsTheScanAndKeepsTheTracksItDidNotReach passes false to stop one that is
		// running.
		db.markPathUnsynced(pathId, true);
		assertTrue(host.runUntil(() -> db.getPath(pathId).syncState == 1, 60000));
		assertEquals("Edited", song("a/one.mp3").title);
		assertEquals("Why Not", song("b/y.mp3").title);
		assertNull(db.getTrackSummary(devId, "/LibraryScanTest/a/two.mp3"));
		// 3 is the earlier 4 tracks less the deleted two.mp3.
		assertEquals(3, db.getPath(pathId).trackCount);
	}

	/** An album named with an open bracket gets the folder's image of that name. */
	@Test
	public void albumNameWithBracketFindsItsImage() throws Exception {
		// The album name holds an unclosed "(", and the image file must still be found under that
		// exact name.
		TestFiles.mp3(new File(dir, "d/one.mp3"), "One", "Artist A", "Live (Tour", 1, "2001", 3);
		TestFiles.write(new File(dir, "d/Live (Tour.jpg"), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2 });
		db.markPathUnsynced(pathId, true);
		assertTrue(host.runUntil(() -> db.getPath(pathId).syncState == 1, 60000));
		assertEquals("Live (Tour.jpg", song("d/one.mp3").imageFile);
	}

	@Test
	public void cancelStopsTheScanAndKeepsTheTracksItDidNotReach() throws Exception {
		// Each file is one frame padded with zero bytes to two frame sizes.
		byte[] song = Arrays.copyOf(TestFiles.frames(1), 2 * TestFiles.FRAME_SIZE);
		// 2000 files keep the scan busy long enough for the test to see syncState 2 and cancel it
		// while it runs.
		for (int i = 0; i < 2000; i++)
			TestFiles.write(new File(dir, "c/" + i + ".mp3"), song);
		db.markPathUnsynced(pathId, true);
		assertTrue(host.runUntil(() -> db.getPath(pathId).syncState == 2, 60000));
		// false clears the unsynced mark while the scan runs, which is what cancels it here.
		db.markPathUnsynced(pathId, false);
		assertTrue(host.runUntil(() -> db.getPath(pathId).syncState == 1, 60000));
		// 2004 would be the 4 earlier tracks plus all 2000 new ones, so fewer than that means the
		// scan stopped early.
		assertTrue(db.getTrackCount() < 2004);
		// Tracks from the earlier scan must survive the cancel unchanged.
		assertEquals("Why", song("b/y.mp3").title);
		assertEquals("One", song("a/one.mp3").title);
	}

	@Test
	public void startupTaskRescansStaleAndUnfinishedFolders() {
		MediaPath path = db.getPath(pathId);
		// 25 hours ago is more than a day, so the folder counts as stale.
		long stale = System.currentTimeMillis() - 25 * 3600000L;
		path.lastUpdated = stale;
		db.savePathStats(path);
		MainApp.startTaskCommand(9);
		// lastUpdated more than an hour past the stale time shows that the folder was scanned
		// again.
		assertTrue(host.runUntil(() -> db.getPath(pathId).lastUpdated > stale + 3600000L
				&& db.getPath(pathId).syncState == 1, 60000));
		// a folder left "updating" by a scan that never ended (the process was stopped) is scanned again
		db.setPathSync(pathId, 2);
		MainApp.startTaskCommand(9);
		assertTrue(host.runUntil(() -> db.getPath(pathId).syncState == 1, 60000));
		AlarmManager alarms = (AlarmManager) MainApp.appContext.getSystemService(Context.ALARM_SERVICE);
		// The next alarm must fall more than 23 and at most 24 hours from now, which leaves room
		// for the time the test itself takes.
		long next = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
		assertTrue(next > 23 * 3600000L && next <= 24 * 3600000L);
	}

	private TrackDetails song(String file) {
		// Track paths are stored relative to the device, starting with the folder name.
		return db.getTrackDetails(db.getTrackSummary(devId, "/LibraryScanTest/" + file).id);
	}
}
