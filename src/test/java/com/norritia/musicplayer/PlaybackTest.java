package com.norritia.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norritia.remote.TestServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

/** Issue 9: the Player tab, PlaybackController and StreamProxy, driven through the player's buttons and rows. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private PlayerDriver app;
	private TestServers.Server server;
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		app = new PlayerDriver();
	}

	@After
	public void tearDown() throws Exception {
		app.close();
		if (server != null)
			server.stop();
	}

	/** a.mp3 has no frames to give its length: the library learns the player's 30 s. */
	@Test
	public void playsPlaylistNextAndStopSavesLastSong() throws Exception {
		File[] files = app.localSongs(0, 30);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[0].getPath()), new ShadowMediaPlayer.MediaInfo(30000, 0));
		app.open();
		int a = app.rowSong(0), b = app.rowSong(1);
		assertEquals(0, app.db.getTrackDetails(a).playTime);
		app.click(R.id.player_play);
		app.awaitPlaying(a);
		assertEquals(DataSource.toDataSource(files[0].getPath()), app.playing());
		assertTrue(app.db.getTrackDetails(a).lastPlayed > 0);
		app.await(() -> app.db.getTrackDetails(a).playTime == 30);
		app.click(R.id.player_next);
		app.awaitPlaying(b);
		assertEquals(DataSource.toDataSource(files[1].getPath()), app.playing());
		app.click(R.id.player_stop);
		app.await(() -> !MainApp.isPlaybackActive && app.mediaPlayer() == null);
		assertEquals(app.list, MainApp.getPrefInt("keyLastPlaylistId"));
		assertEquals(b, MainApp.getPrefInt("keyLastSongId"));
	}

	/**
	 * The playing song in the player and the notification; a tap on the title shows its playlist again; pause and
	 * resume with the play button, seek with the bar, rate it; the volume bar sets the music volume. "More" shows the
	 * rating and volume buttons, and closing it closes the rating bar; the list button swaps the list for the details.
	 */
	@Test
	public void nowPlayingPauseResumeSeekRateAndVolume() throws Exception {
		app.localSongs(20);
		app.open();
		int a = app.tapRow(0);
		app.awaitPlaying(a);
		app.await(() -> "A".equals(((TextView) app.view(R.id.play_title)).getText().toString()));
		assertEquals("128 kbps", ((TextView) app.view(R.id.play_bitrate)).getText().toString());
		assertEquals("A", shadowOf(app.host.service()).getLastForegroundNotification().extras
				.getString(Notification.EXTRA_TITLE));
		app.show("All songs");
		app.click(R.id.play_title);
		assertEquals("Mix", app.show(null));
		app.click(R.id.player_play);
		app.await(() -> MainApp.isPaused && app.playing() == null);
		app.host.run(100); // the Player tab takes the pause after the service has set the flag
		app.click(R.id.player_play);
		app.awaitPlaying(a);
		app.host.run(100);
		app.drag(R.id.play_seekBar, 0.5f);
		app.await(() -> app.mediaPlayer().getCurrentPosition() >= 10000);
		app.click(R.id.player_more);
		assertEquals(View.VISIBLE, app.view(R.id.player_button_set_opt).getVisibility());
		app.click(R.id.player_rate);
		app.host.run(100);
		app.drag(R.id.player_ratingBar, 1);
		assertEquals(5, app.db.getPlayStats("A", "Artist").second, 0);
		app.click(R.id.player_vol);
		app.host.run(100);
		View volume = app.view(R.id.volSeekBar);
		long now = SystemClock.uptimeMillis();
		volume.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		volume.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		app.click(R.id.player_more);
		assertEquals(View.GONE, app.view(R.id.player_button_set_opt).getVisibility());
		assertEquals(View.GONE, app.view(R.id.player_ratingBar).getVisibility());
		app.option(R.id.menu_toggle_list);
		assertEquals(View.GONE, app.view(R.id.play_listView).getVisibility());
		assertEquals(View.VISIBLE, app.view(R.id.play_details).getVisibility());
		app.option(R.id.menu_toggle_list);
		assertEquals(View.VISIBLE, app.view(R.id.play_listView).getVisibility());
	}

	/** Audio focus: a transient loss pauses and the gain resumes; ducking lowers the volume until the gain; a loss stops. */
	@Test
	public void audioFocusPausesDucksAndStops() throws Exception {
		app.localSongs(30);
		app.open();
		int a = app.tapRow(0);
		app.awaitPlaying(a);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio()).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		app.await(() -> app.playing() == null);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		app.awaitPlaying(a);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		app.await(() -> shadowOf(app.mediaPlayer()).getLeftVolume() == 0.1f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		app.await(() -> shadowOf(app.mediaPlayer()).getLeftVolume() == 1f && app.playing() != null);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		app.await(() -> !MainApp.isPlaybackActive);
	}

	private AudioManager audio() {
		return (AudioManager) app.host.service().getSystemService(Context.AUDIO_SERVICE);
	}

	/** Repeat one plays the ended song again and counts the play; an error shows its message and goes on. */
	@Test
	public void repeatOneReplaysEndedSongAndErrorGoesOn() throws Exception {
		app.localSongs(4, 30);
		app.open();
		int a = app.tapRow(0);
		app.awaitPlaying(a);
		app.click(R.id.player_repeat);
		app.await(() -> app.db.getPlayStats("A", "Artist").first == 1);
		app.awaitPlaying(a);
		app.click(R.id.player_repeat);
		app.host.run(200);
		// the device's player: an error not handled by its listener ends the song
		MediaPlayer player = app.mediaPlayer();
		MediaPlayer.OnCompletionListener listener = shadowOf(player).getOnCompletionListener();
		shadowOf(player).getHandler().post(() -> {
			if (!((MediaPlayer.OnErrorListener) listener).onError(player, 100, -1004))
				listener.onCompletion(player);
		});
		app.awaitPlaying(app.rowSong(1));
		assertEquals("Playback error: Media server died, network I/O error", ShadowToast.getTextOfLatestToast());
	}

	/** With shuffle on, the tapped song plays first and any other song may follow, the last one included. */
	@Test
	public void shuffleKeepsTappedSongFirstAndShufflesTheRest() throws Exception {
		app.localSongs(30, 30, 30);
		app.open();
		int a = app.tapRow(0), last = app.rowSong(2);
		app.awaitPlaying(a);
		app.click(R.id.player_shuffle);
		boolean lastFollowed = false;
		for (int i = 0; i < 30 && !lastFollowed; i++) {
			app.click(R.id.player_next);
			app.await(() -> MainApp.currentSongId != a && app.playing() != null);
			lastFollowed = MainApp.currentSongId == last;
			app.tapRow(0);
			app.awaitPlaying(a);
		}
		assertTrue(lastFollowed);
	}

	/** A listed song whose details the library has lost: its row menu opens and removes it from the playlist. */
	@Test
	public void rowMenuOfSongWithoutDetails() throws Exception {
		app.localSongs(30, 30);
		app.open();
		int a = app.rowSong(0), b = app.rowSong(1);
		app.db.getWritableDatabase().delete("Tracks", "_id=" + b, null);
		app.show("All songs");
		app.show("Mix");
		((ListView) app.view(R.id.play_listView)).getChildAt(1).findViewById(R.id.item_menu_more).performClick();
		View menu = shadowOf(app.activity.getApplication()).getLatestPopupWindow().getContentView();
		while (!(menu instanceof ListView))
			menu = ((ViewGroup) menu).getChildAt(0);
		((ListView) menu).performItemClick(null, 0, 0); // Remove song
		assertArrayEquals(new int[] { a }, app.db.getPlaylistSongIds(app.list));
	}

	/** Sorted by title, descending, the player's list and the queue that its rows start run from the last title. */
	@Test
	public void sortedListSortsQueue() throws Exception {
		app.localSongs(30, 30, 30);
		app.open();
		int a = app.rowSong(0), c = app.rowSong(2);
		app.option(R.id.menu_player_sort_title);
		app.option(R.id.menu_player_sort_desc);
		assertEquals(c, app.rowSong(0));
		assertEquals(a, app.rowSong(2));
		app.tapRow(0);
		app.awaitPlaying(c);
		app.click(R.id.player_next);
		app.awaitPlaying(app.rowSong(1));
	}

	/** A remote song on an FTP server plays through StreamProxy, whose URL serves the file, whole and from a Range; then its file is gone. */
	@Test
	public void remoteSongStreamsThroughProxy() throws Exception {
		File root = tmp.getRoot();
		File song = TestFiles.mp3(new File(root, "Music/r.mp3"), "R", "Artist", "Album", 1, "2001", 2);
		server = TestServers.ftp(root);
		MediaDevice device = new MediaDevice();
		device.name = "NAS";
		device.type = 2;
		device.server = TestServers.HOST;
		device.port = server.port;
		device.userName = TestServers.USER;
		device.password = TestServers.PASSWORD;
		app.db.addRemotePath(device, "/Music/");
		app.await(() -> app.db.getTrackCount() == 1);
		app.open();
		int r = app.tapRow(0);
		app.awaitPlaying(r);
		String url = ReflectionHelpers.getField(shadowOf(app.mediaPlayer()).getDataSource(), "dataSource");
		assertTrue(url, url.startsWith("http://127.0.0.1:"));
		assertTrue(app.host.service().networkLock.isHeld());
		byte[] bytes = Files.readAllBytes(song.toPath());
		assertArrayEquals(bytes, get(url, null, 200));
		assertArrayEquals(Arrays.copyOfRange(bytes, 1000, bytes.length), get(url, "bytes=1000-", 206));
		app.click(R.id.player_stop);
		app.await(() -> !app.host.service().networkLock.isHeld());
		// with the file gone from the server, the toast names the song's place on it
		assertTrue(song.delete());
		app.await(() -> MainApp.currentSongId == 0);
		app.tapRow(0);
		app.await(() -> ("Cannot play ftp://127.0.0.1:" + device.port + "/Music/r.mp3").equals(ShadowToast.getTextOfLatestToast()));
	}

	private static byte[] get(String url, String range, int status) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (range != null)
			connection.setRequestProperty("Range", range);
		assertEquals(status, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}
}
