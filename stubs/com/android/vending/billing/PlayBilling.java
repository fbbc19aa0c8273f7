/*
 * STAND-IN for Google Play in-app billing (the Play Store app's billing service and its purchase
 * screen). That service belongs to the host and cannot be had here. This stand-in always answers
 * unpaid: the user owns no purchases, and every purchase flow ends as cancelled by the user.
 * Only test code can make it answer paid, through the package-visible field "paid"; no start,
 * setting or preference of the app changes it.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public final class PlayBilling {
	/** Response codes, as Google Play in-app billing names them. */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	/** Result data of a purchase flow: the response code and the product id bought. */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String INAPP_PURCHASE_SKU = "INAPP_PURCHASE_SKU";

	/** Test hook, for tests only: true makes the stand-in answer paid. */
	static volatile boolean paid = false;

	public interface PurchaseListener {
		/** resultCode is Activity.RESULT_OK or RESULT_CANCELED; data holds the result extras. */
		void onPurchaseFinished(int resultCode, Intent data);
	}

	private PlayBilling() {
	}

	/**
	 * Whether the user owns the product: never, unless a test set paid.
	 */
	public static boolean isPurchased(Context context, String sku) {
		return paid;
	}

	/**
	 * Runs the purchase flow for the product and hands its result to the listener on the main
	 * thread: cancelled by the user, unless a test set paid.
	 */
	public static void launchPurchaseFlow(Activity activity, final String sku, final PurchaseListener listener) {
		final boolean isPaid = paid;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Intent data = new Intent();
				data.putExtra(RESPONSE_CODE, isPaid ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_USER_CANCELED);
				if (isPaid) {
					data.putExtra(INAPP_PURCHASE_SKU, sku);
				}
				listener.onPurchaseFinished(isPaid ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
			}
		});
	}
}
