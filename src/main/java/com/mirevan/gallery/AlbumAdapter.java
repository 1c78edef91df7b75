/*
 * Binds each Album in AlbumActivity's shared list to a grid cell showing its name, its image count
 * and its first image loaded through Glide, and sends cell taps back to AlbumActivity.itemClick.
 * The cell image size comes from setLayoutParams and is read only when a view holder is
 * constructed.
 */
package com.mirevan.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.mirevan.poptodo.R;

import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter {
    private Context context;
    private RequestManager glide;
    private ArrayList<Album> albums;
    private int size;

    public AlbumAdapter(Context context, RequestManager glide, ArrayList<Album> albums) {
        this.context = context;
        this.glide = glide;
        this.albums = albums;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent means the item root's layout_ attributes from XML are not
        // applied.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_album_item, null);
        return new AlbumViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AlbumViewHolder viewHolder = (AlbumViewHolder) holder;
        viewHolder.name.setText(albums.get(position).getAlbumName());
        viewHolder.count.setText(String.valueOf(albums.get(position).getImages().size()));

        // The cover is the album's first image, which the loader's date order makes its newest;
        // albums are never published empty.
        glide.load(albums.get(position).getImages().get(0).getPath())
                .apply(new RequestOptions().placeholder(R.drawable.rectangle_white).centerCrop())
                .transition(GenericTransitionOptions.with(R.anim.photo_fade_in)).into(viewHolder.image);
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    /**
     * アイテムのインスタンスの高さや横幅を設定する
     *
     * @param size 高さや横幅
     */
    public void setLayoutParams(int size) {
        // Affects only view holders created afterwards; existing holders keep their size.
        this.size = size;
    }

    private class AlbumViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView name, count;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.album_image);
            name = itemView.findViewById(R.id.album_name);
            count = itemView.findViewById(R.id.album_count);

            image.getLayoutParams().width = size;
            // The height is three quarters of the width, for example 405 px for a 540 px cell.
            image.getLayoutParams().height = size * 3 / 4;

            // The cast requires the adapter to be built with an AlbumActivity as its context.
            itemView.setOnClickListener(v -> ((AlbumActivity)context).itemClick(albums.get(getAdapterPosition()).getAlbumName(), getAdapterPosition()));
        }
    }

    public void releaseResources() {
        albums = null;
        context = null;
    }
}
