/*
 * Stand-in for the album picker library's LocalMedia: a small replacement written from
 * BaseWebActivity's calls; one picked item as a file path, its MIME type, its duration in ms
 * (videos) and the path of its compressed copy (the path itself when there is none).
 */
package com.luck.picture.lib.entity;

public class LocalMedia {

    private String path;
    private String pictureType;
    private long duration;
    private String compressPath;

    public LocalMedia(String path, String pictureType, long duration, String compressPath) {
        this.path = path;
        this.pictureType = pictureType;
        this.duration = duration;
        this.compressPath = compressPath;
    }

    public String getPath() {
        return path;
    }

    /** The MIME type, e.g. "image/jpeg" or "video/mp4". */
    public String getPictureType() {
        return pictureType;
    }

    public long getDuration() {
        return duration;
    }

    public String getCompressPath() {
        return compressPath;
    }
}
