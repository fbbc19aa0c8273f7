/*
 * Tests the settings screen reached from MainActivity's menu, and what it does to the main screen.
 * openSettings clicks the menu item, takes the started intent and builds a PrefActivity from it.
 * click and choose tap a preference row and, for list settings, an entry in the dialog that opens.
 * back delivers the settings' result to the main screen, expects it to finish and start itself
 * again, and builds the new MainActivity from that intent. Each test ends by destroying its
 * ServiceHost.
 */
package com.norritia.musicplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Settings as the user changes them from the main screen's menu, and the main screen they shape. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Only destroy is used here; it closes the database instance so it does not carry over to the
	 * next test.
	 */
	private final ServiceHost host = new ServiceHost();

	@After
	public void tearDown() throws Exception {
		host.destroy();
	}

	@Test
	public void themeAndTextSizeRestartTheMainScreen() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PrefActivity prefs = openSettings(main);
		choose(prefs, R.string.pref_theme, "Light");
		// the settings restart in the new theme, and so does the main screen on return
		assertTrue(prefs.isFinishing());
		main = back(main);
		// The light theme's stop icon shows that the theme attribute now resolves from the new
		// theme.
		assertEquals(R.drawable.ic_btn_stop_light, MainApp.getThemeAttrResId(main, R.attr.icon_media_stop));

		// Sizes under the current setting, compared after the change.
		float[] small = deviceRowSizes(main);
		prefs = openSettings(main);
		choose(prefs, R.string.pref_text_size, "Medium");
		// Unlike a theme change, a text size change keeps the settings screen open.
		assertFalse(prefs.isFinishing());
		main = back(main);
		float[] medium = deviceRowSizes(main);
		float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, main.getResources().getDisplayMetrics());
		assertArrayEquals(new float[] { 18 * sp, 13 * sp }, medium, 0.01f);
		assertTrue(small[0] < medium[0] && small[1] < medium[1]);
	}

	/** The title and second-line text sizes of the Devices tab's first row. */
	private static float[] deviceRowSizes(MainActivity main) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
		// The pager's last page holds the Devices tab, whose first row supplies the sizes.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		// Idling lets the new page be created and laid out before its views are read.
		shadowOf(Looper.getMainLooper()).idle();
		return new float[] { ((TextView) pager.findViewById(R.id.item_title)).getTextSize(),
				((TextView) pager.findViewById(R.id.item_desc)).getTextSize() };
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
	public void dualPaneShowsThePlayerBesideTheLists() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.playerContainer) instanceof PlayerFragment);
		// Six tabs while the player sits beside them; the same count becomes seven once dual pane
		// is off.
		assertEquals(6, main.getSupportActionBar().getTabCount());

		PrefActivity prefs = openSettings(main);
		click(prefs, R.string.pref_dual_pane_left);
		main = back(main);
		ViewGroup root = (ViewGroup) main.findViewById(R.id.viewPager).getRootView().findViewById(android.R.id.content);
		// With the left-side setting on, the player container becomes the first child of the
		// content's first view.
		assertEquals(R.id.playerContainer, ((ViewGroup) root.getChildAt(0)).getChildAt(0).getId());

		prefs = openSettings(main);
		click(prefs, R.string.pref_dual_pane);
		// Turning dual pane off disables the left-side setting that depends on it.
		assertFalse(prefs.findPreference(prefs.getString(R.string.pref_dual_pane_left)).isEnabled());
		main = back(main);
		assertNull(main.findViewById(R.id.playerContainer));
		assertEquals(7, main.getSupportActionBar().getTabCount());
	}

	/** The Settings menu item, and the settings screen it starts. */
	private static PrefActivity openSettings(MainActivity main) {
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_settings));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PrefActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PrefActivity.class, intent).setup().get();
	}

	/** Back from the settings: the result reaches the main screen, which restarts when a setting asks for it. */
	private static MainActivity back(MainActivity main) {
		// Request code 100 with a cancelled result still makes the main screen restart.
		main.onActivityResult(100, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static void click(PrefActivity prefs, int key) {
		Preference pref = prefs.findPreference(prefs.getString(key));
		ListView list = prefs.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == pref)
				list.performItemClick(null, i, adapter.getItemId(i));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a list setting and picks the entry shown as the given text. */
	private static void choose(PrefActivity prefs, int key, String entry) {
		click(prefs, key);
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (entry.equals(items.getItemAtPosition(i).toString()))
				items.performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
