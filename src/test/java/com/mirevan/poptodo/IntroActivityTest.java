/*
 * Tests IntroActivity: launcher routing by the "isIntro" pref, paging with indicators and a skip
 * button, the permission button, the Google account pick followed by a Drive restore, the
 * rationale and settings paths through PermissionDialog, and pressing back twice to leave. Each
 * test gets a fresh IntroActivity from setUp. grant adds permissions on the application's shadow,
 * so later permission checks in the activity see them.
 */
package com.mirevan.poptodo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.mirevan.permission.PermissionDialog;
import com.mirevan.sync.RestoreSyncGDrive;
import com.mirevan.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

	/**
	 * The order matters: the permission button requests storage first, then accounts.
	 */
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE, ACCOUNTS = Manifest.permission.GET_ACCOUNTS;
	private IntroActivity intro;

	@Before
	public void setUp() {
		intro = Robolectric.setupActivity(IntroActivity.class);
	}

	private void click(View view) {
		view.performClick();
		// Runs work the click posted to the main looper, such as a page change or a dialog, before
		// the asserts.
		ShadowLooper.idleMainLooper();
	}

	private void grant(String... permissions) {
		shadowOf(intro.getApplication()).grantPermissions(permissions);
	}

	@Test
	public void launcherOpensIntroUntilSaved() {
		// With scopedStorage saved, the launcher skips the storage move and reaches the intro
		// check.
		Utils.savePrefs("scopedStorage", true);
		PopToDoActivity main = Robolectric.setupActivity(PopToDoActivity.class);
		assertEquals(IntroActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		Utils.savePrefs("isIntro", true);
		// Once isIntro is saved, the launcher starts no other screen.
		assertNull(shadowOf(Robolectric.setupActivity(PopToDoActivity.class)).getNextStartedActivity());
	}

	@Test
	public void pagingAndSkip() {
		ViewPager pager = intro.findViewById(R.id.intro_pager);
		assertTrue(intro.findViewById(R.id.intro_indicator1).isSelected());
		// Skip is hidden on the first page and is clicked later on the second.
		assertEquals(View.GONE, intro.findViewById(R.id.intro_skip).getVisibility());
		click(intro.findViewById(R.id.intro_next));
		assertEquals(1, pager.getCurrentItem());
		assertTrue(intro.findViewById(R.id.intro_indicator2).isSelected());
		assertFalse(intro.findViewById(R.id.intro_indicator1).isSelected());
		click(intro.findViewById(R.id.intro_prev));
		assertEquals(0, pager.getCurrentItem());
		assertEquals(View.VISIBLE, intro.findViewById(R.id.intro_next).getVisibility());
		click(intro.findViewById(R.id.intro_next));
		// Skipping saves isIntro and finishes the intro.
		click(intro.findViewById(R.id.intro_skip));
		assertTrue(Utils.pref.getBoolean("isIntro", false));
		assertTrue(intro.isFinishing());
	}

	@Test
	public void permissionButtonAsksForBothOrSaysGranted() {
		click(intro.findViewById(R.id.permission_confirm));
		assertArrayEquals(new String[]{STORAGE, ACCOUNTS}, shadowOf(intro).getLastRequestedPermission().requestedPermissions);
		grant(STORAGE, ACCOUNTS);
		click(intro.findViewById(R.id.permission_confirm));
		// With both permissions granted, the button shows the permission_20 toast instead of
		// asking again.
		assertEquals(intro.getString(R.string.permission_20), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void accountPickRestoresFromDriveAndFinishes() {
		grant(STORAGE, ACCOUNTS);
		click(intro.findViewById(R.id.intro_account));
		ShadowActivity.IntentForResult picker = shadowOf(intro).getNextStartedActivityForResult();
		// The account picker uses request code 21.
		assertEquals(21, picker.requestCode);
		// The picked name is saved under ACCOUNT_NAME before the restore starts.
		shadowOf(intro).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
		assertEquals("me@example.com", Utils.pref.getString("ACCOUNT_NAME", null));
		ShadowActivity.IntentForResult restore = shadowOf(intro).getNextStartedActivityForResult();
		assertEquals(RestoreSyncGDrive.class.getName(), restore.intent.getComponent().getClassName());
		// The Drive restore opens in mode 0 with request code 25, and the intro finishes only when
		// it returns OK.
		assertEquals(0, restore.intent.getIntExtra("mode", -1));
		assertEquals(25, restore.requestCode);
		assertFalse(intro.isFinishing());
		shadowOf(intro).receiveResult(restore.intent, Activity.RESULT_OK, null);
		assertTrue(intro.isFinishing());
	}

	private PermissionDialog confirmDialog() {
		PermissionDialog dialog = (PermissionDialog) ShadowDialog.getLatestDialog();
		// The dialog is not done until its OK button is pressed.
		assertFalse(dialog.isDone());
		click(dialog.findViewById(R.id.permission_ok));
		assertTrue(dialog.isDone());
		return dialog;
	}

	@Test
	public void deniedOnceExplainsThenAsksAgainAndPicks() {
		grant(ACCOUNTS);
		// Accounts is granted and storage has a rationale, so confirming the dialog requests
		// storage alone.
		shadowOf(intro.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		click(intro.findViewById(R.id.intro_account));
		confirmDialog();
		ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
		assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
		grant(STORAGE);
		// Robolectric does not send the permission result, so it is passed in by hand; the account
		// picker then opens with code 21.
		intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(21, shadowOf(intro).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void deniedForGoodOpensSettings() {
		click(intro.findViewById(R.id.intro_account));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Dismissing the dialog without OK starts nothing.
		dialog.dismiss();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(intro).getNextStartedActivityForResult());
		click(intro.findViewById(R.id.intro_account));
		// With neither permission granted and no rationale, confirming opens the app's details
		// settings with request code 20 instead of asking.
		confirmDialog();
		ShadowActivity.IntentForResult settings = shadowOf(intro).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
		assertEquals(20, settings.requestCode);
	}

	@Test
	public void backTwiceLeaves() {
		// The first back press only shows the diary_30 toast; the second finishes the screen.
		intro.onBackPressed();
		assertFalse(intro.isFinishing());
		assertEquals(intro.getString(R.string.diary_30), ShadowToast.getTextOfLatestToast());
		intro.onBackPressed();
		assertTrue(intro.isFinishing());
	}
}
