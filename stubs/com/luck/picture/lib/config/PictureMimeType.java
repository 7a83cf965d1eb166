/*
 * Stand-in for the album picker library's PictureMimeType: a small replacement written from
 * BaseWebActivity's calls (media type codes for openGallery, and isVideo on a MIME type).
 */
package com.luck.picture.lib.config;

public final class PictureMimeType {

    private static final int ALL = 0;
    private static final int IMAGE = 1;
    private static final int VIDEO = 2;

    public static int ofAll() {
        return ALL;
    }

    public static int ofImage() {
        return IMAGE;
    }

    public static int ofVideo() {
        return VIDEO;
    }

    public static boolean isVideo(String mime) {
        return mime != null && mime.startsWith("video/");
    }
}
