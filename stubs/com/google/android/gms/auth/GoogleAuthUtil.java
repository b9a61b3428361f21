package com.google.android.gms.auth;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Play services' token source (play-services-auth, not served): issues a new random
 * OAuth token to a signed-in account.
 */
public final class GoogleAuthUtil {
	public static String getToken(Context context, String accountName, String scope) {
		// Never fails, unlike the real call.
		return UUID.randomUUID().toString();
	}
}
