/*
 * Callers set the listener and the permissions, then call check. If every permission is already
 * held, check calls onPermissionGranted at once; otherwise it registers a one-time launcher for
 * the missing ones. onResult unregisters that launcher and reports either a grant or the list of
 * denied permissions.
 */
package com.mirevan.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Map;

/**
 * Asks for the permissions that are not granted yet and tells the listener the outcome. The
 * answer comes back through the activity's result registry, so the activity forwards nothing.
 */
public class PermissionClass {

	/**
	 * Shared by all instances, so each launcher key is unique, e.g. PermissionClass#0 and then
	 * PermissionClass#1.
	 */
	private static int keyCount;

	private final Activity activity;
	private PermissionListener listener;
	private String[] permissions = new String[0];
	private ActivityResultLauncher<String[]> launcher;

	public PermissionClass(Activity activity) {
		this.activity = activity;
	}

	public PermissionClass setPermissionListener(PermissionListener listener) {
		this.listener = listener;
		return this;
	}

	public PermissionClass setPermissions(String... permissions) {
		this.permissions = permissions;
		return this;
	}

	public void check() {
		ArrayList<String> missing = new ArrayList<>();
		for (String permission : permissions)
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
				missing.add(permission);
		if (missing.isEmpty()) {
			listener.onPermissionGranted();
			return;
		}
		// Registering on the registry directly works after the activity has started, but the
		// activity must be a ComponentActivity or the cast throws.
		launcher = ((ComponentActivity) activity).getActivityResultRegistry().register("PermissionClass#" + keyCount++,
				new ActivityResultContracts.RequestMultiplePermissions(), this::onResult);
		launcher.launch(missing.toArray(new String[0]));
	}

	private void onResult(Map<String, Boolean> result) {
		launcher.unregister();
		ArrayList<String> denied = new ArrayList<>();
		for (Map.Entry<String, Boolean> entry : result.entrySet())
			if (!entry.getValue()) denied.add(entry.getKey());
		if (denied.isEmpty()) listener.onPermissionGranted();
		else listener.onPermissionDenied(denied);
	}
}
