package com.norritia.musicplayer;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;

/** The screens the tests start, and songs: a scanned local folder put in a playlist, played by MainApp's command. */
final class Shell {
	private static final ArrayList<ActivityController<?>> screens = new ArrayList<>();

	/** Starts an activity as the system does, kept to be closed by close(). */
	static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		screens.add(controller);
		return controller;
	}

	/** Leaves every started activity, so none stays registered for the service's broadcasts after the test. */
	static void close() {
		for (ActivityController<?> controller : screens)
			controller.pause().stop().destroy();
		screens.clear();
	}

	/** Writes one song per title into a new folder of the storage, scans it and makes a playlist of them. */
	static int playlist(ServiceHost host, String name, String... titles) throws Exception {
		String folder = "sdcard0/Music/" + name + System.nanoTime() + "/";
		for (int i = 0; i < titles.length; i++) {
			File file = TestFiles.mp3(new File(MainApp.storageRoot + folder, (i + 1) + ".mp3"), titles[i], "Artist",
					"Album", i + 1, "2001", 3);
			// long enough that no song ends while a test runs
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(600000, 0));
		}
		MusicInfoDatabase db = MusicInfoDatabase.getInstance();
		MediaPath path = db.getPath(db.addLocalPath(folder));
		assertTrue(host.runUntil(() -> db.getTrackIdsByPathPrefix(path.deviceId, path.path) != null
				&& db.getTrackIdsByPathPrefix(path.deviceId, path.path).length == titles.length, 20000));
		int list = db.createPlaylist(name);
		db.addSongsToPlaylistId(RuntimeEnvironment.getApplication(), list, db.getTrackIdsByPathPrefix(path.deviceId, path.path));
		return list;
	}

	/** Plays the playlist from its first song, as its Play menu does, until the player runs. */
	static void play(ServiceHost host, int list) {
		MainApp.sendCommand(1, list, 0);
		assertTrue(host.runUntil(() -> playing(host), 10000));
	}

	static boolean playing(ServiceHost host) {
		MainService service = host.service();
		return service != null && service.mediaPlayer != null && service.mediaPlayer.isPlaying();
	}

	static String title() {
		SongInfo2 song = MusicInfoDatabase.getInstance().getTrackDetails(MainApp.currentSongIndex);
		return song == null ? null : song.title;
	}
}
