/*
 * Tests the move of the old "PopToDo" folder on external storage into the app's external files
 * folder through ScopedActivity, and the manual restore through RestoreStorage, which copies a
 * folder picked with the document tree picker. The pref "scopedInfo" marks the info screen as seen
 * and "scopedStorage" marks a finished move. move and pick drive the main looper and poll, so
 * background copying can finish before the asserts. TreeProvider serves real files on this
 * machine, using each absolute path as the document id.
 */
package com.mirevan.intro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.*;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;

import com.mirevan.poptodo.PopToDoActivity;
import com.mirevan.poptodo.R;
import com.mirevan.sync.RestoreStorage;
import com.mirevan.sync.TestStorage;
import com.mirevan.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScopedStorageTest {

	/**
	 * old is the source folder of the move and restore; dest is getExternalFilesDir(null), the
	 * target.
	 */
	private File old, dest;

	@Before
	public void setUp() throws Exception {
		TestStorage.mount();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		old = new File(Environment.getExternalStorageDirectory(), "PopToDo");
		dest = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
	}

	/** Lets the move start and end; returns the screen that it opens. */
	private IntentForResult move(Activity activity) throws Exception {
		// First advances the looper clock by 1200 ms so delayed posts within that span run, then
		// polls up to 200 times at 20 ms for a started screen.
		ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
		for (int i = 0; i < 200 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		// Gives null if nothing was started in that time.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	private void write(String name) throws Exception {
		new File(old, name).getParentFile().mkdirs();
		// Each file holds its own relative name as bytes, so a copied file can be checked against
		// that name, e.g. "Camera/a.jpg".
		Files.write(new File(old, name).toPath(), name.getBytes());
	}

	@Test
	public void launcherShowsInfoThenMovesOldFolderAndOpensMain() throws Exception {
		write("poptododb");
		write("Camera/a.jpg");
		PopToDoActivity launcher = Robolectric.setupActivity(PopToDoActivity.class);
		ScopedActivity activity = Robolectric.buildActivity(ScopedActivity.class,
				shadowOf(launcher).getNextStartedActivity()).setup().get();
		// Confirming the info screen saves scopedInfo and starts the move.
		activity.findViewById(R.id.info_OK).performClick();
		assertTrue(Utils.pref.getBoolean("scopedInfo", false));
		assertEquals(PopToDoActivity.class.getName(), move(activity).intent.getComponent().getClassName());
		assertEquals("Camera/a.jpg", new String(Files.readAllBytes(new File(dest, "Camera/a.jpg").toPath())));
		assertTrue(new File(dest, "poptododb").isFile());
		// The source folder is deleted once its contents are copied.
		assertFalse(old.exists());
		assertTrue(Utils.pref.getBoolean("scopedStorage", false));
	}

	@Test
	public void noOldFolderOpensMain() throws Exception {
		// With scopedInfo already saved, the screen skips the info step and moves at once.
		Utils.savePrefs("scopedInfo", true);
		Activity activity = Robolectric.setupActivity(ScopedActivity.class);
		assertEquals(PopToDoActivity.class.getName(), move(activity).intent.getComponent().getClassName());
	}

	@Test
	public void failedMoveOpensRestoreStorageAndReadsItsOutcome() throws Exception {
		Utils.savePrefs("scopedInfo", true);
		write("photo");
		// A folder at the target path of the file "photo" makes that copy fail.
		new File(dest, "photo").mkdirs(); // a folder where the file must go: the copy fails
		Activity activity = Robolectric.setupActivity(ScopedActivity.class);
		IntentForResult restore = move(activity);
		assertEquals(RestoreStorage.class.getName(), restore.intent.getComponent().getClassName());
		// RestoreStorage is opened for a result with request code 1006.
		assertEquals(1006, restore.requestCode);
		// The outcome comes from the scopedStorage pref, not from the result code: RESULT_OK with
		// the pref unset shows the failure view, and below, RESULT_CANCELED with the pref set
		// opens the main screen.
		shadowOf(activity).receiveResult(restore.intent, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.scoped_failure).getVisibility());

		Utils.savePrefs("scopedStorage", true);
		shadowOf(activity).receiveResult(restore.intent, Activity.RESULT_CANCELED, null);
		assertEquals(PopToDoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Must match the authority TreeProvider is registered under and the one the tree URI is built
	 * with.
	 */
	private static final String AUTHORITY = "test.tree";

	/** The system folder picker's part: serves a folder of this machine as a document tree. */
	public static class TreeProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }

		@Override
		public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
			// The document id is an absolute file path, so the tree URI built from old.getPath()
			// leads straight to files on disk.
			File file = new File(DocumentsContract.getDocumentId(uri));
			MatrixCursor cursor = new MatrixCursor(columns);
			// URIs ending in "/children" list the folder's entries; any other URI describes the
			// one document.
			for (File f : uri.getPath().endsWith("/children") ? file.listFiles() : new File[] {file}) {
				MatrixCursor.RowBuilder row = cursor.newRow();
				// The id column gets the path and the display-name column the name; every other
				// requested column, whatever its name, gets the MIME type.
				for (String column : columns)
					row.add(column.equals(Document.COLUMN_DOCUMENT_ID) ? f.getPath()
							: column.equals(Document.COLUMN_DISPLAY_NAME) ? f.getName()
							: f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
			}
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private Intent pick(RestoreStorage activity, int resultCode, Intent data) throws Exception {
		// RestoreStorage starts the picker when it is set up, so the next started intent is the
		// picker.
		Intent picker = shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).receiveResult(picker, resultCode, data);
		// Polls up to 200 times at 20 ms until the activity finishes, letting the copy complete.
		for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		return picker;
	}

	@Test
	public void copiesPickedFolderIntoAppFolder() throws Exception {
		Robolectric.setupContentProvider(TreeProvider.class, AUTHORITY);
		new File(old, "Backup").mkdirs();
		// The backup file holds "db", which the copy under dest must reproduce.
		Files.write(new File(old, "Backup/poptodo.1").toPath(), "db".getBytes());
		RestoreStorage activity = Robolectric.setupActivity(RestoreStorage.class);
		Intent picker = pick(activity, Activity.RESULT_OK,
				new Intent().setData(DocumentsContract.buildTreeDocumentUri(AUTHORITY, old.getPath())));
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		assertEquals("db", new String(Files.readAllBytes(new File(dest, "Backup/poptodo.1").toPath())));
		// A finished copy records scopedStorage as done.
		assertTrue(Utils.pref.getBoolean("scopedStorage", false));
	}

	@Test
	public void cancelledPickFinishesUnsaved() throws Exception {
		RestoreStorage activity = Robolectric.setupActivity(RestoreStorage.class);
		pick(activity, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
		// A cancelled pick finishes without marking the move done.
		assertFalse(Utils.pref.getBoolean("scopedStorage", false));
	}
}
