/*
 * Shows the device's images grouped into albums in a two-column grid, opens one album or all
 * photos in ImageActivity, takes new photos with a camera app, and passes a picked image back to
 * the caller. onStart builds a main-thread Handler and a ContentObserver on the external images
 * Uri. Each load runs AlbumLoaderRunnable on a background thread, which groups MediaStore rows by
 * album name and posts the list to the handler; the handler copies it into the shared albums list
 * and creates or refreshes the adapter. onStop joins the loader, unregisters the observer and
 * drops the handler. The picked path travels through the static Utils.picImage, which
 * receiveIntent clears and getOutputPhotoFile sets.
 */
package com.mirevan.gallery;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mirevan.lib.CircularLoadingView;
import com.mirevan.lib.errorview.ErrorView;
import com.mirevan.poptodo.R;
import com.mirevan.utils.GridRecyclerDecoration;
import com.mirevan.utils.PathUtils;
import com.mirevan.utils.Utils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 画像ピック時のアクティビティ
 */
public class AlbumActivity extends AppCompatActivity {
    /**
     * Path prefix built once, when the class loads, from the external storage root. The loader
     * skips every row whose file path starts with it, so images under app data folders never form
     * an album.
     */
    public static final String DIRECTORY_ANDROID_DATA = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/";

    /**
     * Set on onStop unless a load was still unpublished then, so onStart posts a load only the
     * first time or to redo a load that the stop cut; other starts refresh only when the media
     * store reports a change.
     */
    private boolean isStop = false;

    /**
     * This loader and ImageActivity's read these columns by index 0 to 3, so the order of id, name, path and album
     * name must stay as it is.
     */
    static final String[] projection = new String[]{
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

    /**
     * The same list instance is kept across loads and shared with the adapter; each load's result
     * replaces its contents on the main thread.
     */
    private ArrayList<Album> albums;

    /**
     * Latest loader thread. startThread joins the previous one before replacing it, so a new load
     * begins only after the old one has ended.
     */
    private Thread thread;
    /**
     * Created on each onStart and set to null on onStop. sendMessage drops messages while it is
     * null, so nothing is published to a stopped activity.
     */
    private Handler handler;
    /**
     * Its notifications are delivered through handler, so onChange runs on the main thread and
     * every reported media change starts a new load.
     */
    private ContentObserver observer;

    private RecyclerView recycler;
    private CircularLoadingView loading;
    private ErrorView error;

    private AlbumAdapter adapter;

    /**
     * Uri of the pending camera output, kept under the "file_uri" key so it survives re-creation
     * while the camera app is in front.
     */
    private Uri fileUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_album);

        initAdView();

        findViews();

        initToolbar();

        receiveIntent();

        initAlbumActivity();
    }

    private void findViews() {
        recycler = findViewById(R.id.album_recycler);
        loading = findViewById(R.id.album_loading);
        error = findViewById(R.id.album_error);
    }

    /**
     * UI設定
     */
    private void initToolbar() {
        Utils.customStatusBarColor(this, R.color.color_gallery);

        final TextView title = findViewById(R.id.toolbar_title);
        ImageButton close = findViewById(R.id.toolbar_close);
        ImageButton camera = findViewById(R.id.toolbar_camera);
        ImageButton allphoto = findViewById(R.id.toolbar_allphoto);

        title.setBackgroundResource(R.color.color_gallery);
        title.setText(getString(R.string.note_004));

        close.setOnClickListener(v -> {
            // An explicit RESULT_CANCELED tells the caller that nothing was picked.
            setResult(RESULT_CANCELED);
            nfinish();
        });

        camera.setOnClickListener(v -> {
            // The camera button does nothing on a device without a camera.
            if (isDeviceSupportCamera()) {
                takePicture();
            }
        });

        allphoto.setOnClickListener(v -> {
            Intent intent = new Intent(this, ImageActivity.class);
            intent.putExtra("mode", 1);
            // Uses the same request code as album clicks, so onActivityResult handles picks from
            // all photos and from one album alike.
            startActivityForResult(intent, 3000);
            overridePendingTransition(R.anim.slide_up_pager, R.anim.hold);
        });
    }

    private void receiveIntent() {
        if (getIntent() == null) {
            finish();
        }

        // Clearing the shared path here keeps a path left by an earlier pick from satisfying the
        // non-empty checks in onActivityResult.
        Utils.picImage = "";
    }

    private void initAlbumActivity() {
        // Two columns, matching the half-width cell size that orientationBasedUI gives the
        // adapter.
        recycler.setLayoutManager(new GridLayoutManager(this, 2));

        int space = (int) getResources().getDimension(R.dimen.dimen_3);
        boolean include = false;

        GridRecyclerDecoration decoration = new GridRecyclerDecoration(2, space, include);
        recycler.addItemDecoration(decoration);
    }

    /**
     * RecyclerViewのアイテムをクリックした時の動作
     *
     * @param albumName 選択したアルバムの名前
     * @param position  選択したアイテムポジション
     */
    public void itemClick(String albumName, int position) {
        Intent intent = new Intent(this, ImageActivity.class);
        // An album click sends mode 0 together with the album name, while the all-photos button
        // sends mode 1 with no album.
        intent.putExtra("mode", 0);
        intent.putExtra("album", albumName);
        startActivityForResult(intent, 3000);
        overridePendingTransition(R.anim.slide_up_pager, R.anim.hold);
    }

    /**
     * アルバムの配列を名前順にソートする
     */
    private void sortArray() {
        // Compares names case-insensitively, so "camera" sorts before "Download". Collections.sort
        // is stable, so albums with equal names keep the loader's order.
        Comparator<Album> sort = (o1, o2) -> o1.getAlbumName().compareToIgnoreCase(o2.getAlbumName());
        Collections.sort(albums, sort);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Built with no Looper argument, so it binds to the thread running onStart, which is the
        // main thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // 初期画像ロード
                    case 1001:
                        loadAlbums();
                        break;

                    // スレッド開始
                    case 2002:
                        // The loader sends 2002 only while no adapter exists, so the spinner
                        // appears only for the first load; later refreshes keep the grid visible.
                        recycler.setVisibility(View.GONE);
                        loading.setVisibility(View.VISIBLE);
                        loading.startAnim();
                        error.setVisibility(View.GONE);

                        break;
                    // スレッド終了
                    case 2003:
                        // The list is created on the first result and then reused, so an adapter
                        // built over it sees every later result after notifyDataSetChanged.
                        if (albums == null) {
                            albums = new ArrayList<>();
                        }
                        albums.clear();
                        albums.addAll((ArrayList<Album>) msg.obj);
                        sortArray();
                        // The first result builds the adapter and swaps the spinner for the grid.
                        // orientationBasedUI runs in the same main-thread turn, before the grid
                        // lays out and creates view holders, which read the size in their
                        // constructor.
                        if (adapter == null) {
                            adapter = new AlbumAdapter(AlbumActivity.this, Glide.with(getApplicationContext()), albums);
                            recycler.setAdapter(adapter);

                            recycler.setVisibility(View.VISIBLE);
                            loading.setVisibility(View.GONE);
                            loading.stopAnim();

                            orientationBasedUI();

                        } else {
                            adapter.notifyDataSetChanged();
                        }

                        break;

                    // スレッドエラー時
                    case 2005:
                        // A failed query shows the error view; the grid keeps whatever visibility
                        // it had, which is GONE if the first load failed.
                        loading.setVisibility(View.GONE);
                        loading.stopAnim();
                        error.setVisibility(View.VISIBLE);
                        break;

                    default:
                        super.handleMessage(msg);
                }
            }
        };

        // With notifyForDescendants false, only notifications for the collection Uri itself start
        // a reload, not those for single-item Uris.
        observer = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                loadAlbums();
            }
        };
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, observer);

        if (!isStop) {
            // Runs on the first start or after a stop that cut a load. The message is posted, so
            // the load begins after onStart returns.
            sendMessage(1001, null);
        }
    }

    /**
     * アルバムを取得する
     */
    public void loadAlbums() {
        // 別スレッド開始
        startThread(new AlbumLoaderRunnable());
    }

    /**
     * 別スレッド開始
     *
     * @param runnable 別スレッドで動作するインスタンス
     */
    private void startThread(Runnable runnable) {
        // Waiting for the previous loader first keeps its result from being published after the
        // new one's.
        stopThread();
        thread = new Thread(runnable);
        thread.start();
    }

    /**
     * 別スレッド停止
     */
    private void stopThread() {
        // interrupt only sets the flag that the loader checks once per row, and join blocks the
        // main thread until the loader returns, including while its query is running.
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handlerにメッセージを送信する
     *
     * @param what メッセージに割り当てる識別コード
     * @param obj  メッセージに渡すオブジェクト
     */
    private void sendMessage(int what, Object obj) {
        // Read once because onStop may set the field to null on the main thread while a loader
        // thread is calling this method.
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        Message message = handler.obtainMessage();
        message.what = what;
        message.obj = obj;
        message.sendToTarget();
    }

    /**
     * 向きによってウィジェットの条件を変更する
     */
    private void orientationBasedUI() {
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        if (adapter != null) {
            // The cell width is half the display width, for example 540 px on a 1080 px screen,
            // with a 405 px image height in the adapter. It is set only when the first result
            // arrives.
            int width = metrics.widthPixels / 2;  // 横幅の半分の値を取得
            adapter.setLayoutParams(width);       // セットする値を変更
        }
    }

    /**
     * カメラを起動する
     */
    private void takePicture() {
        Intent take = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The picture's path is placed in Utils.picImage before launch, so a RESULT_OK for 3002
        // finishes with that path and with whatever Intent the camera returned.
        if (take.resolveActivity(getPackageManager()) != null) {
            File outputFile = getOutputPhotoFile();
            if (outputFile != null) {
                fileUri = Utils.getFileUri(this, outputFile);
                take.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                startActivityForResult(take, 3002);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 3000:
                // The album list stays open unless the result is OK, carries data and a picked
                // path has been set.
                if (resultCode == RESULT_OK && data != null && !TextUtils.isEmpty(Utils.picImage)) {
                    setResult(RESULT_OK, data);
                    nfinish();
                }
                break;

            case 3002:
                if (resultCode == RESULT_OK) {
                    if (!TextUtils.isEmpty(Utils.picImage)) {
                        setResult(RESULT_OK, data);
                        nfinish();
                    }
                } else if (resultCode != RESULT_CANCELED) {
                    showToast(getString(R.string.diary_32));
                }
                break;
        }
    }

    /**
     * 写真用のFileを取得する
     *
     * @return 写真用ファイル
     */
    private File getOutputPhotoFile() {
        // Named by the current time to the second, inside the camera directory, which is created
        // if it is missing.
        String photoName = getTime() + ".jpg";
        File cameraFile = new File(PathUtils.DIRECTORY_CAMERA);

        if (!cameraFile.exists()) {
            cameraFile.mkdirs();
        }

        File photoFile = new File(cameraFile, photoName);
        // Setting the shared path here is what lets onActivityResult accept a 3002 result.
        Utils.picImage = photoFile.getAbsolutePath();

        return photoFile;
    }

    /**
     * 現在の時間を取得する
     *
     * @return "yyyyMMddHHmmss"形式の現在の時間
     */
    private String getTime() {
        // Locale.US keeps the digits ASCII in any device locale.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    public boolean isDeviceSupportCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // On API 17 and later this checks for any camera, including front-only devices; older
            // versions count cameras through the legacy Camera API.
            return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        } else {
            return Camera.getNumberOfCameras() > 0;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore state members from saved instance
        fileUri = savedInstanceState.getParcelable("file_uri");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the camera output Uri
        outState.putParcelable("file_uri", fileUri);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A load still running or not yet published is redone on the next start.
        boolean loading = thread != null && thread.isAlive() || handler != null && handler.hasMessages(2003);

        stopThread();

        getContentResolver().unregisterContentObserver(observer);
        observer = null;

        // Removing messages drops any queued 2003 result, which is why loading was computed above,
        // before this and before stopThread.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        // For example, a stop during the first load leaves adapter null and isStop false, so the
        // next onStart loads again.
        isStop = adapter != null && !loading;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        albums = null;

        if (adapter != null) {
            // releaseResources drops the adapter's own reference to the list and to this activity.
            adapter.releaseResources();
        }
    }

    /**
     * 別スレッドで画像を取得するRunnableを継承したクラス
     */
    private class AlbumLoaderRunnable implements Runnable {
        @Override
        public void run() {
            // Background priority keeps the scan from competing with the UI thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            // スレッド開始の通知
            if (adapter == null) {
                AlbumActivity.this.sendMessage(2002, null);
            }

            // 画像を取得してCursorにする
            Cursor cursor = getApplicationContext().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    null,
                    null,
                    MediaStore.Images.Media.DATE_TAKEN + " DESC");

            // もしcursorがnullだったらエラーを返す
            if (cursor == null) {
                AlbumActivity.this.sendMessage(2005, null);
                return;
            }

            Map<String, Album> albumMap = new LinkedHashMap<>();

            if (cursor.moveToFirst()) {
                do {
                    // 他スレッドからの割り込みがあるか確認する
                    if (Thread.interrupted()) {
                        // An interrupted scan closes the cursor and returns without posting 2003,
                        // leaving the list as it was.
                        cursor.close();
                        return;
                    }

                    // Cursorから画像ID、名前、パス、アルバム名を取得する
                    long id = cursor.getLong(cursor.getColumnIndex(projection[0]));
                    String name = cursor.getString(cursor.getColumnIndex(projection[1]));
                    String path = cursor.getString(cursor.getColumnIndex(projection[2]));
                    String albumName = cursor.getString(cursor.getColumnIndex(projection[3]));

                    // 対象のパスにファイルが存在するかどうかを判別する
                    if (TextUtils.isEmpty(albumName) || TextUtils.isEmpty(path) || path.startsWith(DIRECTORY_ANDROID_DATA)) {
                        continue;
                    }
                    File file = new File(path);
                    if (!(file.exists() && !file.isHidden())) {
                        continue;
                    }

                    Image image = new Image(id, name, path, albumName, false);

                    // Grouping is by the exact album name, so folders that share a bucket display
                    // name merge into one album.
                    Album album = albumMap.get(albumName);
                    if (album == null) {
                        album = new Album(albumName);
                        // An album is created only just before an image is added to it, so every
                        // published album holds at least one image.
                        albumMap.put(albumName, album);
                    }
                    album.getImages().add(image);

                } while (cursor.moveToNext());
            }

            cursor.close();

            // An empty store or a store with no kept rows gives an empty list, and 2003 is still
            // posted.
            // スレッド終了の通知
            AlbumActivity.this.sendMessage(2003, new ArrayList<>(albumMap.values()));
        }
    }

    /**
     * 画面を終了する
     */
    private void nfinish() {
        finish();
        // Plays a fade-out on exit and no enter animation.
        overridePendingTransition(0, R.anim.n_fade_out);
    }

    @Override
    public void onBackPressed() {
        // Back finishes without setResult, so the caller gets RESULT_CANCELED unless a result was
        // already set.
        nfinish();
    }

    private void showToast(final String str) {
        // Posting to the UI thread lets this be called from any thread.
        this.runOnUiThread(() -> Utils.ShowToast(this, str));
    }

    /**
     * AdMobの広告表示を行う
     */
    private void initAdView() {
        AdView adView = findViewById(R.id.adView);

        // Premium users get no ad view; other users get a new ad request on each creation.
        if (Utils.isPremium()) {
            adView.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }
}
