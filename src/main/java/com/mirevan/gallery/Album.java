package com.mirevan.gallery;

import java.util.ArrayList;

/**
 * 端末のアルバム(画像のフォルダ)
 */
public class Album {
    private final String albumName;
    private final ArrayList<Image> images = new ArrayList<>();

    public Album(String albumName) {
        this.albumName = albumName;
    }

    public String getAlbumName() {
        return albumName;
    }

    /**
     * The loader adds each image of the album to this list, newest first.
     */
    public ArrayList<Image> getImages() {
        return images;
    }
}
