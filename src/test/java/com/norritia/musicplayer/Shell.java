package com.norritia.musicplayer;

import static org.junit.Assert.assertTrue;

import com.norritia.remote.TestServers;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** Songs: a scanned local folder put in a playlist, played by MainApp's command; a folder of a server on loopback. */
final class Shell {
	/** Writes one song per title into a new folder of the storage, scans it and makes a playlist of them. */
	static int playlist(ServiceHost host, String name, String... titles) throws Exception {
		String folder = "sdcard0/Music/" + name + "/";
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

	/** Adds a folder of a server on loopback, with TestServers' login, to the library; gives the server's device id. */
	static int addServer(String name, int type, int port, String folder) {
		MediaDevice device = new MediaDevice();
		device.name = name;
		device.type = type;
		device.server = TestServers.HOST;
		device.port = port;
		device.userName = TestServers.USER;
		device.password = TestServers.PASSWORD;
		MusicInfoDatabase db = MusicInfoDatabase.getInstance();
		return db.getPath(db.addRemotePath(device, folder)).deviceId;
	}

	static String title() {
		TrackDetails song = MusicInfoDatabase.getInstance().getTrackDetails(MainApp.currentSongId);
		return song == null ? null : song.title;
	}
}
