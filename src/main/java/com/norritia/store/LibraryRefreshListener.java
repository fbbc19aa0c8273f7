package com.norritia.store;

import android.app.Activity;

import com.norritia.billing.BillingHelper;

/**
 * The "Buy now" button of the buy-premium reminder.
 */
public class LibraryRefreshListener {
	/**
	 * Starts the purchase of the premium version.
	 */
	public static void openPurchase(Activity activity) {
		BillingHelper.startDonation(activity);
	}
}
