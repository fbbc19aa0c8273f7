package com.norritia.remote;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's Google Play services, the host's part: they are present and give a token to an account. */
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
		/** An account named renew... must first grant the app access again. */
		@Implementation
		public static String getToken(Context context, String accountName, String scope) throws UserRecoverableAuthException {
			if (accountName.startsWith("renew"))
				throw new UserRecoverableAuthException("NeedPermission", new Intent());
			return "token-" + accountName;
		}
	}
}
