/*
 * Opens the help screen the way a user does, through the Help menu item of the main screen, and
 * drives its index fragment. For each entry it checks that the page shown matches the raw HTML
 * resource rendered by Html.fromHtml, that the action bar title matches, and how the index is
 * shown or hidden. It also checks that the page or the index survives recreating the activity, and
 * that a wide landscape layout shows the index beside a page, with the overview already open.
 */
package com.norritia.musicplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Help, opened from the main screen's menu: its index and the page of each entry. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
	/**
	 * Entry i of the help_indexes array must open PAGES[i], so this order and the array's order
	 * must match.
	 */
	static final int[] PAGES = { R.raw.overview, R.raw.faq, R.raw.support, R.raw.buy_premium, R.raw.about, R.raw.ackn };
	private final ServiceHost host = new ServiceHost();

	@After
	public void tearDown() throws Exception {
		host.destroy();
	}

	@Test
	public void eachIndexEntryOpensItsPage() {
		ActivityController<HelpActivity> screen = open(Robolectric.buildActivity(MainActivity.class).setup().get());
		HelpActivity help = screen.get();
		String[] titles = help.getResources().getStringArray(R.array.help_indexes);
		for (int i = 0; i < PAGES.length; i++) {
			clickEntry(help, i);
			assertEquals(page(PAGES[i]), shownPage(help));
			assertEquals(titles[i], help.getSupportActionBar().getTitle());
			// In the one-pane layout a page hides the index, and Back shows the index again.
			assertEquals(View.GONE, help.findViewById(R.id.helpIndex).getVisibility());
			help.onBackPressed();
			assertEquals(View.VISIBLE, help.findViewById(R.id.helpIndex).getVisibility());
		}
		// the page shown is kept when the screen is made again, e.g. on rotation
		clickEntry(help, 1);
		// recreate rebuilds the activity as a configuration change would, so the FAQ page and its
		// title must come from saved state.
		help = screen.recreate().get();
		assertEquals(page(R.raw.faq), shownPage(help));
		assertEquals(titles[1], help.getSupportActionBar().getTitle());
		// and the index, once back on it
		help.onBackPressed();
		// The recreate after Back checks that the index, and not a page, is what gets restored.
		help = screen.recreate().get();
		assertEquals(View.VISIBLE, help.findViewById(R.id.helpIndex).getVisibility());
		assertEquals(View.GONE, help.findViewById(R.id.helpContainer).getVisibility());
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
	public void twoPanesShowTheIndexBesideThePage() {
		HelpActivity help = open(Robolectric.buildActivity(MainActivity.class).setup().get()).get();
		// The two-pane layout opens on the overview before any entry is clicked.
		assertEquals(page(R.raw.overview), shownPage(help));
		clickEntry(help, 4);
		assertEquals(page(R.raw.about), shownPage(help));
		assertEquals(View.VISIBLE, help.findViewById(R.id.helpIndex).getVisibility());
	}

	/** The Help menu item of the main screen, and the help screen it starts. */
	static ActivityController<HelpActivity> open(MainActivity main) {
		// clickMenuItem returns false when no item with this id can be clicked, so the menu must
		// offer Help.
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_help));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records the started intent, so the help activity is built here from
		// that same intent.
		return Robolectric.buildActivity(HelpActivity.class, intent).setup();
	}

	static void clickEntry(HelpActivity help, int position) {
		ListView index = ((ListFragment) help.getSupportFragmentManager().findFragmentById(R.id.helpIndex)).getListView();
		// The view passed is null and the position also serves as the item id.
		index.performItemClick(null, position, position);
		// Idling the main looper runs the posted fragment work, so the new page is in place before
		// it is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String shownPage(HelpActivity help) {
		View page = help.getSupportFragmentManager().findFragmentById(R.id.helpContainer).getView();
		// Follows first children down until it reaches a TextView, so the page's text view must
		// lie on that chain.
		while (!(page instanceof TextView))
			page = ((ViewGroup) page).getChildAt(0);
		return ((TextView) page).getText().toString();
	}

	static String page(int raw) {
		return Html.fromHtml(MainApp.readRawResource(raw)).toString();
	}
}
