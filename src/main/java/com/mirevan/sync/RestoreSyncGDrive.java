/*
 * Runs RestoreTask. On a worker thread it signs in to Drive as the saved account, lists the files
 * whose title contains "poptodo." and downloads the one with the greatest title into
 * PathUtils.DIRECTORY_DATABASE. Back on the main thread, onPostExecute closes Utils.db, lets
 * DbExportRestore.restoreDb run and then opens a new DatabaseHelper. The task's String result
 * carries a failure message, so null means every step so far worked.
 */
package com.mirevan.sync;

import android.os.Bundle;

import com.mirevan.lib.CircularLoadingView;
import com.mirevan.poptodo.BaseActivity;
import com.mirevan.poptodo.R;
import com.mirevan.sqlite.DatabaseHelper;
import com.mirevan.utils.AsyncTaskExecutorService;
import com.mirevan.utils.PathUtils;
import com.mirevan.utils.Utils;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.util.Collections;

/**
 * Restores the newest "poptodo.<yyyyMMddHHmmss>" backup from the Google Drive of the account
 * saved as "ACCOUNT_NAME" over the app's database. Ends with RESULT_OK once restored, else
 * RESULT_CANCELED.
 */
public class RestoreSyncGDrive extends BaseActivity {

    private CircularLoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restore_sync_gdrive);
        loadingView = findViewById(R.id.restore_loading);
        new RestoreTask().execute();
    }

    /** Downloads in the background; the result is the message to show on failure, or null. */
    private class RestoreTask extends AsyncTaskExecutorService<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the worker starts, so the spinner shows for the whole
            // download.
            loadingView.startAnim();
        }

        @Override
        protected String doInBackground(Void v) {
            // Only the DRIVE_FILE scope is requested, for the account name stored under
            // ACCOUNT_NAME.
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    getApplicationContext(), Collections.singleton(DriveScopes.DRIVE_FILE))
                    .setSelectedAccountName(Utils.pref.getString("ACCOUNT_NAME", null));
            Drive service = new Drive.Builder(AndroidHttp.newCompatibleTransport(),
                    JacksonFactory.getDefaultInstance(), credential)
                    .setRootUrl(Utils.pref.getString(GoogleCalendar.API_ROOT_URL, Drive.DEFAULT_ROOT_URL))
                    .setApplicationName("PopToDo")
                    .build();
            com.google.api.services.drive.model.File newest = null;
            try {
                for (com.google.api.services.drive.model.File file : service.files().list()
                        .setQ("title contains 'poptodo.'").execute().getItems()) {
                    // The title ends with its date, so the newest sorts last.
                    if (newest == null || file.getTitle().compareTo(newest.getTitle()) > 0)
                        newest = file;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while listing, such as a network or sign-in error, ends the task
                // with the generic backup_38 message.
                return getString(R.string.backup_38);
            }
            if (newest == null)
                return getString(R.string.gdrive_no_backup);
            File toFile = new File(PathUtils.DIRECTORY_DATABASE, "poptododb");
            new File(PathUtils.DIRECTORY_DATABASE).mkdirs();
            // DownloadManager reports no failure: only a file that is there afterwards counts.
            toFile.delete();
            new DownloadManager(newest, toFile).download(service);
            return toFile.exists() ? null : getString(R.string.backup_38);
        }

        @Override
        protected void onPostExecute(String message) {
            // Stops the executor, which runs this task only once.
            shutDown();
            loadingView.stopAnim();
            if (message == null) {
                // Closed first, so no open connection is using the database while restoreDb runs.
                Utils.db.close();
                boolean restored = DbExportRestore.restoreDb();
                // Makes the app read the restored file, as PopToDoActivity.RestoreUpdateViews does.
                Utils.db = new DatabaseHelper(getApplicationContext());
                if (!restored)
                    message = getString(R.string.backup_38);
            }
            // Shows backup_51 on success, otherwise the failure message.
            Utils.showToast(RestoreSyncGDrive.this, message == null ? getString(R.string.backup_51) : message);
            // RESULT_OK only when both the download and restoreDb succeeded.
            setResult(message == null ? RESULT_OK : RESULT_CANCELED);
            finish();
        }
    }
}
