package com.mirevan.permission;

import java.util.ArrayList;

/** Told by PermissionClass whether the asked permissions are granted. */
public interface PermissionListener {

	void onPermissionGranted();

	void onPermissionDenied(ArrayList<String> deniedPermissions);
}
