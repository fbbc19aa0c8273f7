/*
 * Covers the free and paid behaviour by setting PlayBilling's static "paid" flag through
 * reflection, then opening MainActivity, clicking Donate, and checking the stored user id, the
 * options menu, the dialogs shown on later starts and the help page. The reminder test writes 400
 * remote tracks, lets two seconds of main-looper time pass, and answers the buy dialog. tearDown
 * clears the flag and destroys the host, because the flag is static and would reach later tests.
 */
package com.norritia.musicplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.widget.TextView;

import com.actionbarsherlock.widget.SherlockSpinner;
import com.android.vending.billing.PlayBilling;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

/** The free and the premium version: the Donate menu, the purchase, the thanks, the buy reminder. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
	private final ServiceHost host = new ServiceHost();

	@After
	public void tearDown() throws Exception {
		setPaid(false);
		host.destroy();
	}

	@Test
	public void unpaidStaysFreeWithTheDonateItem() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(MainApp.hasValidUserId);
		assertNotNull(menu(main).findItem(R.id.menu_donate));
		// clickMenuItem is true only when the item exists and the activity handled it.
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_donate));
		// Idling lets the purchase answer arrive before the user id is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(MainApp.hasValidUserId);
		assertEquals("", MainApp.getPrefString("keyUserId"));
	}

	@Test
	public void paidPurchaseMakesThePremiumVersion() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The flag is set after the activity starts and before the click, so only the purchase
		// sees a paid answer.
		setPaid(true);
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_donate));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(MainApp.hasValidUserId);
		assertTrue(MainApp.isValidUuid(MainApp.getPrefString("keyUserId")));
		// Once a valid id is stored, the menu no longer offers Donate.
		assertNull(menu(main).findItem(R.id.menu_donate));
		// the next start thanks the user, once; help shows the thanks page instead of the offer
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(latestDialogText().contains("You have premium"));
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The thanks dialog is shown only once, so the second restart shows other text.
		assertFalse(latestDialogText().contains("You have premium"));
		HelpActivity help = HelpTest.open(main).get();
		HelpTest.clickEntry(help, 3);
		assertEquals(HelpTest.page(R.raw.premium_thanks), HelpTest.shownPage(help));
	}

	@Test
	public void reminderAfterRemoteLibraryLimitRemindsLater() {
		MusicInfoDatabase db = MusicInfoDatabase.getInstance();
		int device = Shell.addServer("nas", 2, 0, "/music");
		// One transaction around the 400 inserts keeps the writes in a single commit.
		db.getWritableDatabase().beginTransaction();
		for (int i = 0; i < 400; i++) {
			TrackInfo track = new TrackInfo();
			track.title = "Song " + i;
			// Every text field gets an empty string rather than staying null.
			track.artist = track.album = track.genre = track.albumArtist = track.year = "";
			track.file.deviceId = device;
			track.file.filePath = "/music/" + i + ".mp3";
			db.saveTrackInfo(track, 0);
		}
		db.getWritableDatabase().setTransactionSuccessful();
		db.getWritableDatabase().endTransaction();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Two seconds of looper time let the delayed reminder appear; 400 remote tracks are enough
		// to bring it up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		BuyNowDialog reminder = (BuyNowDialog) main.getSupportFragmentManager().findFragmentByTag("DlgBuyNow");
		((SherlockSpinner) reminder.getView().findViewById(R.id.spinner_remind)).setSelection(3);
		reminder.getView().findViewById(R.id.dlg_button_remind_later).performClick();
		// Spinner position 3 is saved as 4; the default of 1 in the lookup would show if nothing
		// was saved.
		assertEquals(4, MainApp.getPrefInt("keyBuyMsgInt", 1));
		// not again within those days
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(main.getSupportFragmentManager().findFragmentByTag("DlgBuyNow"));
	}

	/** The options menu as the window builds and prepares it. */
	private static Menu menu(MainActivity main) {
		Menu menu = new RoboMenu(main);
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	private static String latestDialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Reads the dialog's text view with id textView, which the thanks check relies on.
		return ((TextView) dialog.findViewById(R.id.textView)).getText().toString();
	}

	/** The billing stand-in answers paid only when a test says so. */
	private static void setPaid(boolean paid) throws Exception {
		Field field = PlayBilling.class.getDeclaredField("paid");
		field.setAccessible(true);
		// The field is static, so the target object is null.
		field.setBoolean(null, paid);
	}
}
