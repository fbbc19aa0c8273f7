/*
 * Tests that start the app in Robolectric. Building MainActivity through setup gives the action
 * bar's seven tabs and a help dialog already showing. An HTML message dialog keeps both a written
 * link and a bare address as links. The database made when the application starts holds a Music
 * path whose sync state the service later changes. Each test has its own ServiceHost, and its
 * destroy runs after the test so a started service does not outlive it.
 */
package com.norritia.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.TreeSet;

/** The program starts: its main screen with the seven tabs, and its service doing the start-up work. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final ServiceHost host = new ServiceHost();

	@After
	public void tearDown() throws Exception {
		host.destroy();
	}

	@Test
	public void mainScreenShowsTheSevenTabsAndTheFirstInstallHelp() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		ActionBar bar = activity.getSupportActionBar();
		int[] labels = { R.string.tab_player, R.string.tab_playlist, R.string.tab_artists, R.string.tab_albums,
				R.string.tab_genres, R.string.tab_songs, R.string.tab_devices };
		// Checking the count first catches an extra tab, which the loop below would never look at
		// because it only checks the seven expected positions.
		assertEquals(labels.length, bar.getTabCount());
		for (int i = 0; i < labels.length; i++)
			assertEquals(activity.getString(labels[i]), bar.getTabAt(i).getText());
		// Nothing in the test opens this dialog: setup alone puts the help up, so the latest
		// dialog is the first-install help.
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		assertEquals(activity.getString(R.string.msg_new_install_help_title), shadowOf(help).getTitle().toString());
		TextView body = help.findViewById(R.id.textView);
		assertTrue(body.getText().length() > 0);
	}

	@Test
	public void htmlMessageKeepsItsOwnLinks() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		MessageDialog.createHtmlMessage(R.string.msg_new_install_help_title,
				"Read the <a href=\"https://example.com/guide\">guide</a> or www.example.org", true)
				.show(activity.getSupportFragmentManager(), "DlgMsgBox");
		// Idling the main looper lets the fragment transaction run, so the dialog exists before it
		// is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Spanned text = (Spanned) ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView)).getText();
		TreeSet<String> links = new TreeSet<>();
		// Each span becomes a "text=url" pair. The TreeSet sorts them, so the assertion does not
		// rest on span order. The bare address gets an added http scheme, while the anchor keeps
		// its own URL.
		for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class))
			links.add(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)) + "=" + link.getURL());
		assertEquals("[guide=https://example.com/guide, www.example.org=http://www.example.org]", links.toString());
	}

	@Test
	public void theServiceScansTheMusicFolderThatTheFirstRunAdds() {
		// the database, created with the application, adds the volume's Music folder and asks for its scan
		MusicInfoDatabase db = MusicInfoDatabase.getInstance();
		MediaDevice local = db.getDevices()[0];
		MediaPath music = db.getPaths(local.id)[0];
		assertEquals("sdcard0", local.name);
		assertEquals("/Music/", music.path);
		assertEquals(0, music.syncState);

		// runUntil polls for up to 20000 ms until the service has moved the path's sync state from
		// 0 to 1. It returns false on timeout, which fails the assertion.
		assertTrue(host.runUntil(() -> db.getPath(music.id).syncState == 1, 20000));
	}
}
