package com.mirevan.sync;

import android.os.Environment;

import com.mirevan.utils.PathUtils;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;

/** The host's part for tests that copy database files. */
public class TestStorage {

	/**
	 * Mounts external storage, and points PathUtils' database folder at the one DbExportRestore
	 * read when its class loaded: on a phone both are read once, but Robolectric gives every test
	 * a new folder while classes stay loaded.
	 */
	public static void mount() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Field folder = DbExportRestore.class.getDeclaredField("DATABASE_DIRECTORY");
		folder.setAccessible(true);
		PathUtils.DIRECTORY_DATABASE = ((File) folder.get(null)).getPath() + File.separator;
	}
}
