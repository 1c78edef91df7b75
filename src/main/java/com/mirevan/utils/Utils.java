/*
 * Holds app-wide static state (the private "PopToDo" preferences, one shared editor and a
 * DatabaseHelper) plus small helpers for night-mode colours, toasts, a press animation,
 * FileProvider URIs and starting screens with a transition. init must run before savePrefs, pref
 * or db are used, because all three stay null until then. The theme helpers read the night bits of
 * the current configuration, so a dark colour is applied only while the system is in night mode.
 */
package com.mirevan.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.mirevan.poptodo.R;
import com.mirevan.sqlite.DatabaseHelper;

import java.io.File;

public class Utils {

	/**
	 * Null until init runs; calling init again replaces this, edit and db with fresh objects.
	 */
	public static SharedPreferences pref;
	/**
	 * A single editor serves every savePrefs call, and each put is committed at once.
	 */
	public static SharedPreferences.Editor edit;
	public static DatabaseHelper db;
	/** Path of the image picked in the gallery or taken with the camera. */
	public static String picImage = "";

	public static void init(Context context) {
		pref = context.getSharedPreferences("PopToDo", Context.MODE_PRIVATE);
		edit = pref.edit();
		db = new DatabaseHelper(context);
	}

	public static void applyTheme() {
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
	}

	/**
	 * Masking with UI_MODE_NIGHT_MASK keeps the other uiMode bits out of the comparison.
	 */
	private static boolean isDarkTheme(Activity activity) {
		return (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
				== Configuration.UI_MODE_NIGHT_YES;
	}

	public static void darkThemeNavigationBarColor(Activity activity) {
		if (isDarkTheme(activity))
			activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.dark_background));
	}

	public static void setDarkPhoto(Activity activity) {
		if (isDarkTheme(activity))
			activity.getWindow().setBackgroundDrawableResource(R.color.dark_background);
	}

	public static void savePrefs(String key, String value) {
		// commit writes synchronously, so a read right after it sees the value; its boolean result
		// is dropped here.
		edit.putString(key, value).commit();
	}

	public static void savePrefs(String key, boolean value) {
		edit.putBoolean(key, value).commit();
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void ShowToast(Context context, String message) {
		showToast(context, message);
	}

	public static void playAnimateButton(View view) {
		// Shrinks to 90% over 80 ms, then returns to full size over another 80 ms, 160 ms in all.
		view.animate().scaleX(0.9f).scaleY(0.9f).setDuration(80)
				.withEndAction(() -> view.animate().scaleX(1f).scaleY(1f).setDuration(80)).start();
	}

	public static void customStatusBarColor(Activity activity, int colorRes) {
		activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorRes));
	}

	public static Uri getFileUri(Context context, File file) {
		// The authority is the package name plus ".fileprovider", e.g.
		// "com.mirevan.poptodo.fileprovider"; getUriForFile throws IllegalArgumentException if no
		// FileProvider is registered under it.
		return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
	}

	/** No purchase code exists in the app: it is never premium. */
	public static boolean isPremium() {
		return false;
	}

	public static void callActivityForResult(Activity activity, Intent intent, int requestCode, int enterAnim) {
		activity.startActivityForResult(intent, requestCode);
		// overridePendingTransition has to follow the start call; the new screen enters with
		// enterAnim while the current one plays R.anim.hold.
		activity.overridePendingTransition(enterAnim, R.anim.hold);
	}
}
