package com.mirevan.sync;

import android.accounts.AccountManager;

/**
 * Base of the screens that sign in to Google.
 */
public class SyncActivity extends GoogleCalendar {

	public static final int REQUEST_ACCOUNT_PICKER = 21;

	/** Opens the Google account chooser; the pick comes back with REQUEST_ACCOUNT_PICKER. */
	public void launchGooglePicker() {
		startActivityForResult(AccountManager.newChooseAccountIntent(null, null,
				new String[]{"com.google"}, null, null, null, null), REQUEST_ACCOUNT_PICKER);
	}
}
