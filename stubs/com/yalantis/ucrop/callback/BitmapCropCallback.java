/*
 * Stand-in for the image cropper library's BitmapCropCallback: a small replacement written from
 * PhotoCropActivity's calls; told the saved crop (its Uri and area) or the failure.
 */
package com.yalantis.ucrop.callback;

import android.net.Uri;

public interface BitmapCropCallback {

    void onBitmapCropped(Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight);

    void onCropFailure(Throwable t);
}
