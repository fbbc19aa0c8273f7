package com.norritia.billing;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayBilling;
import com.norritia.musicplayer.MainApp;

import java.util.UUID;

/**
 * Buys the premium version through Google Play in-app billing. A paid purchase stores a user id
 * (a UUID) in the preference keyUserId, which is what makes the app premium
 * (MainApp.hasValidUserId).
 */
public class BillingHelper {
	/** Product id of the premium version; the Donate menu buys it too. */
	public static final String SKU_PREMIUM = "premium";
	/** Request code of the purchase flow; MainActivity.onActivityResult hands it back here. */
	public static final int REQUEST_PURCHASE = 101;

	/**
	 * Picks up a purchase made before, e.g. on another device.
	 */
	public static void checkPurchases(Activity activity) {
		if (!MainApp.hasValidUserId && PlayBilling.isPurchased(activity, SKU_PREMIUM)) {
			setPremium();
		}
	}

	public static void startDonation(final Activity activity) {
		PlayBilling.launchPurchaseFlow(activity, SKU_PREMIUM, new PlayBilling.PurchaseListener() {
			@Override
			public void onPurchaseFinished(int resultCode, Intent data) {
				handleActivityResult(activity, REQUEST_PURCHASE, resultCode, data);
			}
		});
	}

	/**
	 * The result of the purchase flow: a paid purchase of the premium product makes the app
	 * premium; anything else changes nothing.
	 */
	public static void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PURCHASE && resultCode == Activity.RESULT_OK && data != null
				&& data.getIntExtra(PlayBilling.RESPONSE_CODE, -1) == PlayBilling.BILLING_RESPONSE_RESULT_OK
				&& SKU_PREMIUM.equals(data.getStringExtra(PlayBilling.INAPP_PURCHASE_SKU))) {
			setPremium();
		}
	}

	private static void setPremium() {
		if (!MainApp.isValidUuid(MainApp.getPrefString("keyUserId"))) {
			MainApp.setPrefString("keyUserId", UUID.randomUUID().toString());
		}
		MainApp.hasValidUserId = true;
	}
}
