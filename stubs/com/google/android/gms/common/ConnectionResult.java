package com.google.android.gms.common;

/**
 * Stand-in for Google Play services (the phone's host program, not served here): the status
 * codes that the app reads.
 */
public class ConnectionResult {
	public static final int SUCCESS = 0;
}
