/*
 * Stand-in for the image cropper library's crop image view: a small replacement written from
 * PhotoCropActivity's calls. It shows the whole image; cropAndSaveImage cuts the centred area of
 * the target aspect ratio out of it and writes that to the output Uri's file. There are no
 * gestures, so nothing is ever moved, zoomed or rotated.
 */
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.widget.ImageView;

import com.yalantis.ucrop.callback.BitmapCropCallback;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageView extends ImageView {

    private float targetAspectRatio = 1f;
    private boolean rotateEnabled;
    private Bitmap bitmap;
    private Uri outputUri;

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /** Width divided by height of the crop. */
    public void setTargetAspectRatio(float targetAspectRatio) {
        this.targetAspectRatio = targetAspectRatio;
        invalidate();
    }

    /** Kept only; this view has no rotate gesture. */
    public void setRotateEnabled(boolean rotateEnabled) {
        this.rotateEnabled = rotateEnabled;
    }

    public void setImageUri(Uri imageUri, Uri outputUri) throws Exception {
        InputStream in = getContext().getContentResolver().openInputStream(imageUri);
        if (in == null) {
            throw new IOException("cannot open " + imageUri);
        }
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            throw new IOException("cannot decode " + imageUri);
        }
        this.outputUri = outputUri;
        setImageBitmap(bitmap);
    }

    public void cropAndSaveImage(Bitmap.CompressFormat format, int quality, BitmapCropCallback callback) {
        try {
            if (bitmap == null || outputUri == null) {
                throw new IllegalStateException("no image set");
            }
            Rect area = cropArea(bitmap.getWidth(), bitmap.getHeight());
            Bitmap cropped = Bitmap.createBitmap(bitmap, area.left, area.top, area.width(), area.height());
            OutputStream out = new FileOutputStream(outputUri.getPath());
            try {
                if (!cropped.compress(format, quality, out)) {
                    throw new IOException("cannot write " + outputUri);
                }
            } finally {
                out.close();
            }
            callback.onBitmapCropped(outputUri, area.left, area.top, area.width(), area.height());
        } catch (Exception e) {
            callback.onCropFailure(e);
        }
    }

    /** The centred area of the target aspect ratio in an image of width x height. */
    private Rect cropArea(int width, int height) {
        int w = width;
        int h = Math.round(width / targetAspectRatio);
        if (h > height) {
            h = height;
            w = Math.round(height * targetAspectRatio);
        }
        w = Math.max(1, Math.min(w, width));
        h = Math.max(1, Math.min(h, height));
        int x = (width - w) / 2;
        int y = (height - h) / 2;
        return new Rect(x, y, x + w, y + h);
    }

    /** Where the crop area shows on screen, for OverlayView; null before an image is set. */
    RectF frameOnScreen() {
        if (getDrawable() == null || getDrawable().getIntrinsicWidth() <= 0 || getDrawable().getIntrinsicHeight() <= 0) {
            return null;
        }
        RectF frame = new RectF(cropArea(getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight()));
        getImageMatrix().mapRect(frame);
        frame.offset(getPaddingLeft(), getPaddingTop());
        return frame;
    }
}
