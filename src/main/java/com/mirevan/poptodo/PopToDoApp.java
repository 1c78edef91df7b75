package com.mirevan.poptodo;

import android.app.Application;

import com.mirevan.utils.PathUtils;
import com.mirevan.utils.Utils;

/**
 * Sets up the app-wide helpers before any screen opens.
 */
public class PopToDoApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		PathUtils.init(this);
		PathUtils.CreateFolder();
		Utils.init(this);
	}
}
