/*
 * Stand-in for the image cropper library's UCrop: a small replacement written from the app's
 * calls, holding only the result extras and result code PhotoCropActivity, BaseWebActivity and
 * CameraActivity use.
 */
package com.yalantis.ucrop;

public final class UCrop {

    public static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    public static final String EXTRA_ERROR = "com.yalantis.ucrop.Error";
    public static final int RESULT_ERROR = 96;
}
