/*
 * Shows the image at the "path" intent extra in a uCrop view with a square frame, and crops it to
 * a JPEG in the app's cache. init finds the views first, because the button listeners and the
 * image loader both use them. The caller gets the outcome through setResult: RESULT_OK with the
 * saved file's Uri under UCrop.EXTRA_OUTPUT_URI, or UCrop.RESULT_ERROR with a message under
 * UCrop.EXTRA_ERROR after back, cancel or a failed crop.
 */
package com.dortalin.android_web.controllers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortalin.android_web.R;
import com.dortalin.android_web.controllers.customs.LoadingDialog;
import com.dortalin.android_web.tools.FileTool;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.view.UCropView;

import java.io.File;

public class PhotoCropActivity extends BaseActivity {

    private ImageView img_back;
    private TextView txt_wc;

    private UCropView mUCropView;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photocrop);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the progress dialog so it does not outlive the activity's window.
        loadingDialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Back reports UCrop.RESULT_ERROR with an empty message instead of RESULT_CANCELED, so
        // callers see leaving as an error result.
        setResultError("");
        super.onBackPressed();
    }

    private void init(){
        initView();
        initListener();
        initData();
    }

    private void initView(){
        img_back = (ImageView) findViewById(R.id.img_back);
        txt_wc = (TextView) findViewById(R.id.txt_wc);
        mUCropView = (UCropView) findViewById(R.id.ucropView);
        mUCropView.getOverlayView().setPadding(0,0,0,0);
        mUCropView.getCropImageView().setPadding(0,0,0,0);
        mUCropView.getOverlayView().setShowCropFrame(true);
        mUCropView.getOverlayView().setShowCropGrid(false);
        // A ratio of 1.0 keeps the crop square. With rotation turned off, only panning and zooming
        // change the selection.
        mUCropView.getCropImageView().setTargetAspectRatio(1.0f);
        mUCropView.getCropImageView().setRotateEnabled(false);
        // A transparent colour leaves the area outside the frame undarkened.
        mUCropView.getOverlayView().setDimmedColor(Color.TRANSPARENT);

        loadingDialog = new LoadingDialog(PhotoCropActivity.this);
    }

    private void initListener(){
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResultError("");
                finish();
            }
        });

        txt_wc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays up while the crop runs. Both callbacks hide it and finish, so
                // success and failure both end the screen.
                loadingDialog.show();
                // Writes the selection as a JPEG at quality 50 to the output Uri given in
                // setImageUri, which is the cache clip file.
                mUCropView.getCropImageView().cropAndSaveImage(Bitmap.CompressFormat.JPEG, 50, new BitmapCropCallback() {
                    @Override
                    public void onBitmapCropped(@NonNull Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight) {
                        setResultUri(resultUri);
                        loadingDialog.hide();
                        finish();
                    }

                    @Override
                    public void onCropFailure(@NonNull Throwable t) {
                        setResultError(t.getMessage());
                        loadingDialog.hide();
                        finish();
                    }
                });
            }
        });
    }

    private void initData(){
        String inpath = getIntent().getStringExtra("path");

        // Every crop uses this same fixed path, so each crop replaces the file the previous one
        // left.
        File clipFile = FileTool.getDiskFileDir(this,"cache/video/s_temp_clip.jpg");
        // The directory has to exist before the crop can write its output file into it.
        if(!clipFile.getParentFile().exists()){
            clipFile.getParentFile().mkdirs();
        }

        // A missing or unreadable input is only printed here. The activity stays open, and the
        // user can still leave with back.
        try {
            mUCropView.getCropImageView().setImageUri(Uri.fromFile(new File(inpath)),Uri.fromFile(clipFile));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setResultUri(Uri uri) {
        setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, uri));
    }

    private void setResultError(String errStr) {
        setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR,errStr));
    }
}
