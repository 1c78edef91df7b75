package com.mirevan.poptodo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirevan.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * The start (README): opens the launcher, or the activity named by -Dactivity, under
 * Robolectric and prints what its screen shows, then each screen that it starts. Run with mvn test -Dtest=ShowScreen.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {

	@Test
	public void show() throws Exception {
		String name = System.getProperty("activity", PopToDoActivity.class.getName());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a phone
		// -Dpref.<key>=<value> is saved as a pref (true/false as a boolean); -Daccount=<name> puts that
		// Google account on the device; -Dgrant=<permission,...> grants as the user would.
		for (String key : System.getProperties().stringPropertyNames()) {
			String value = System.getProperty(key);
			if (key.startsWith("pref.") && value.matches("true|false")) Utils.savePrefs(key.substring(5), Boolean.parseBoolean(value));
			else if (key.startsWith("pref.")) Utils.savePrefs(key.substring(5), value);
		}
		if (System.getProperty("account") != null)
			Shadows.shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(System.getProperty("account"), "com.google"));
		if (System.getProperty("grant") != null)
			Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(System.getProperty("grant").split(","));
		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
		// Follows the screens that each one starts, as the phone would show them.
		for (int hop = 0; intent != null && intent.getComponent() != null && hop < 5; hop++) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			// lets the screen's timers and background work run for a while
			for (int i = 0; i < 20 && Shadows.shadowOf(activity).peekNextStartedActivity() == null; i++) {
				ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
				Thread.sleep(100);
			}
			System.out.println("== " + type.getSimpleName());
			print(activity.getWindow().getDecorView(), "");
			if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
			intent = Shadows.shadowOf(activity).getNextStartedActivity();
		}
	}

	private void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
		if (!id.isEmpty() || !text.isEmpty())
			System.out.println(indent + view.getClass().getSimpleName() + " " + id + (text.isEmpty() ? "" : " \"" + text + "\""));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
