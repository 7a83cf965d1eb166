/*
 * Capture kinds use codes 0–2 and file formats use 10–11, so the two groups never share a value.
 */
package com.dortalin.android_web.cast;

/**
 * 拍照，（照片，视频，全部）,文件格式（图片，视频）
 */
public class CameraPhotoType {
    public static final int IMAGE_TYPE=0;
    public static final int VIDEO_TYPE=1;
    public static final int ALL_TYPE=2;
    public static final int IMAGE_FORMAT=10;
    public static final int VIDEO_FORMAT=11;
}
