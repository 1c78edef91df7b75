/*
 * Runs the RestoreSyncGDrive activity after GoogleCalendarTest.signIn, with the app's cache folder
 * taken as the Drive folder, and reads its result code once it is finishing. One test expects the
 * newest poptodo.* backup to replace the database. The other expects a cancel, a toast and an
 * unchanged database when no backup is there.
 */
package com.mirevan.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.mirevan.poptodo.R;
import com.mirevan.utils.PathUtils;
import com.mirevan.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RestoreSyncGDriveTest {

	private final File drive = RuntimeEnvironment.getApplication().getCacheDir();

	@Before
	public void setUp() throws Exception {
		TestStorage.mount();
		GoogleCalendarTest.signIn("owner@mail.example", "ACCOUNT_NAME");
	}

	@After
	public void tearDown() {
		// The server is shared through GoogleCalendarTest, so each test stops it.
		GoogleCalendarTest.server.stop();
	}

	private int restore() throws Exception {
		Activity activity = Robolectric.buildActivity(RestoreSyncGDrive.class).setup().get();
		GoogleCalendarTest.await(activity::isFinishing);
		return shadowOf(activity).getResultCode();
	}

	private String firstCategory() {
		return Utils.db.getAllCategoryPos().get(0).getCategoryName();
	}

	@Test
	public void restoresTheNewestBackup() throws Exception {
		DbExportRestoreTest.renameFirstCategory("FromDrive");
		// Closed before the copy so that the rename is in the database file itself.
		Utils.db.close();
		Files.copy(PathUtils.DATA_DIRECTORY_DATABASE.toPath(), new File(drive, "poptodo.20240102030405").toPath());
		// The older stamp holds text rather than a database, so only picking the 2024 stamp can
		// give FromDrive.
		Files.write(new File(drive, "poptodo.20230102030405").toPath(), "older".getBytes());
		DbExportRestoreTest.renameFirstCategory("Local");

		assertEquals(Activity.RESULT_OK, restore());
		assertEquals("FromDrive", firstCategory());
	}

	@Test
	public void noBackupCancelsAndKeepsTheDatabase() throws Exception {
		Files.write(new File(drive, "notes.txt").toPath(), "notes".getBytes());
		DbExportRestoreTest.renameFirstCategory("Local");

		assertEquals(Activity.RESULT_CANCELED, restore());
		assertEquals("Local", firstCategory());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.gdrive_no_backup), ShadowToast.getTextOfLatestToast());
	}
}
