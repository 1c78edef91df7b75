/*
 * Runs one Google Calendar operation at a time, chosen by mID: create a calendar with a fixed
 * summary, add an event to it, or list its events. getResultsFromApi gates each run on Play
 * Services, a network connection and a selected account, sending the user to the Play Services
 * dialog, the permission request or the account picker when one is missing; their results return
 * through onActivityResult and onRequestPermissionsResult and call getResultsFromApi again.
 * MakeRequestTask builds the Calendar service into the shared mCalendarService and runs the
 * operation, each of which first finds the calendar through getCalendarID. A thrown error is kept
 * in mLastError, and the null output that follows makes onCancelled show the Play Services dialog
 * or start the consent screen.
 */
package com.mirevan.sync;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.mirevan.poptodo.BaseActivity;
import com.mirevan.poptodo.R;
import com.mirevan.utils.AsyncTaskExecutorService;
import com.mirevan.utils.PermissionUtils;
import com.mirevan.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.Events;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class GoogleCalendar extends BaseActivity {
    /**
     * Request codes for the account picker, consent screen and Play Services dialog;
     * onActivityResult matches on them.
     */
    public static final int REQUEST_ACCOUNT_PICKER_CALENDAR = 1100;
    public static final int REQUEST_AUTHORIZATION_CALENDAR = 1101;
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 1102;
    /**
     * Passed to PermissionUtils and matched again in onRequestPermissionsResult.
     */
    public static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1103;
    public static final int REQUEST_PERMISSION_SETTINGS = 20;

    /**
     * Preference key for the picked account name, so calendarChooseAccount can skip the picker on
     * later runs.
     */
    public static final String CALENDAR_ACCOUNT_NAME = "calendarAccountName";
    /** Pref: root URL of Google's API servers (Drive and Calendar); unset, Google's own. */
    public static final String API_ROOT_URL = "apiRootUrl";
    /**
     * Full read and write Calendar scope, as the task creates calendars and inserts events.
     */
    public static final String[] CALENDAR_SCOPE = {"https://www.googleapis.com/auth/calendar"};

    /**
     * Rebuilt by each MakeRequestTask constructor and by getCalendarTitle; getCalendarID and the
     * task's operations use whichever was built last.
     */
    public Calendar mCalendarService = null;
    public GoogleAccountCredential mCalendarCredential;
    public Snackbar mSnackbar;

    /**
     * Selects what MakeRequestTask.doInBackground does: 1 creates the calendar, 2 adds an event, 3
     * lists events; any other value does nothing and yields null.
     */
    public int mID = 0;

    /**
     * Shows the dialog only when the user can resolve the problem; otherwise it returns without
     * any message.
     */
    public void acquireGooglePlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        }
    }

    public void calendarChooseAccount() {
        // Proceeds only when checkAccountPermission returns true; the permission outcome comes
        // back under REQUEST_PERMISSION_GET_ACCOUNTS.
        if (PermissionUtils.checkAccountPermission(this, REQUEST_PERMISSION_GET_ACCOUNTS)) {
            // Reuse the saved account, otherwise let the user pick one
            String accountName = Utils.pref.getString(GoogleCalendar.CALENDAR_ACCOUNT_NAME, null);
            if (accountName != null) {
                mCalendarCredential.setSelectedAccountName(accountName);
                getResultsFromApi();
            } else {
                Intent intent;
                // Before Android M the credential's own picker intent is used; from M on,
                // AccountManager's picker is limited to Google accounts.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    intent = mCalendarCredential.newChooseAccountIntent();
                } else {
                    intent = AccountManager.newChooseAccountIntent(null, null,
                            new String[]{"com.google"},
                            null, null, null, null);
                }

                // The chosen account comes back in onActivityResult under
                // REQUEST_ACCOUNT_PICKER_CALENDAR.
                startActivityForResult(intent, REQUEST_ACCOUNT_PICKER_CALENDAR);
            }
        }
    }

    /**
     * Walks every page of the calendar list until nextPageToken is null. If several calendars
     * share the summary, the last one wins. Returns null when none matches. A failed request
     * throws, so MakeRequestTask's onCancelled opens the consent screen where one is needed. It
     * blocks on network calls, so it must run off the main thread.
     */
    public String getCalendarID(String summary) throws IOException {
        String id = null;
        String pageToken = null;
        do {
            CalendarList calendarList = mCalendarService.calendarList().list().setPageToken(pageToken).execute();
            List<CalendarListEntry> items = calendarList.getItems();
            for (CalendarListEntry calendarListEntry : items) {
                if (calendarListEntry.getSummary().equals(summary)) {
                    id = calendarListEntry.getId();
                }
            }
            pageToken = calendarList.getNextPageToken();
        } while (pageToken != null);
        return id;
    }

    /**
     * Replaces the shared credential and service on each call, logs each calendar summary and
     * always returns null. A failed request throws.
     */
    public String getCalendarTitle() throws IOException {
        mCalendarCredential =
                GoogleAccountCredential.usingOAuth2(this, Arrays.asList(CALENDAR_SCOPE))
                        .setBackOff(new ExponentialBackOff());
        HttpTransport transportCalendar = AndroidHttp.newCompatibleTransport();
        JacksonFactory jsonFactoryCalendar = JacksonFactory.getDefaultInstance();
        mCalendarService =
                new Calendar.Builder(
                        transportCalendar, jsonFactoryCalendar, mCalendarCredential)
                        .setRootUrl(Utils.pref.getString(API_ROOT_URL, Calendar.DEFAULT_ROOT_URL))
                        .setApplicationName("PopToDo")
                        .build();

        String pageToken = null;
        do {
            CalendarList calendarList = mCalendarService.calendarList().list().setPageToken(pageToken).execute();
            List<CalendarListEntry> items = calendarList.getItems();
            for (CalendarListEntry calendarListEntry : items) {
                Log.e("===========", calendarListEntry.getSummary());
            }
            pageToken = calendarList.getNextPageToken();
        } while (pageToken != null);
        return null;
    }

    /**
     * Checks run in order and stop at the first that fails: Play Services, then network, then
     * account. Each repair path re-enters here; for example, a picked account passes through
     * onActivityResult back into this method, which then starts the task. mCalendarCredential must
     * already be non-null, as initCalendarCredential makes it.
     */
    public void getResultsFromApi() {
        if (!isGooglePlayServicesAvailable()) {
            acquireGooglePlayServices();
        } else if (!isDeviceOnline()) {
            Utils.showToast(this, getString(R.string.sync_15));
        } else if (mCalendarCredential.getSelectedAccountName() == null) {
            calendarChooseAccount();
        } else {
            new MakeRequestTask(mCalendarCredential).execute();
        }
    }

    /**
     * Builds the credential only once; later calls keep the existing one and its selected account.
     */
    public void initCalendarCredential() {
        if (mCalendarCredential == null) {
            mCalendarCredential =
                    GoogleAccountCredential.usingOAuth2(this, Arrays.asList(CALENDAR_SCOPE))
                            .setBackOff(new ExponentialBackOff());
        }
    }

    public boolean isDeviceOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    public boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, refused consent or unfixed Play Services ends the flow here with no
        // retry.
        if (resultCode != RESULT_OK) return;
        // The extra is read only when data is present, as consent and Play Services results may
        // carry none.
        String accountName = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (requestCode == REQUEST_ACCOUNT_PICKER_CALENDAR && accountName != null) {
            Utils.savePrefs(CALENDAR_ACCOUNT_NAME, accountName);
            mCalendarCredential.setSelectedAccountName(accountName);
            getResultsFromApi();
        } else if (requestCode == REQUEST_AUTHORIZATION_CALENDAR || requestCode == REQUEST_GOOGLE_PLAY_SERVICES) {
            getResultsFromApi();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a granted result retries; a denial leaves the flow stopped.
        if (requestCode == REQUEST_PERMISSION_GET_ACCOUNTS && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            getResultsFromApi();
    }

    /**
     * The dialog's outcome arrives in onActivityResult as REQUEST_GOOGLE_PLAY_SERVICES.
     */
    public void showGooglePlayServicesAvailabilityErrorDialog(int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        Dialog dialog = apiAvailability.getErrorDialog(this, connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }

    /**
     * One task runs one operation chosen by mID. Errors are kept in mLastError, and a null result
     * from doInBackground leads onPostExecute to call onCancelled, which turns recoverable errors
     * into UI.
     */
    public class MakeRequestTask extends AsyncTaskExecutorService<Void, Void, String> {
        public Exception mLastError = null;
        /**
         * Filled by getEvent; each task has its own list, so the count it reports covers this run
         * only.
         */
        List<String> eventStrings = new ArrayList<String>();

        public MakeRequestTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // Replaces the activity's shared service with one built on the given credential, so
            // the outer getCalendarID uses this task's credential.
            mCalendarService = new Calendar.Builder(
                    transport, jsonFactory, credential)
                    .setRootUrl(Utils.pref.getString(API_ROOT_URL, Calendar.DEFAULT_ROOT_URL))
                    .setApplicationName("PopToDo")
                    .build();
        }

        @Override
        protected void onPreExecute() {


        }

        public String addEvent() throws IOException {

            // Finds the calendar by the same fixed summary that createCalendar uses; without it a
            // message is returned and no event is added.
            String id = getCalendarID("owner@mail.example");
            if (id == null) {
                return "캘린더를 먼저 생성하세요.";
            }

            Event event = new Event()
                    .setSummary("구글 캘린더 테스트")
                    .setLocation("서울시")
                    .setDescription("캘린더에 이벤트 추가하는 것을 테스트합니다.");

            java.util.Calendar cal = java.util.Calendar.getInstance();

            // The offset is a literal in the pattern, not computed: the wall-clock time of the
            // default time zone is labelled +09:00. For example, 14:05:00 local time becomes
            // ...T14:05:00+09:00 whatever zone the device is set to.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+09:00", Locale.KOREA);
            String value = format.format(cal.getTime());

            DateTime startDateTime = new DateTime(value);
            EventDateTime start = new EventDateTime()
                    .setDateTime(startDateTime)
                    .setTimeZone("Asia/Seoul");
            event.setStart(start);
            Log.e("@@@", value);


            // The end is built from the same string as the start, so the event has zero length.
            DateTime endDateTime = new DateTime(value);
            EventDateTime end = new EventDateTime()
                    .setDateTime(endDateTime)
                    .setTimeZone("Asia/Seoul");
            event.setEnd(end);

            // insert returns the stored event, whose html link becomes the task's result string.
            event = mCalendarService.events().insert(id, event).execute();
            System.out.printf("Event created: %s\n", event.getHtmlLink());
            Log.e("Event", "created : " + event.getHtmlLink());
            return "created : " + event.getHtmlLink();
        }

        @Override
        protected String doInBackground(Void v) {
            try {
                // mID is read from the outer activity at the moment the task runs.
                if (mID == 1) {
                    return createCalendar();
                } else if (mID == 2) {
                    return addEvent();
                } else if (mID == 3) {
                    return getEvent();
                }
            } catch (Exception e) {
                this.mLastError = e;
                shutDown();
            }
            return null;
        }

        /**
         * Returns early if a calendar with the summary it creates already exists, so repeated runs
         * do not create duplicates. addEvent and getEvent look up the same summary.
         */
        public String createCalendar() throws IOException {

            String id = getCalendarID("owner@mail.example");
            if (id != null) {
                return "이미 캘린더가 생성되어 있습니다. ";
            }

            com.google.api.services.calendar.model.Calendar createCalendar = new com.google.api.services.calendar.model.Calendar();
            createCalendar.setSummary("owner@mail.example");
            createCalendar.setTimeZone("Asia/Seoul");

            // The color belongs to the calendar's list entry, not to the calendar, so the new
            // entry is fetched by id and then updated.
            String calendarId = mCalendarService.calendars().insert(createCalendar).execute().getId();
            CalendarListEntry calendarListEntry = mCalendarService.calendarList().get(calendarId).execute();
            calendarListEntry.setBackgroundColor("#0000ff");

            // setColorRgbFormat(true) makes the API accept the hex backgroundColor instead of a
            // color id.
            mCalendarService.calendarList().update(calendarListEntry.getId(), calendarListEntry).setColorRgbFormat(true).execute();

            return "캘린더가 생성되었습니다.";
        }

        public String getEvent() throws IOException {
            DateTime now = new DateTime(System.currentTimeMillis());

            String id = getCalendarID("owner@mail.example");
            if (id == null) {
                return "캘린더를 먼저 생성하세요.";
            }

            // Returns at most 10 events. Ordering by startTime needs singleEvents true, which
            // expands recurring events into separate instances. No time bound is set, so past
            // events are included.
            Events events = mCalendarService.events().list(id)
                    .setMaxResults(10)
                    .setOrderBy("startTime")
                    .setSingleEvents(true)
                    .execute();
            List<Event> items = events.getItems();

            for (Event event : items) {
                DateTime start = event.getStart().getDateTime();
                if (start == null) {
                    // 하루종일 짜리 이벤트는 시작 날짜만 보여준다.
                    start = event.getStart().getDate();
                }
                // Each line holds the summary and, in parentheses, the start time or, for all-day
                // events, the date.
                eventStrings.add(
                        String.format("%s \n (%s)", event.getSummary(), start));
            }
            return eventStrings.size() + "개의 데이터를 가져왔습니다.";
        }

        /**
         * Only the two recoverable error types get UI; other errors, or a null mLastError, end
         * without any message.
         */
        protected void onCancelled() {
            if (mLastError != null) {
                if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                    showGooglePlayServicesAvailabilityErrorDialog(
                            ((GooglePlayServicesAvailabilityIOException) mLastError)
                                    .getConnectionStatusCode());
                } else if (mLastError instanceof UserRecoverableAuthIOException) {
                    // The consent result returns as REQUEST_AUTHORIZATION_CALENDAR, and
                    // onActivityResult then reruns getResultsFromApi.
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) mLastError).getIntent(),
                            GoogleCalendar.REQUEST_AUTHORIZATION_CALENDAR);
                }
            }
        }

        @Override
        protected void onPostExecute(String output) {
            // A non-null output, the status message, is not shown here; null means an error
            // occurred or mID was outside 1 to 3.
            if (output == null) {
                onCancelled();
            }

        }
    }
}
