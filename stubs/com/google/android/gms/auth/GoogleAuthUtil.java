package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Stand-in for Google Play services' sign-in (not served here): gives a token for a Google
 * account that the device's AccountManager holds, and refuses any other.
 */
public class GoogleAuthUtil {

	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
		for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
			if (account.name.equals(accountName))
				return "token-" + Integer.toHexString((accountName + " " + scope).hashCode());
		}
		throw new GoogleAuthException("No Google account " + accountName + " on this device");
	}

	public static void clearToken(Context context, String token) {
	}
}
