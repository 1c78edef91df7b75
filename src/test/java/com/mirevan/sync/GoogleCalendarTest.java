/*
 * Tests SyncActivity's Google Calendar flow against a local GoogleApiServer, started per test for
 * one account, whose URL is saved under GoogleCalendar.API_ROOT_URL. mID picks the request task's
 * action as these tests use it: 1 creates the calendar, 2 adds an event, 3 lists events. The tests
 * run MakeRequestTask.doInBackground directly to check results synchronously and poll with await
 * for work the activity starts itself. They also cover keeping an IOException when the server is
 * gone, and the permission, then account chooser, path.
 */
package com.mirevan.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.api.services.calendar.model.CalendarListEntry;
import com.mirevan.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.Callable;

import googleapis.GoogleApiServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleCalendarTest {

	/**
	 * Static so tearDown can stop whichever server signIn started last.
	 */
	static GoogleApiServer server;

	/** Signs in as the account, as GoogleAuthUtil and the app's prefs need, against the stand-in. */
	static void signIn(String account, String key) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		server = GoogleApiServer.start(app.getCacheDir(), 0, account);
		// The account type com.google makes AccountManager list it as a Google account.
		shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
		Utils.savePrefs(key, account);
		Utils.savePrefs(GoogleCalendar.API_ROOT_URL, server.url());
	}

	/** Runs the main looper until done holds, waiting for the app's background work. */
	static void await(Callable<Boolean> done) throws Exception {
		// Up to 400 passes of 25 ms, about 10 s. It does not assert, so callers check the result
		// themselves afterwards.
		for (int i = 0; i < 400 && !done.call(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private SyncActivity start(String account, int mID) throws Exception {
		signIn(account, GoogleCalendar.CALENDAR_ACCOUNT_NAME);
		// Granted before the screen is built, so getResultsFromApi goes ahead without asking.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		SyncActivity activity = Robolectric.buildActivity(SyncActivity.class).setup().get();
		activity.initCalendarCredential();
		// mID must be set before getResultsFromApi, which starts the request.
		activity.mID = mID;
		activity.getResultsFromApi();
		return activity;
	}

	private CalendarListEntry find(SyncActivity activity, String summary) throws Exception {
		// Queries the server through the activity's own calendar service and gives null when no
		// calendar has that summary.
		for (CalendarListEntry entry : activity.mCalendarService.calendarList().list().execute().getItems())
			if (entry.getSummary().equals(summary)) return entry;
		return null;
	}

	@Test
	public void createsTheCalendarWithItsColourOnceAndFailedRequestsKeepTheirError() throws Exception {
		SyncActivity activity = start("other@mail.example", 1);
		await(() -> find(activity, "owner@mail.example") != null && find(activity, "owner@mail.example").getBackgroundColor() != null);
		assertEquals("#0000ff", find(activity, "owner@mail.example").getBackgroundColor());
		// A second run with mID still 1 creates nothing more, so the list stays at two entries.
		activity.new MakeRequestTask(activity.mCalendarCredential).doInBackground(null);
		assertEquals(2, activity.mCalendarService.calendarList().list().execute().getItems().size());

		server.stop();
		GoogleCalendar.MakeRequestTask offline = activity.new MakeRequestTask(activity.mCalendarCredential);
		// With the server stopped, doInBackground returns null and keeps the IOException in
		// mLastError.
		assertNull(offline.doInBackground(null));
		assertTrue(offline.mLastError instanceof IOException);
	}

	@Test
	public void addedEventIsListedAndNoCalendarIsCreatedBesideTheOwners() throws Exception {
		SyncActivity activity = start("owner@mail.example", 2);
		GoogleCalendar.MakeRequestTask list = activity.new MakeRequestTask(activity.mCalendarCredential);
		// mID stays 2 until the background task has stored the event
		await(() -> !list.getEvent().startsWith("0"));
		activity.mID = 3;
		// Clearing eventStrings leaves only what the synchronous listing run adds next.
		list.eventStrings.clear();
		list.doInBackground(null);
		assertEquals(1, list.eventStrings.size());
		// The one listed event is the one added under mID 2, identified by its title.
		assertTrue(list.eventStrings.get(0).startsWith("구글 캘린더 테스트"));

		activity.mID = 1;
		activity.new MakeRequestTask(activity.mCalendarCredential).doInBackground(null);
		// Signed in as the owner, mID 1 creates no calendar beside the existing one.
		assertEquals(1, activity.mCalendarService.calendarList().list().execute().getItems().size());
	}

	@Test
	public void accountsPermissionThenChosenAccountLetTheRequestGoOn() throws Exception {
		// The name goes under ACCOUNT_NAME, not CALENDAR_ACCOUNT_NAME, and GET_ACCOUNTS is not
		// granted, so the request first asks for the permission.
		signIn("owner@mail.example", "ACCOUNT_NAME");
		SyncActivity activity = Robolectric.buildActivity(SyncActivity.class).setup().get();
		activity.initCalendarCredential();
		activity.mID = 2;
		activity.getResultsFromApi();
		assertEquals(GoogleCalendar.REQUEST_PERMISSION_GET_ACCOUNTS, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		// The permission result is passed in by hand; granting it opens the account chooser.
		activity.onRequestPermissionsResult(GoogleCalendar.REQUEST_PERMISSION_GET_ACCOUNTS,
				new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{PackageManager.PERMISSION_GRANTED});

		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GoogleCalendar.REQUEST_ACCOUNT_PICKER_CALENDAR, chooser.requestCode);
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "owner@mail.example"));
		// The chosen account is saved under CALENDAR_ACCOUNT_NAME, and the request then goes on to
		// list events.
		assertEquals("owner@mail.example", Utils.pref.getString(GoogleCalendar.CALENDAR_ACCOUNT_NAME, null));
		GoogleCalendar.MakeRequestTask list = activity.new MakeRequestTask(activity.mCalendarCredential);
		await(() -> !list.getEvent().startsWith("0"));
		assertEquals(1, list.eventStrings.size());
	}
}
