/*
 * Opens the folder picker once. After a pick, doInBackground copies the whole tree on a worker
 * thread into getExternalFilesDir. onPostExecute saves the preference and sets RESULT_OK only when
 * the copy returned true; a cancelled pick or any failure just finishes the activity.
 */
package com.mirevan.sync;

import android.content.Intent;
import android.os.Bundle;

import androidx.documentfile.provider.DocumentFile;

import com.mirevan.poptodo.BaseActivity;
import com.mirevan.utils.AsyncTaskExecutorService;
import com.mirevan.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick the old "PopToDo" folder with the system folder picker and copies it into
 * the app's external files folder; "scopedStorage" is saved only when every file was copied.
 */
public class RestoreStorage extends BaseActivity {

	private static final int REQUEST_OPEN_TREE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs only on first creation, so a recreated activity does not open a second picker while
		// the first result is pending.
		if (savedInstanceState == null)
			startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_OPEN_TREE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_OPEN_TREE) return;
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			finish();
			return;
		}
		DocumentFile tree = DocumentFile.fromTreeUri(this, data.getData());
		new AsyncTaskExecutorService<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void params) {
				try {
					File dest = getExternalFilesDir(null);
					// getExternalFilesDir returns null when external storage is unavailable, and
					// that counts as a failed copy.
					if (dest == null) return false;
					copyTree(tree, dest);
					return true;
				} catch (Exception e) {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean copied) {
				shutDown();
				if (copied) {
					Utils.savePrefs("scopedStorage", true);
					setResult(RESULT_OK);
				}
				finish();
			}
		}.execute();
	}

	private void copyTree(DocumentFile dir, File target) throws Exception {
		for (DocumentFile source : dir.listFiles()) {
			File copy = new File(target, source.getName());
			if (source.isDirectory()) {
				// Each folder is created before recursing, so its files have a parent to be
				// written into.
				copy.mkdirs();
				copyTree(source, copy);
				continue;
			}
			try (InputStream in = getContentResolver().openInputStream(source.getUri());
					OutputStream out = new FileOutputStream(copy)) {
				byte[] buffer = new byte[8192];
				// The loop ends when read returns -1 at the end of the stream; each chunk is at
				// most 8192 bytes.
				for (int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
			}
		}
	}
}
