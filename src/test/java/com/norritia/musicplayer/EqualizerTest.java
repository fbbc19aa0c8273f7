package com.norritia.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.widget.SherlockSpinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

/** Issue 11: the equalizer dialog, its presets, and the sleep timer, driven from the player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EqualizerTest.DeviceEqualizer.class)
public class EqualizerTest {
	/** The device's equalizer (the host's part): presets Rock and Jazz, five bands of -15..+15 dB. */
	@Implements(Equalizer.class)
	public static class DeviceEqualizer extends ShadowEqualizer {
		static final String[] NAMES = { "Rock", "Jazz" };
		static final short[][] LEVELS = { { 500, 300, -100, 300, 500 }, { 400, 200, -200, 200, 500 } };
		/** The equalizers set and not yet released. */
		static final List<Equalizer> LIVE = new CopyOnWriteArrayList<>();
		@RealObject Equalizer equalizer;
		private int preset;

		@Implementation
		@Override
		protected void native_release() {
			LIVE.remove(equalizer);
		}

		@Implementation
		@Override
		protected int native_setParameter(int paramSize, byte[] param, int valueSize, byte[] value) {
			if (!LIVE.contains(equalizer))
				LIVE.add(equalizer);
			if (ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).getInt() == 6) // PARAM_CURRENT_PRESET
				preset = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort();
			return super.native_setParameter(paramSize, param, valueSize, value);
		}

		@Override
		protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
			param.order(ByteOrder.nativeOrder());
			ByteBuffer value = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder());
			switch (param.getInt(0)) {
			case 1: // PARAM_LEVEL_RANGE
				return Optional.of(value.putShort((short) -1500).putShort((short) 1500).flip());
			case 2: // PARAM_BAND_LEVEL
				return Optional.of(value.putShort(LEVELS[preset][param.getInt(4)]).flip());
			case 3: // PARAM_CENTER_FREQ
				return Optional.of(value.putInt(60000 << param.getInt(4) * 2).flip());
			case 7: // PARAM_GET_NUM_OF_PRESETS
				return Optional.of(value.putShort((short) NAMES.length).flip());
			case 8: // PARAM_GET_PRESET_NAME
				return Optional.of(value.put(NAMES[param.getInt(4)].getBytes(StandardCharsets.ISO_8859_1)).put((byte) 0).flip());
			default:
				return super.getDefaultParameter(param);
			}
		}
	}

	private PlayerDriver app;

	@Before
	public void setUp() throws Exception {
		app = new PlayerDriver();
		DeviceEqualizer.LIVE.clear();
	}

	@After
	public void tearDown() throws Exception {
		app.close();
	}

	/** The player's equalizer: the one set last and not released. */
	private Equalizer equalizer() {
		List<Equalizer> live = DeviceEqualizer.LIVE;
		return live.isEmpty() ? null : live.get(live.size() - 1);
	}

	private short[] levels() {
		short[] levels = new short[5];
		for (short band = 0; band < 5; band++)
			levels[band] = equalizer().getBandLevel(band);
		return levels;
	}

	private EqualizerDialog openEqualizer() {
		app.click(R.id.player_equalizer);
		app.host.run(200);
		return (EqualizerDialog) app.activity.getSupportFragmentManager().findFragmentByTag("DlgEqualizer");
	}

	private void pick(EqualizerDialog dialog, String preset) {
		SherlockSpinner spinner = (SherlockSpinner) dialog.getView().findViewById(R.id.dlg_eq_spinner);
		for (int i = 0; i < spinner.getCount(); i++)
			if (preset.equals(spinner.getItemAtPosition(i).toString()))
				spinner.setSelection(i);
		app.host.run(300);
	}

	/** Picks an item of the dialog's edit menu: 0 new, 1 save as, 2 delete, 3 restore. */
	private void edit(EqualizerDialog dialog, int item) {
		dialog.getView().findViewById(R.id.dlg_eq_btn_edit).performClick();
		View menu = shadowOf(app.activity.getApplication()).getLatestPopupWindow().getContentView();
		while (!(menu instanceof ListView))
			menu = ((ViewGroup) menu).getChildAt(0);
		((ListView) menu).performItemClick(null, item, 0);
		app.host.run(200);
	}

	private int customPreset(String name, int... levels) {
		int id = app.db.createEqualizerPreset(name);
		EqualizerPreset preset = app.db.getEqualizerPreset(id);
		for (int band = 0; band < 5; band++)
			preset.bandLevels[band] = (short) levels[band];
		app.db.updateEqualizerPreset(preset);
		return id;
	}

	private int presetId(String name) {
		for (EqualizerPreset preset : app.db.getEqualizerPresets())
			if (preset.presetName.equals(name))
				return preset.presetId;
		return -2;
	}

	/**
	 * Picking a preset while a song plays applies it at once (a custom one: its band levels, a device one: its
	 * number); Cancel goes back to the preset before, OK keeps the one picked.
	 */
	@Test
	public void pickedPresetAppliesToPlayingSong() throws Exception {
		app.localSongs(30);
		customPreset("Mine", 6, -3, 0, 2, -8);
		app.open();
		app.click(R.id.player_play);
		app.awaitPlaying(app.rowSong(0));
		EqualizerDialog dialog = openEqualizer();
		pick(dialog, "Mine");
		app.await(() -> equalizer() != null && equalizer().getEnabled());
		assertArrayEquals(new short[] { 600, -300, 0, 200, -800 }, levels());
		dialog.getView().findViewById(R.id.dlg_button_cancel).performClick();
		app.await(() -> !equalizer().getEnabled());
		dialog = openEqualizer();
		pick(dialog, "Jazz");
		app.await(() -> equalizer().getEnabled() && equalizer().getCurrentPreset() == presetId("Jazz"));
		dialog.getView().findViewById(R.id.dlg_button_ok).performClick();
		assertEquals(presetId("Jazz"), MainApp.getPrefInt("keyCurEquaIndex"));
	}

	/**
	 * Dragging a band of a built-in preset saves the edit as preset "New", a copy with that band changed; "Save as"
	 * with a name copies a built-in preset under that name; a deleted built-in preset comes back with "Restore".
	 */
	@Test
	public void editingBuiltInPresetMakesNewPreset() throws Exception {
		app.localSongs(30);
		app.open();
		EqualizerDialog dialog = openEqualizer();
		pick(dialog, "Rock");
		View band = dialog.getView().findViewById(R.id.eqa_seekBar2);
		long now = SystemClock.uptimeMillis();
		band.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, band.getHeight(), 0));
		band.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, band.getHeight(), 0));
		EqualizerPreset copy = app.db.getEqualizerPreset(presetId("New"));
		assertFalse(copy.builtIn);
		assertArrayEquals(new short[] { 5, -15, -1, 3, 5 }, copy.bandLevels);
		assertArrayEquals(new short[] { 5, 3, -1, 3, 5 }, app.db.getEqualizerPreset(presetId("Rock")).bandLevels);
		pick(dialog, "Jazz");
		edit(dialog, 1);
		NewEqualizerDialog name = (NewEqualizerDialog) app.activity.getSupportFragmentManager().findFragmentByTag("DlgEqNewName");
		((EditText) name.getView().findViewById(R.id.edit_playlist_name)).setText("My Jazz");
		name.getView().findViewById(R.id.dlg_button_ok).performClick();
		assertArrayEquals(new short[] { 4, 2, -2, 2, 5 }, app.db.getEqualizerPreset(presetId("My Jazz")).bandLevels);
		pick(dialog, "Rock");
		edit(dialog, 2);
		assertEquals(-2, presetId("Rock"));
		edit(dialog, 3);
		pick(dialog, "Rock");
		assertArrayEquals(new short[] { 5, 3, -1, 3, 5 }, app.db.getEqualizerPreset(presetId("Rock")).bandLevels);
		assertEquals("+3 dB", ((TextView) dialog.getView().findViewById(R.id.eqa_text2)).getText().toString());
	}

	/** A playlist's preset applies when its song starts; deleting the preset resets the playlist's reference. */
	@Test
	public void playlistPresetAppliesAndDeletingItResetsPlaylist() throws Exception {
		app.localSongs(30);
		int mine = customPreset("Mine", 1, 2, 3, 4, 5);
		app.open();
		app.db.setPlaylistEqualizerId(app.list, mine);
		app.click(R.id.player_play);
		app.awaitPlaying(app.rowSong(0));
		app.await(() -> equalizer() != null);
		assertArrayEquals(new short[] { 100, 200, 300, 400, 500 }, levels());
		app.await(() -> "EQ: Mine".equals(((TextView) app.view(R.id.play_equalizer)).getText().toString()));
		edit(openEqualizer(), 2); // Delete
		assertNull(app.db.getEqualizerPreset(mine));
		assertEquals(-1, app.db.getPlaylistEqualizerId(app.list));
	}

	/** The sleep timer with "complete last song" lets the playing song end, then stops instead of going on. */
	@Test
	public void sleepTimerCompletesLastSongThenStops() throws Exception {
		app.localSongs(5, 30);
		app.open();
		int a = app.rowSong(0), b = app.rowSong(1);
		app.click(R.id.player_play);
		app.awaitPlaying(a);
		View timer = timer();
		assertTrue(((CheckBox) timer.findViewById(R.id.dlg_timer_checkBox)).isChecked());
		setTimer(timer, 0);
		assertEquals(a, MainApp.currentSongId);
		app.await(() -> !MainApp.isPlaybackActive);
		assertEquals(0, app.db.getTrackDetails(b).lastPlayed);
	}

	/** A timer set marks the stop button; its reset clears the mark, and the music goes on past the time set. */
	@Test
	public void sleepTimerResetCancelsTimer() throws Exception {
		app.localSongs(120);
		app.open();
		app.click(R.id.player_play);
		app.awaitPlaying(app.rowSong(0));
		View timer = timer();
		((CheckBox) timer.findViewById(R.id.dlg_timer_checkBox)).setChecked(false);
		setTimer(timer, 1);
		assertEquals(stopIcon(R.attr.icon_media_stop_timer), stopIcon(0));
		timer().findViewById(R.id.dlg_button_reset).performClick();
		app.host.run(300);
		assertEquals(stopIcon(R.attr.icon_media_stop), stopIcon(0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
		app.host.run(300);
		assertTrue(MainApp.isPlaybackActive);
	}

	/** Long-presses the stop button: the sleep timer dialog. */
	private View timer() {
		app.view(R.id.player_stop).performLongClick();
		app.host.run(200);
		return app.activity.getSupportFragmentManager().findFragmentByTag("DlgTimerStop").getView();
	}

	/** Sets the timer to the given minutes from now. */
	private void setTimer(View timer, int minutes) {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, minutes);
		((TimePicker) timer.findViewById(R.id.dlg_timePicker)).setCurrentHour(at.get(Calendar.HOUR_OF_DAY));
		((TimePicker) timer.findViewById(R.id.dlg_timePicker)).setCurrentMinute(at.get(Calendar.MINUTE));
		timer.findViewById(R.id.dlg_button_set).performClick();
		app.host.run(300);
	}

	/** The stop button's icon with 0, else the theme's icon for the attribute. */
	private int stopIcon(int attr) {
		return attr != 0 ? MainApp.getThemeAttrResId(app.activity, attr)
				: shadowOf(((ImageView) app.view(R.id.player_stop)).getDrawable()).getCreatedFromResId();
	}
}
