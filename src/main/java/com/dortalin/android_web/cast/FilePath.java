/*
 * Relative paths: folder entries end with a slash so a file name can be added directly, while
 * APK_PATH names one file. Most folders sit under CACHE_PATH.
 */
package com.dortalin.android_web.cast;

/**
 * 存放文件的路径
 */
public class FilePath {
    public static final String CACHE_PATH="cache/";
    public static final String CACHE_PHOTO_PATH="cache/photo/";//裁剪后存放路径
    public static final String CACHE_VIDEO_PATH="cache/video/";
    public static final String CACHE_AUDIO_PATH="cache/audio/";
    public static final String CACHE_DOWNFILE_PATH="cache/download/";//下载文件
    public static final String CACHE_FILE_PATH="cache/file/";//相册里选择的文件
    public static final String BASE64_UPLOAD_PATH="base64/file/";
    public static final String APK_PATH="download/android.apk";
    public static final String RES_HTML_PATH="res/html/";
}
