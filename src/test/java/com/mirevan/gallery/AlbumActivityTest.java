/*
 * Robolectric tests for the album picker. Store, registered under the media store authority,
 * answers every query with rows the tests set, and setUp builds real files for them. The tests
 * open AlbumActivity, wait for its grid to fill, then check album grouping and sorting, album and
 * all-photo picks through ImageActivity, camera capture, the error view and a reload cut off by
 * stop. Store's static rows and delay are shared by the provider and the tests; setUp resets rows,
 * and delay is reset by the one test that changes it.
 */
package com.mirevan.gallery;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirevan.poptodo.R;
import com.mirevan.utils.PathUtils;
import com.mirevan.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {

	/** The phone's media store, answering every query with the rows a test put in. */
	public static class Store extends ContentProvider {
		/**
		 * Each entry holds _ID, DISPLAY_NAME, DATA and BUCKET_DISPLAY_NAME in that order. When
		 * this is null, every query returns no cursor.
		 */
		static List<Object[]> rows;
		/** Milliseconds that a query takes, as on a large library. */
		static long delay;
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// Busy-waits rather than sleeping, so a query stays slow on whatever thread runs it;
			// with delay 0 the loop ends at once.
			for (long end = System.currentTimeMillis() + delay; System.currentTimeMillis() < end; ) ;
			if (rows == null) return null;
			// Projection, selection and sort order are ignored and rows come back as added, so any
			// name order seen on screen comes from the activity.
			MatrixCursor cursor = new MatrixCursor(new String[]{Media._ID, Media.DISPLAY_NAME, Media.DATA, Media.BUCKET_DISPLAY_NAME});
			for (Object[] row : rows) cursor.addRow(row);
			return cursor;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private String zoo;

	@Before
	public void setUp() throws Exception {
		// Queries under MediaStore.AUTHORITY now reach Store rather than the real media store.
		Robolectric.setupContentProvider(Store.class, MediaStore.AUTHORITY);
		// A new list per test keeps rows added by one test, such as the Cats row, out of the next.
		Store.rows = new ArrayList<>();
		String root = Environment.getExternalStorageDirectory() + "/";
		// Keeps the path of the first Zoo photo, which a click on the first image is expected to
		// put in Utils.picImage.
		zoo = row(1, "Zoo", file(root + "Zoo/z1.jpg"));
		row(2, "beach", file(root + "beach/b1.jpg"));
		row(3, "Zoo", file(root + "Zoo/z2.jpg"));
		// This file exists but sits under AlbumActivity.DIRECTORY_ANDROID_DATA, and the expected
		// count of two albums shows it is left out.
		row(4, "app", file(AlbumActivity.DIRECTORY_ANDROID_DATA + "app/a.jpg"));
		// No file is created here, so this row points at a missing file and "Gone" must not appear
		// as an album.
		row(5, "Gone", root + "Gone/missing.jpg");
	}

	private static String file(String path) throws Exception {
		// Parent folders come first, because createNewFile throws IOException when the folder is
		// missing.
		new File(path).getParentFile().mkdirs();
		new File(path).createNewFile();
		return path;
	}

	private static String row(long id, String album, String path) {
		// The display name is the last path segment, e.g. "z1.jpg" for the Zoo path.
		Store.rows.add(new Object[]{id, new File(path).getName(), path, album});
		return path;
	}

	private static void await(BooleanSupplier done) throws Exception {
		// Up to 250 passes of 20 ms, about 5 s. Each pass delivers pending main-looper messages so
		// results posted by background work reach the views.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		// Fails the test if the condition never held within the time allowed.
		assertTrue(done.getAsBoolean());
	}

	/** Opens a screen and waits until its grid holds its items, laid out. */
	private static RecyclerView grid(Activity activity, int id) throws Exception {
		RecyclerView recycler = activity.findViewById(id);
		await(() -> recycler.getAdapter() != null);
		// An exact 1080 by 4000 measure and layout makes the grid bind view holders for these
		// short lists, so item can find them by position.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 1080, 4000);
		return recycler;
	}

	private static View item(RecyclerView recycler, int position) {
		// Throws NullPointerException if no holder was laid out for that position.
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	private static AlbumActivity open() {
		// setup takes the screen through create, start and resume.
		return Robolectric.buildActivity(AlbumActivity.class).setup().get();
	}

	@Test
	public void albumsSortedByNameWithCountsLeavingOutDataAndMissingFiles() throws Exception {
		// Five rows minus the data-folder row and the missing file leave beach (1) and Zoo (2).
		// "beach" sorts first even though 'Z' (90) is below 'b' (98), so the name order ignores
		// case.
		RecyclerView albums = grid(open(), R.id.album_recycler);
		assertEquals(2, albums.getAdapter().getItemCount());
		assertEquals("beach", ((TextView) item(albums, 0).findViewById(R.id.album_name)).getText().toString());
		assertEquals("1", ((TextView) item(albums, 0).findViewById(R.id.album_count)).getText().toString());
		assertEquals("Zoo", ((TextView) item(albums, 1).findViewById(R.id.album_name)).getText().toString());
		assertEquals("2", ((TextView) item(albums, 1).findViewById(R.id.album_count)).getText().toString());
	}

	@Test
	public void albumPickComesBackAndAllPhotosOpensModeOne() throws Exception {
		AlbumActivity activity = open();
		item(grid(activity, R.id.album_recycler), 1).performClick();
		IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
		// Mode 0 with an album name opens one album; the all-photos button below sends mode 1 and
		// no album.
		assertEquals(0, sent.intent.getIntExtra("mode", -1));
		assertEquals("Zoo", sent.intent.getStringExtra("album"));

		// Robolectric records the started intent but does not launch it, so ImageActivity is built
		// from that intent by hand.
		ImageActivity images = Robolectric.buildActivity(ImageActivity.class, sent.intent).setup().get();
		RecyclerView grid = grid(images, R.id.image_recycler);
		assertEquals(2, grid.getAdapter().getItemCount());
		item(grid, 0).performClick();
		assertTrue(images.isFinishing());
		assertEquals(zoo, Utils.picImage);
		// Passes ImageActivity's result code and data back to the album screen, which then
		// finishes with RESULT_OK.
		shadowOf(activity).receiveResult(sent.intent, shadowOf(images).getResultCode(), shadowOf(images).getResultIntent());
		assertTrue(activity.isFinishing());
		assertEquals(RESULT_OK, shadowOf(activity).getResultCode());

		AlbumActivity again = open();
		again.findViewById(R.id.toolbar_allphoto).performClick();
		Intent all = shadowOf(again).getNextStartedActivityForResult().intent;
		assertEquals(1, all.getIntExtra("mode", -1));
		// All photos shows three items, z1, b1 and z2, with the same two rows left out as in the
		// album list.
		assertEquals(3, grid(Robolectric.buildActivity(ImageActivity.class, all).setup().get(), R.id.image_recycler).getAdapter().getItemCount());
		// A cancelled pick keeps the album screen open.
		shadowOf(again).receiveResult(all, RESULT_CANCELED, null);
		assertFalse(again.isFinishing());
	}

	@Test
	public void cameraPhotoIsWrittenIntoTheCameraFolder() throws Exception {
		// Registers an activity for ACTION_IMAGE_CAPTURE with the default category and turns on
		// the camera feature, so the capture intent resolves to a handler.
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Take");
		shadowOf(pm).addActivityIfNotPresent(camera);
		IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(pm).addIntentFilterForActivity(camera, filter);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);

		AlbumActivity activity = open();
		activity.findViewById(R.id.toolbar_camera).performClick();
		Intent take = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
		// The target path is chosen before the camera starts and lies under
		// PathUtils.DIRECTORY_CAMERA.
		assertTrue(Utils.picImage.startsWith(PathUtils.DIRECTORY_CAMERA));
		assertEquals("com.mirevan.poptodo.fileprovider", ((Uri) take.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
		// The result carries no data, so the screen must go by the path it already saved rather
		// than by a returned intent.
		shadowOf(activity).receiveResult(take, RESULT_OK, null);
		assertTrue(activity.isFinishing());
		assertEquals(RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void unreadableStoreShowsTheError() throws Exception {
		// Makes Store return no cursor for every query.
		Store.rows = null;
		AlbumActivity activity = open();
		await(() -> activity.findViewById(R.id.album_error).getVisibility() == View.VISIBLE);
	}

	@Test
	public void reloadCutByStopIsRedoneOnRestart() throws Exception {
		ActivityController<AlbumActivity> screen = Robolectric.buildActivity(AlbumActivity.class).setup();
		RecyclerView albums = grid(screen.get(), R.id.album_recycler);
		// Adds a sixth row after the first load has finished.
		row(6, "Cats", file(Environment.getExternalStorageDirectory() + "/Cats/c1.jpg"));
		// Each query now takes 300 ms, so the reload started next is still running when the screen
		// stops.
		Store.delay = 300;
		// The test expects the activity to reload on a change notification for
		// EXTERNAL_CONTENT_URI.
		RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Media.EXTERNAL_CONTENT_URI, null);
		ShadowLooper.idleMainLooper();
		screen.stop().start();
		// Reset here because setUp does not touch delay and later tests would be slowed otherwise.
		Store.delay = 0;
		// A redone reload shows beach, Cats and Zoo.
		await(() -> albums.getAdapter().getItemCount() == 3);
	}
}
