/*
 * Holds one image's MediaStore id, display name, file path, album name and a selected flag, all
 * fixed at construction; only the path is read back.
 */
package com.mirevan.gallery;

/**
 * MediaStoreの画像一枚
 */
public class Image {
    private final long id;
    private final String name;
    private final String path;
    private final String albumName;
    private final boolean selected;

    public Image(long id, String name, String path, String albumName, boolean selected) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.albumName = albumName;
        this.selected = selected;
    }

    public String getPath() {
        return path;
    }
}
