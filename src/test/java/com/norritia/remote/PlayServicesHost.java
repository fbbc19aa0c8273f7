package com.norritia.remote;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's Google Play services, the host's part: they are present and give a token to any account. */
public final class PlayServicesHost {
	@Implements(GooglePlayServicesUtil.class)
	public static class Available {
		@Implementation
		public static int isGooglePlayServicesAvailable(Context context) {
			return ConnectionResult.SUCCESS;
		}
	}

	@Implements(GoogleAuthUtil.class)
	public static class Tokens {
		@Implementation
		public static String getToken(Context context, String accountName, String scope) {
			return "token-" + accountName;
		}
	}
}
