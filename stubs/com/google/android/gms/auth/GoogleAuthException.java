package com.google.android.gms.auth;

/** Stand-in for Google Play services' sign-in (not served here): a failed sign-in. */
public class GoogleAuthException extends Exception {
	public GoogleAuthException(String message) {
		super(message);
	}
}
