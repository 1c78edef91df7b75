/*
 * Shows a three-column grid of device images, from one album or from all of them, and returns the
 * tapped one to the caller. onCreate sets up the grid and starts ImageLoader, which queries
 * MediaStore on a worker thread and filters the rows. onPostExecute then hands the list over on
 * the main thread, and only then is ImageAdapter attached. The tapped image's path goes back
 * through the static Utils.picImage, and RESULT_OK is the only signal.
 */
package com.mirevan.gallery;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.mirevan.poptodo.R;
import com.mirevan.utils.AsyncTaskExecutorService;
import com.mirevan.utils.GridRecyclerDecoration;
import com.mirevan.utils.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * 画像の一覧。mode 0 は "album" のアルバムの画像、mode 1 は全ての画像を表示する
 */
public class ImageActivity extends AppCompatActivity {
    private static final int SPAN = 3;

    private final ArrayList<Image> images = new ArrayList<>();
    private RecyclerView recycler;
    private ImageLoader loader;
    private String album;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_image);
        Utils.customStatusBarColor(this, R.color.color_gallery);

        // A null album means no filter. Mode 1, the default, loads every album's images; mode 0
        // reads the name from the "album" extra, and without that extra it also gives null.
        album = getIntent().getIntExtra("mode", 1) == 0 ? getIntent().getStringExtra("album") : null;
        ((TextView) findViewById(R.id.image_title)).setText(album != null ? album : getString(R.string.note_004));

        recycler = findViewById(R.id.image_recycler);
        recycler.setLayoutManager(new GridLayoutManager(this, SPAN));
        recycler.addItemDecoration(new GridRecyclerDecoration(SPAN, (int) getResources().getDimension(R.dimen.dimen_3), false));

        loader = new ImageLoader();
        loader.execute();
    }

    /**
     * 画像を選択して結果を返す
     */
    private void pick(Image image) {
        // The path travels in the static Utils.picImage, not in the result Intent, which is left
        // empty.
        Utils.picImage = image.getPath();
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown accepts no new tasks but lets a query that is already running finish.
        loader.shutDown();
    }

    /**
     * AlbumActivityと同じ条件で画像を取得する
     */
    private class ImageLoader extends AsyncTaskExecutorService<Void, Void, ArrayList<Image>> {
        @Override
        protected ArrayList<Image> doInBackground(Void params) {
            ArrayList<Image> list = new ArrayList<>();
            // Rows come newest taken first. Columns are read by AlbumActivity.projection index 0
            // to 3 as id, name, path and album name.
            Cursor cursor = getApplicationContext().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    AlbumActivity.projection,
                    null,
                    null,
                    MediaStore.Images.Media.DATE_TAKEN + " DESC");
            // A null cursor gives an empty list, so the grid shows nothing.
            if (cursor == null) {
                return list;
            }
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex(AlbumActivity.projection[0]));
                String name = cursor.getString(cursor.getColumnIndex(AlbumActivity.projection[1]));
                String path = cursor.getString(cursor.getColumnIndex(AlbumActivity.projection[2]));
                String albumName = cursor.getString(cursor.getColumnIndex(AlbumActivity.projection[3]));

                // Skips rows without an album or a path, files under
                // AlbumActivity.DIRECTORY_ANDROID_DATA and, when an album is set, rows from other
                // albums.
                if (TextUtils.isEmpty(albumName) || TextUtils.isEmpty(path) || path.startsWith(AlbumActivity.DIRECTORY_ANDROID_DATA)
                        || (album != null && !album.equals(albumName))) {
                    continue;
                }
                File file = new File(path);
                // A MediaStore row alone does not prove the file is there, so only files present
                // on disk and not hidden are kept.
                if (file.exists() && !file.isHidden()) {
                    list.add(new Image(id, name, path, albumName, false));
                }
            }
            cursor.close();
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<Image> result) {
            images.clear();
            images.addAll(result);
            // The adapter is attached only now, so the grid stays empty until loading ends.
            recycler.setAdapter(new ImageAdapter());
        }
    }

    private class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_image_item, parent, false);
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(v) {
            };
            // The position is read from the holder at tap time, because a holder is rebound to
            // other positions as the grid scrolls.
            v.setOnClickListener(view -> pick(images.get(holder.getAdapterPosition())));
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cell view is itself the ImageView; Glide loads the file into it, cropped to
            // fill, with a white placeholder while loading.
            Glide.with(ImageActivity.this).load(images.get(position).getPath())
                    .apply(new RequestOptions().placeholder(R.drawable.rectangle_white).centerCrop())
                    .into((ImageView) holder.itemView);
        }

        @Override
        public int getItemCount() {
            return images.size();
        }
    }
}
