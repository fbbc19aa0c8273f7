package com.norritia.musicplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Headset plugs, noisy audio and the media buttons, sent to the receivers the app registers. */
@RunWith(RobolectricTestRunner.class)
public class HeadsetTest {
	private final ServiceHost host = new ServiceHost();
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		host.destroy();
	}

	@Test
	public void noisyAudioPausesAndHeadsetFollowsItsPreferences() throws Exception {
		Shell.play(host, Shell.playlist(host, "Walk", "Alpha"));
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		assertTrue(host.runUntil(() -> !Shell.playing(host), 5000));
		assertTrue(MainApp.isPlaybackActive);
		// plugging in resumes the paused song
		app.sendBroadcast(plug(1));
		assertTrue(host.runUntil(() -> Shell.playing(host), 5000));
		// unplugging stops only with its preference on
		app.sendBroadcast(plug(0));
		host.run(300);
		assertTrue(Shell.playing(host));
		MainApp.setPrefBoolean(app.getString(R.string.pref_headset_disconnect), true);
		app.sendBroadcast(plug(0));
		assertTrue(host.runUntil(() -> !MainApp.isPlaybackActive, 5000));
		// plugging in with its preference on plays the last playlist again
		MainApp.setPrefBoolean(app.getString(R.string.pref_headset_connect), true);
		app.sendBroadcast(plug(1));
		assertTrue(host.runUntil(() -> Shell.playing(host), 5000));
		assertEquals("Alpha", Shell.title());
	}

	@Test
	public void mediaButtonsSkipAndToggle() throws Exception {
		Shell.play(host, Shell.playlist(host, "Hook", "Alpha", "Beta"));
		// two quick presses of the hook go to the next song
		press(KeyEvent.KEYCODE_HEADSETHOOK);
		press(KeyEvent.KEYCODE_HEADSETHOOK);
		assertTrue(host.runUntil(() -> "Beta".equals(Shell.title()) && Shell.playing(host), 5000));
		press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertTrue(host.runUntil(() -> "Alpha".equals(Shell.title()) && Shell.playing(host), 5000));
		// one press toggles play and pause
		press(KeyEvent.KEYCODE_HEADSETHOOK);
		assertTrue(host.runUntil(() -> !Shell.playing(host), 5000));
		press(KeyEvent.KEYCODE_HEADSETHOOK);
		assertTrue(host.runUntil(() -> Shell.playing(host), 5000));
		assertEquals("Alpha", Shell.title());
	}

	private static Intent plug(int state) {
		return new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state);
	}

	/** A key press as the system hands it to the media button receiver that playback registered. */
	private void press(int key) {
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
				.setComponent(new ComponentName(app, HeadsetStateReceiver.class))
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)), null);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
