package com.mirevan.utils;

import android.content.Context;

import com.mirevan.sqlite.DatabaseHelper;

import java.io.File;

/**
 * The app's folders, all in its external files folder (where ScopedActivity moves the old
 * "PopToDo" folder). Folder paths end with a separator, so callers append a file name.
 */
public class PathUtils {

	public static String DIRECTORY_CAMERA;
	public static String DIRECTORY_DATABASE;
	public static String DIRECTORY_BACKUP;
	/** The app's SQLite file. */
	public static File DATA_DIRECTORY_DATABASE;

	public static void init(Context context) {
		String root = context.getExternalFilesDir(null).getAbsolutePath() + File.separator;
		DIRECTORY_CAMERA = root + "Camera" + File.separator;
		DIRECTORY_DATABASE = root + "Database" + File.separator;
		DIRECTORY_BACKUP = root + "Backup" + File.separator;
		DATA_DIRECTORY_DATABASE = context.getDatabasePath(DatabaseHelper.DATABASE_NAME);
	}

	public static void CreateFolder() {
		new File(DIRECTORY_CAMERA).mkdirs();
		new File(DIRECTORY_DATABASE).mkdirs();
		new File(DIRECTORY_BACKUP).mkdirs();
	}
}
