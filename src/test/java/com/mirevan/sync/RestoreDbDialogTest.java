/*
 * Drives RestoreDbDialog against real backup files. Each backup is a copy of the live database
 * file, taken right after renaming its first category, so the name shows which backup a restore
 * came from. open shows the dialog and pumps the main looper until the list has an adapter.
 * restore taps a row, confirms in the newest dialog and reads the last toast. The tests cover
 * pruning to fifteen backups, a good restore, failed restores and an empty folder.
 */
package com.mirevan.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mirevan.poptodo.PopToDoActivity;
import com.mirevan.poptodo.R;
import com.mirevan.utils.PathUtils;
import com.mirevan.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class RestoreDbDialogTest {
	private PopToDoActivity activity;
	private RestoreDbDialog dialog;

	@Before
	public void setUp() throws Exception {
		// Runs first so storage reads as mounted and PathUtils points at this run's database
		// folder before the activity opens the database.
		TestStorage.mount();
		Utils.savePrefs("scopedStorage", true);
		Utils.savePrefs("isIntro", true);
		activity = Robolectric.setupActivity(PopToDoActivity.class);
	}

	/** A backup of the database with its first category named name. */
	private File backup(String stamp, String name) throws Exception {
		// The rename goes into the live database before the copy, so the backup keeps that name
		// whatever is written later.
		Utils.db.getWritableDatabase().execSQL("UPDATE category SET category_name = ? WHERE category_position = '0'",
				new Object[]{name});
		File file = new File(PathUtils.DIRECTORY_BACKUP + "poptodo." + stamp);
		Files.copy(PathUtils.DATA_DIRECTORY_DATABASE.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return file;
	}

	private ListView open() throws Exception {
		dialog = new RestoreDbDialog(activity);
		dialog.show();
		ListView list = dialog.findViewById(R.id.restore_list);
		// Waits at most 250 × 20 ms, about five seconds, idling the main looper each turn so that
		// work posted back to it can set the adapter.
		for (int i = 0; i < 250 && list.getAdapter() == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		return list;
	}

	private String text(View item, int id) {
		return ((TextView) item.findViewById(id)).getText().toString();
	}

	private String restore(ListView list, int position) {
		list.performItemClick(null, position, position);
		// The row click opens a confirm dialog, and its right button is the one that starts the
		// restore.
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_right).performClick();
		ShadowLooper.idleMainLooper();
		return ShadowToast.getTextOfLatestToast();
	}

	private String firstCategory() {
		return Utils.db.getAllCategoryPos().get(0).getCategoryName();
	}

	@Test
	public void listsTheFifteenNewestBackupsAndDeletesOlderOnes() throws Exception {
		File oldest = backup("20230101000000", "A");
		// Seventeen backups in all: the 0101 one plus 0110 through 0125, each a copy of the same
		// file.
		for (int i = 10; i < 26; i++) backup("202301" + i + "000000", "A");
		File other = new File(PathUtils.DIRECTORY_BACKUP + "notes.txt");
		assertTrue(other.createNewFile());

		ListView list = open();
		// Fifteen backups fill rows 1 to 15, newest first, so row 0 is not a backup, and the two
		// oldest, 0101 and 0110, get deleted.
		assertEquals(16, list.getAdapter().getCount());
		View first = list.getAdapter().getView(1, null, list);
		assertEquals("poptodo.20230125000000", text(first, R.id.restore_name));
		assertTrue(text(first, R.id.restore_date).contains("2023"));
		// Every backup is a copy of one file, so each row shows that byte length divided by 1024
		// with integer division.
		assertEquals(PathUtils.DATA_DIRECTORY_DATABASE.length() / 1024 + "kB", text(first, R.id.restore_size));
		assertEquals("poptodo.20230111000000", text(list.getAdapter().getView(15, null, list), R.id.restore_name));
		assertFalse(oldest.exists());
		assertFalse(new File(PathUtils.DIRECTORY_BACKUP + "poptodo.20230110000000").exists());
		// Only poptodo.* files are pruned, and other files in the folder stay.
		assertTrue(other.exists());
	}

	@Test
	public void confirmRestoresTheChosenBackup() throws Exception {
		backup("20230101000000", "Older");
		backup("20230102000000", "Newer");

		// Row 1 is the newest backup, Newer, so row 2 is Older, while the live database still
		// holds Newer from the last copy.
		assertEquals(activity.getString(R.string.backup_51), restore(open(), 2));
		assertEquals("Older", firstCategory());
		assertNotNull(Utils.pref.getString("SAVE_TIME", null));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void failedRestoreToastsAndKeepsTheList() throws Exception {
		backup("20230101000000", "Older");
		File newer = backup("20230102000000", "Newer");
		// The live database now says Current, but that backup file is deleted at once, so no
		// listed row holds that name.
		backup("20230103000000", "Current").delete();
		ListView list = open();

		// With storage unmounted, restoring row 2 must fail with backup_38.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals(activity.getString(R.string.backup_38), restore(list, 2));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Row 1 still lists Newer but its file is gone, so this restore fails too; the toast reset
		// keeps the first toast from passing the next check.
		newer.delete();
		ShadowToast.reset();
		assertEquals(activity.getString(R.string.backup_38), restore(list, 1));
		// Neither failure changed the database or closed the dialog.
		assertEquals("Current", firstCategory());
		assertTrue(dialog.isShowing());
	}

	@Test
	public void emptyFolderShowsTheEmptyView() throws Exception {
		open();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.restore_empty).getVisibility());
	}
}
