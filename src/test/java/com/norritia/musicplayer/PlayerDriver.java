package com.norritia.musicplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;

import com.actionbarsherlock.widget.SherlockSpinner;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * The player tab as a user drives it, for the playback and equalizer tests: songs scanned from a folder into
 * playlist "Mix", which is chosen in the player's spinner; then the player's buttons, bars and rows. The device's
 * player is Robolectric's: a song lasts as long as its file, any other data source 60 s.
 */
final class PlayerDriver {
	final ServiceHost host = new ServiceHost();
	final MusicInfoDatabase db;
	private ActivityController<MainActivity> controller;
	MainActivity activity;
	PlayerFragment player;
	int list;

	private File folder;

	PlayerDriver() throws Exception {
		host.destroy(); // what an earlier test may have left: its database, its activity's receivers
		db = MusicInfoDatabase.getInstance();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// songs put into "Mix" stay uncached, so a remote one streams
		MainApp.setPrefBoolean(MainApp.appContext.getString(R.string.pref_cache_auto), false);
	}

	/** Writes songs a.mp3, b.mp3 ... (titles A, B ...) of the given seconds to a new local folder, scans it. */
	File[] localSongs(int... seconds) throws Exception {
		String path = "emulated/0/Music/player" + System.nanoTime() + "/";
		folder = new File(MainApp.storageRoot, path);
		File[] files = new File[seconds.length];
		for (int i = 0; i < files.length; i++) {
			String name = String.valueOf((char) ('a' + i));
			files[i] = TestFiles.mp3(new File(folder, name + ".mp3"), name.toUpperCase(), "Artist", "Album", i + 1,
					"2001", seconds[i]);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i].getPath()),
					new ShadowMediaPlayer.MediaInfo(seconds[i] * 1000, 0));
		}
		int count = db.getTrackCount() + files.length;
		db.addLocalPath(path);
		await(() -> db.getTrackCount() == count);
		return files;
	}

	/** Puts the scanned songs into playlist "Mix" in title order, opens the app and picks "Mix" in the player. */
	void open() {
		list = db.createPlaylist("Mix");
		db.addSongsToPlaylistId(MainApp.appContext, list, db.queryPlaylistSongIds(2147483635, 1, false));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		host.run(200);
		player = (PlayerFragment) activity.tabs.get(0).fragment;
		show("Mix");
	}

	/** The player's playlist spinner: picks a playlist, or with null returns the one shown. */
	Object show(String playlist) {
		SherlockSpinner spinner = (SherlockSpinner) activity.findViewById(R.id.menu_playlist_spinner);
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemAtPosition(i).equals(playlist))
				spinner.setSelection(i);
		host.run(200);
		return spinner.getSelectedItem();
	}

	/** Closes the app (its receivers would outlive the test) and ends the service. */
	void close() throws Exception {
		if (controller != null)
			controller.pause().stop().destroy();
		host.destroy();
		MainApp.playerSortOrder = 0; // the player's sort lasts as long as the process, which the next test shares
		MainApp.isSortDescending = false;
		if (folder != null) {
			for (File file : folder.listFiles())
				file.delete();
			folder.delete();
		}
	}

	/** Picks an item of the options menu, built as the action bar builds it. */
	void option(int itemId) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
		host.run(100);
	}

	View view(int id) {
		return player.getView().findViewById(id);
	}

	void click(int id) {
		view(id).performClick();
	}

	/** Drags a bar of the player (seek or rating) from its start to the given part of its width. */
	void drag(int id, float part) {
		View bar = view(id);
		float x = bar.getWidth() * part, y = bar.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Taps a row of the player's list; returns its song id. */
	int tapRow(int position) {
		ListView rows = (ListView) view(R.id.play_listView);
		int songId = (int) rows.getAdapter().getItemId(position);
		rows.performItemClick(null, position, songId);
		return songId;
	}

	int rowSong(int position) {
		return (int) ((ListView) view(R.id.play_listView)).getAdapter().getItemId(position);
	}

	MediaPlayer mediaPlayer() {
		return host.service().mediaPlayer;
	}

	/** The data source of the playing player, or null when none plays. */
	DataSource playing() {
		MediaPlayer mp = mediaPlayer();
		return mp != null && mp.isPlaying() ? shadowOf(mp).getDataSource() : null;
	}

	/** Waits until the song is playing. */
	void awaitPlaying(int songId) {
		await(() -> playing() != null && MainApp.currentSongId == songId);
	}

	void await(BooleanSupplier condition) {
		assertTrue(host.runUntil(condition, 20000));
	}
}
