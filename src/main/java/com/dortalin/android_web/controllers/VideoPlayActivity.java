/*
 * Plays the video at the "url" intent extra on repeat, keeping a loading dialog and a thumbnail
 * image up until playback starts. The prepared and completion listeners both call videoStart. So
 * playback begins once preparation ends and starts again after each completion. The lifecycle
 * callbacks resume, pause and stop the player along with the activity.
 */
package com.dortalin.android_web.controllers;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.dortalin.android_web.R;
import com.dortalin.android_web.controllers.customs.LoadingDialog;

public class VideoPlayActivity extends BaseActivity {

    private ImageView img_thum;
    private VideoView mVideoView;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mediaplay);
        init();
    }

    @Override
    protected void onDestroy() {
        loadingDialog.dismiss();
        img_thum.destroyDrawingCache();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVideoView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVideoView.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mVideoView.stopPlayback();
    }

    private void init(){
        initView();
        initListener();
        initData();
    }

    private void initView(){
        img_thum = (ImageView) findViewById(R.id.img_thum);
        mVideoView = (VideoView) findViewById(R.id.videoView);
        // Puts the video surface above the window so it draws over the thumbnail and the other
        // views.
        mVideoView.setZOrderOnTop(true);

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setSimple(true);
    }

    private void initListener(){

    }

    private void initData(){
        String path = getIntent().getStringExtra("url");

        loadingDialog.show();

        mVideoView.setVideoURI(Uri.parse(path));

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoStart();
            }
        });

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoStart();
            }
        });
    }

    private void videoStart(){
        // Runs after preparation and after each completion, so the dialog is hidden every time.
        loadingDialog.hide();

        if(!mVideoView.isPlaying()){
            mVideoView.start();
            // The thumbnail is hidden only when start() is actually called, which includes the
            // first start after preparation.
            img_thum.setVisibility(View.GONE);
        }
    }
}
