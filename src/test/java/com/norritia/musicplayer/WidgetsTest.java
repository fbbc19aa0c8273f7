/*
 * Tests the widgets and the playback notification against the service that ServiceHost runs. Shell
 * makes playlists and starts playback, and the widgets are created through Robolectric's
 * AppWidgetManager shadow. Widget views are fetched again with getViewFor after each change so
 * that checks see the latest views, and runUntil polls until the wanted text appears. The tests
 * cover the playing song and its next, pause and stop buttons, the stopped view's count of a
 * capped smart list, and a landscape widget with no album image.
 */
package com.norritia.musicplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import com.norritia.musicplayer.widget.SmpWidget21;
import com.norritia.musicplayer.widget.SmpWidget31;
import com.norritia.musicplayer.widget.SmpWidget41;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widgets and the playback notification. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	private final ServiceHost host = new ServiceHost();

	@After
	public void tearDown() throws Exception {
		host.destroy();
	}

	@Test
	public void widgetShowsPlayingSongAndItsButtonsWork() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int list = Shell.playlist(host, "Road", "Alpha", "Beta");
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// The SmpWidget21 view hides both the previous button and the album image; only the
		// SmpWidget41 widget is used for playback below.
		View small = widgets.getViewFor(widgets.createWidget(SmpWidget21.class, R.layout.widget_main));
		assertEquals(View.GONE, small.findViewById(R.id.widget_btn_prev).getVisibility());
		assertEquals(View.GONE, small.findViewById(R.id.widget_album_image).getVisibility());
		int id = widgets.createWidget(SmpWidget41.class, R.layout.widget_main);

		Shell.play(host, list);
		assertTrue(host.runUntil(() -> "Alpha".equals(text(widgets.getViewFor(id), R.id.widget_song_title)), 5000));
		View view = widgets.getViewFor(id);
		assertEquals("Artist", text(view, R.id.widget_song_artist));
		// While playing, the index shows the song's position over the playlist's size.
		assertEquals("1/2", text(view, R.id.widget_song_index));
		assertEquals("0:03", text(view, R.id.widget_play_time));
		Notification playing = shadowOf(host.service()).getLastForegroundNotification();
		assertEquals("Alpha", playing.extras.getString(Notification.EXTRA_TITLE));
		// The notification carries four actions.
		assertEquals(4, playing.actions.length);

		// Clicking the button in the widget's view sends its intent, but the change arrives later.
		// That is why the check polls instead of reading the title at once.
		view.findViewById(R.id.widget_btn_next).performClick();
		assertTrue(host.runUntil(() -> "Beta".equals(text(widgets.getViewFor(id), R.id.widget_song_title)), 5000));
		widgets.getViewFor(id).findViewById(R.id.widget_btn_play).performClick();
		// Pause must show both in MainApp's static flag and in Shell's view of playback.
		assertTrue(host.runUntil(() -> MainApp.isPaused && !Shell.playing(host), 5000));
		// stopped, the widget shows the last playlist: its name and song count
		widgets.getViewFor(id).findViewById(R.id.widget_btn_stop).performClick();
		assertTrue(host.runUntil(() -> "Road".equals(text(widgets.getViewFor(id), R.id.widget_song_title)), 5000));
		// Once stopped, the index field holds only the song count, not a position.
		assertEquals("2", text(widgets.getViewFor(id), R.id.widget_song_index));
		// Stopping also ends the service's foreground state.
		assertTrue(shadowOf(host.service()).isForegroundStopped());

		// The album image opens MainActivity.
		widgets.getViewFor(id).findViewById(R.id.widget_album_image).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void stoppedWidgetCountsTheCappedSmartList() throws Exception {
		// Rating all three songs 5 puts each of them in the top-rated list.
		Shell.playlist(host, "Rated", "Alpha", "Beta", "Gamma");
		for (String title : new String[] { "Alpha", "Beta", "Gamma" })
			MusicInfoDatabase.getInstance().setRating(title, "Artist", 5);
		// A song cap of 2 is why each smart list below counts two of its three songs.
		MainApp.setPrefString(R.string.pref_playlist_max_song, "2");
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		int id = widgets.createWidget(SmpWidget41.class, R.layout.widget_main);
		// stopped, the widget shows the smart list's songs (two of three) and their time
		for (String name : new String[] { "Recently added", "Top-rated" }) {
			// The loop pairs each list name with the id it hands to Shell.play. The stop click
			// then turns the widget to the stopped view, which titles it with that list's name.
			Shell.play(host, name.equals("Top-rated") ? 2147483638 : 2147483634);
			widgets.getViewFor(id).findViewById(R.id.widget_btn_stop).performClick();
			assertTrue(host.runUntil(() -> name.equals(text(widgets.getViewFor(id), R.id.widget_song_title)), 5000));
			assertEquals("2", text(widgets.getViewFor(id), R.id.widget_song_index));
			// "0:06" is the total time of the two songs kept under the cap.
			assertEquals("0:06", text(widgets.getViewFor(id), R.id.widget_play_time));
		}
	}

	@Test
	public void landscapeWidgetWithoutAlbumImageOpensAppFromSongInfo() {
		Application app = RuntimeEnvironment.getApplication();
		// "+land" adds the landscape qualifier to the current configuration, so the widget is
		// built from landscape resources.
		RuntimeEnvironment.setQualifiers("+land");
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		View view = widgets.getViewFor(widgets.createWidget(SmpWidget31.class, R.layout.widget_main));
		assertEquals(View.GONE, view.findViewById(R.id.widget_album_image).getVisibility());
		// With no image to click, the song info area is what opens MainActivity.
		view.findViewById(R.id.widget_song_info).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	private static String text(View widget, int id) {
		// The view must be a TextView, or the cast throws a ClassCastException.
		return ((TextView) widget.findViewById(id)).getText().toString();
	}
}
