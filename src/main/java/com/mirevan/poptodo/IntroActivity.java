/*
 * Runs a two-page intro screen whose second page asks for storage and account permissions and then
 * lets the user pick an account. A ViewPager, backed by the inner adapter that also listens for
 * page changes, keeps the shown page in currentPosition, and setIndicator derives the indicator
 * dots and the prev, next and skip buttons from it. Permission checks branch on whether Android
 * would show a rationale: a PermissionDialog explains first, and once it is confirmed either a
 * permission request or the app settings screen follows. The chosen account name comes back
 * through onActivityResult and starts RestoreSyncGDrive, and a successful result from it, or a tap
 * on skip, ends the intro through nfinish.
 */
package com.mirevan.poptodo;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mirevan.permission.PermissionClass;
import com.mirevan.permission.PermissionDialog;
import com.mirevan.permission.PermissionListener;
import com.mirevan.sync.RestoreDbDialog;
import com.mirevan.sync.RestoreSyncGDrive;
import com.mirevan.sync.SyncActivity;
import com.mirevan.utils.PathUtils;
import com.mirevan.utils.Utils;

import java.util.ArrayList;

public class IntroActivity extends SyncActivity {

    /** request code defines for permission denied requestSetting */
    public static final int REQ_CODE_REQUEST_DENIED_PERMISSION = 21;
    /**
     * Chosen when only storage is missing and a rationale applies; a confirmed dialog then
     * requests storage alone.
     */
    public static final int REQ_CODE_REQUEST_DENIED_WRITESTORAGE = 22;
    /**
     * Chosen when only the account permission is missing and a rationale applies; a confirmed
     * dialog then requests GET_ACCOUNTS alone.
     */
    public static final int REQ_CODE_REQUEST_DENIED_GETACCOUNTS = 23;
    /**
     * Chosen when no rationale applies; a confirmed dialog then sends the user to the system
     * settings instead of asking again.
     */
    public static final int REQ_CODE_REQUEST_RATIONALE = 24;

    private ViewPager mPager;
    private IntroPagerAdapter mAdapter;
    private ImageButton intro_prev, intro_next;
    private ImageView indicator1, indicator2;
    private TextView intro_skip;

    /**
     * Time of the last back press in milliseconds; it starts at 0, so the first press always lands
     * outside the two-second window.
     */
    private long pressTime;
    /**
     * Written only in onCreate and onPageSelected; the click listener and setIndicator read it to
     * decide what each button does and shows.
     */
    private int currentPosition;
    private PermissionDialog permissionDialog;
    private RestoreDbDialog restoreDbDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.intro_activity);
        intro_prev = findViewById(R.id.intro_prev);
        intro_next = findViewById(R.id.intro_next);
        indicator1 = findViewById(R.id.intro_indicator1);
        indicator2 = findViewById(R.id.intro_indicator2);
        intro_skip = findViewById(R.id.intro_skip);
        mPager = findViewById(R.id.intro_pager);
        mAdapter = new IntroPagerAdapter(IntroActivity.this);
        // With just two pages, a limit of 2 keeps both pages alive, so neither is torn down while
        // paging between them and the page-two listeners stay bound.
        mPager.setOffscreenPageLimit(2);
        mPager.setAdapter(mAdapter);
        // The adapter doubles as the page listener, so a swipe and a button tap both update
        // currentPosition through onPageSelected.
        mPager.addOnPageChangeListener(mAdapter);

        intro_prev.setOnClickListener(mClickListener);
        intro_next.setOnClickListener(mClickListener);
        intro_skip.setOnClickListener(mClickListener);
        currentPosition = 0;
        setIndicator();
    }

    /**
     * Page 0 shows only next; page 1 shows prev and skip and hides next, so leaving the intro from
     * page 1 goes through skip or the account flow.
     */
    private void setIndicator() {
        indicator1.setSelected(currentPosition == 0);
        indicator2.setSelected(currentPosition == 1);
        intro_prev.setVisibility(currentPosition == 0 ? View.GONE : View.VISIBLE);
        intro_next.setVisibility(currentPosition == 0 ? View.VISIBLE : View.GONE);
        intro_skip.setVisibility(currentPosition == 0 ? View.GONE : View.VISIBLE);
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.intro_prev :
                    switch (currentPosition) {
                        case 1 :
                            mPager.setCurrentItem(0);
                            break;
                        case 2 :
                            mPager.setCurrentItem(1);
                            break;
                    }
                    break;
                case R.id.intro_next :
                    switch (currentPosition) {
                        case 0 :
                            mPager.setCurrentItem(1);
                            break;
                        case 1 :
                            mPager.setCurrentItem(2);
                            break;
                    }
                    break;
                case R.id.intro_skip :
                    nfinish();
                    break;
            }
        }
    };

    /**
     * Binds the second page's two actions: one plainly requests both permissions, the other runs
     * the rationale-aware check and launches the picker only when both are already granted.
     */
    private void IntroAccount(View view) {
        TextView permission_confirm = view.findViewById(R.id.permission_confirm);
        permission_confirm.setOnClickListener(v -> checkPermission());

        TextView intro_account = view.findViewById(R.id.intro_account);
        intro_account.setOnClickListener(v -> {
            if (checkAccountPermission())
                launchGooglePicker();
        });
    }

    /**
     * The folder is created only if storage was already granted before this call; the request's
     * listener does nothing, so a grant given in that request creates no folder here.
     */
    private void checkPermission() {
        boolean allPermissionsGranted = false, permission_Granted = false, permission_account = false;
        int pPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int pAccount = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
        permission_Granted = pPermission == PackageManager.PERMISSION_GRANTED;
        permission_account = pAccount == PackageManager.PERMISSION_GRANTED;

        if (permission_Granted) { PathUtils.CreateFolder(); }

        allPermissionsGranted = permission_Granted && permission_account;

        if (!allPermissionsGranted) {
            PermissionListener permissionlistener = new PermissionListener() {
                @Override
                public void onPermissionGranted() { }

                @Override
                public void onPermissionDenied(ArrayList<String> deniedPermissions) { }
            };
            new PermissionClass(this).setPermissionListener(permissionlistener)
                    .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS)
                    .check();
        } else {
            // Reached only when both permissions are already granted, so the user just gets a
            // message instead of a request.
            showToast(getString(R.string.permission_20));
        }
    }

    private boolean checkAccountPermission() {
        final boolean storagePer, accountPer;
        final int pPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final int pAccount = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
        storagePer = pPermission == PackageManager.PERMISSION_GRANTED;
        accountPer = pAccount == PackageManager.PERMISSION_GRANTED;

        // The rationale flag is true when a permission was denied before without "don't ask
        // again". Example: storage granted, accounts denied once gives p2 true and storagePer
        // true, so state 4 with the account-only code. When neither flag is true, which includes
        // permanent denial and also a permission never asked for, state 5 routes to the settings
        // screen.
        if (storagePer && accountPer) { return true;
        } else { /* 권한 해결 option : */
            boolean p1 = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            boolean p2 = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS);
            if (p1 || p2) {
                if (!storagePer && !accountPer) { /* 둘다 거부(once) : */
                    checkRationaleDialog(2, REQ_CODE_REQUEST_DENIED_PERMISSION);
                } else if (!storagePer) { /* 외부저장소 거부(once) : */
                    checkRationaleDialog(3, REQ_CODE_REQUEST_DENIED_WRITESTORAGE);
                } else { /* 계정정보 거부(once) : */
                    checkRationaleDialog(4, REQ_CODE_REQUEST_DENIED_GETACCOUNTS);
                }
            } else { /* 둘다 거부(twice) : */
                checkRationaleDialog(5, REQ_CODE_REQUEST_RATIONALE);
            }
            return false;
        }
    }

    /**
     *  Permission Rationale
     * @param state : dialog state
     * @param reqCode : request code
     */
    private void checkRationaleDialog(int state, final int reqCode) {
        // The dismiss lambda reads the permissionDialog field when the dialog closes, not at
        // creation, and does nothing unless isDone() reports a confirmation, so cancelling the
        // dialog leaves permissions untouched.
        permissionDialog = new PermissionDialog(this, state);
        permissionDialog.setOnDismissListener(dialogInterface -> {
            if (permissionDialog.isDone()) {
                switch (reqCode) {
                    case REQ_CODE_REQUEST_DENIED_PERMISSION :
                        setAccountPermissionListener(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
                        break;
                    case REQ_CODE_REQUEST_DENIED_WRITESTORAGE :
                        setAccountPermissionListener(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        break;
                    case REQ_CODE_REQUEST_DENIED_GETACCOUNTS :
                        setAccountPermissionListener(Manifest.permission.GET_ACCOUNTS);
                        break;
                    case REQ_CODE_REQUEST_RATIONALE :
                        requestSetting();
                        break;
                }
            }
        });
        permissionDialog.show();
    }

    /**
     * Requests exactly the permissions passed in; the picker opens only when the library reports
     * all of them granted, and a denial ends the flow silently.
     */
    private void setAccountPermissionListener(String... permissions) {
        PermissionListener accountListener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                launchGooglePicker();
            }
            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) { }
        };
        new PermissionClass(this).setPermissionListener(accountListener)
                .setPermissions(permissions)
                .check();
    }

    /**
     * check Write External Storage permission
     * @return : permission state
     */
    private boolean CheckWriteExStoragePermission() {
        int pPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean storagePer = pPermission == PackageManager.PERMISSION_GRANTED;
        // Same rationale split as checkAccountPermission but for storage alone, using dialog
        // states 0 and 1; it returns true only when storage is already granted, and the dialog
        // result is handled later on dismiss.
        if (storagePer) { return true;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                checkRationaleDialog(0, REQ_CODE_REQUEST_DENIED_WRITESTORAGE);
            } else {
                checkRationaleDialog(1, REQ_CODE_REQUEST_RATIONALE);
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            // REQUEST_PERMISSION_SETTINGS is the code requestSetting() uses for the settings screen.
            // The folder is created only if storage was granted there; no resultCode is checked,
            // because the settings screen gives no meaningful result.
            case REQUEST_PERMISSION_SETTINGS : /* 설정창에서 개별접근 권한을 설정한 결과 : */
                // The permission is queried again here because the settings screen can grant or
                // revoke it without telling the app.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    PathUtils.CreateFolder();
                }
                break;
            // REQUEST_ACCOUNT_PICKER is 21, the same value as REQ_CODE_REQUEST_DENIED_PERMISSION,
            // but that constant only picks a dialog branch and is never sent to
            // startActivityForResult, so the two do not clash.
            case REQUEST_ACCOUNT_PICKER : /* 구글 드라이브 계정 선택 후 결과 : */
                // The account name is stored in prefs before the next screen starts, and nothing
                // is done when the picker is cancelled or returns no name.
                if (resultCode == RESULT_OK) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        Utils.savePrefs("ACCOUNT_NAME", accountName);
                        Intent intent = new Intent(this, RestoreSyncGDrive.class);
                        intent.putExtra("mode", 0);
                        // Request code 25 ties the next screen's result to the case below; the
                        // screen is started with mode 0.
                        startActivityForResult(intent, 25);
                        overridePendingTransition(R.anim.n_fade_in, R.anim.hold);
                    }
                }
                break;
            case 25: /* DB 설치 후 결과 : */
                // Only a successful result closes the intro; any other result leaves the user on
                // page two so they can try again.
                if (resultCode == RESULT_OK) { nfinish(); }
                break;
        }
    }

    private void requestSetting() { /* Setting 화면 이동 : 권한 설정 화면 */
        Intent settingIntent;
        try {
            // If the app-details screen cannot be found, the general application settings list is
            // opened instead. Both use REQUEST_PERMISSION_SETTINGS, so onActivityResult handles
            // them the same way.
            settingIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(settingIntent, REQUEST_PERMISSION_SETTINGS);
        } catch (ActivityNotFoundException e1) {
            e1.printStackTrace();
            settingIntent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            startActivityForResult(settingIntent, REQUEST_PERMISSION_SETTINGS);
        }
    }

    public void showToast(final String message) {
        // Posting to the UI thread lets callers on any thread show the message.
        runOnUiThread(() -> Utils.ShowToast(IntroActivity.this, message));
    }

    private void nfinish() { /* Activity finish() : */
        // The isIntro flag is saved before finish(), so it is recorded even though the activity is
        // closing.
        Utils.savePrefs("isIntro", true);
        finish();
        // The transition has to be set right after finish() to replace the default exit animation
        // with the zoom-out.
        overridePendingTransition(0, R.anim.fade_zoom_out);
    }

    @Override
    public void onBackPressed() {
        // Exits the whole task on a second press within 2000 ms. Example: press at 10000 sets
        // pressTime, then press at 11500 gives 1500 < 2000 and finishAffinity runs; a press at
        // 12500 would give 2500 and only show the message again.
        if (System.currentTimeMillis() - pressTime < 2000) {
            finishAffinity();
            return;
        }
        pressTime = System.currentTimeMillis();
        Utils.ShowToast(this, getString(R.string.diary_30));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handled here on key down and super.onKeyDown is not called for it, so
        // the default back handling is bypassed and onBackPressed runs once per press.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Adapter for a fixed two-page pager that also listens for page changes; each page is inflated
     * on demand, and the view itself serves as the page key.
     */
    private class IntroPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        private LayoutInflater mInflater;

        /* Pager Adapter : */
        private IntroPagerAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            switch (position) {
                case 0 :
                    // The layout is inflated with no parent because instantiateItem adds it to the
                    // container itself just below.
                    view = mInflater.inflate(R.layout.intro_01, null);
                    break;
                case 1 :
                    view = mInflater.inflate(R.layout.intro_02, null);
                    // Only page two carries the permission and account actions, so their listeners
                    // are bound only when that page is created.
                    IntroAccount(view);
                    break;
            }
            container.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            // Identity check works because instantiateItem returns the inflated view itself as the
            // page object.
            return v == obj;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        @Override
        public void onPageSelected(int position) {
            // Keeps currentPosition in step with the pager so the button switch and the indicators
            // agree with the page on screen.
            currentPosition = position;
            setIndicator();
        }

        @Override
        public void onPageScrollStateChanged(int state) { }
    }


}
