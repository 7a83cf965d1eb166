/*
 * Lets the user pick a window of at most 10000 ms from a video, preview it in a loop and cut it
 * out through MediaTool.clipVideo. A horizontal strip of frame thumbnails scrolls under a
 * fixed-width range bar. The bar chooses a 0–10000 ms window, and the strip's scroll offset,
 * turned into milliseconds through mspx, slides that window along the video. Seeking, loop
 * polling, the position marker and the final cut all recompute the same sum: scrollx * mspx plus a
 * bar value. A successful cut sends the clip's path and a base64 thumbnail as a local broadcast.
 */
package com.dortalin.android_web.controllers;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import cn.lineshine.ffmpeg.FFmpegCmd;

import com.dortalin.android_web.R;
import com.dortalin.android_web.controllers.adapters.VideoEditAdapter;
import com.dortalin.android_web.controllers.customs.EditSpacingItemDecoration;
import com.dortalin.android_web.controllers.customs.LoadingDialog;
import com.dortalin.android_web.controllers.customs.RangeSeekBar;
import com.dortalin.android_web.tools.FileTool;
import com.dortalin.android_web.tools.ImageTool;
import com.dortalin.android_web.tools.MediaTool;
import com.dortalin.android_web.tools.UITool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoCropActivity extends BaseActivity {
    private RecyclerView mRecyclerView;
    private LinearLayout layout_seekbar;
    private VideoView mVideoView;
    private View view_videopos;
    private RangeSeekBar mSeekBar;
    private ImageView img_back;
    private TextView txt_wc;

    /**
     * mUrl is the source video's Uri string. totalTime is its length and is treated as
     * milliseconds, as the /1000 second counts below show.
     */
    private String mUrl;
    private long totalTime;

    private Handler handler = new Handler();
    private MediaMetadataRetriever mmr = new MediaMetadataRetriever();
    private List<Bitmap> bmpAry = new ArrayList<Bitmap>();
    private VideoEditAdapter mAdapter;
    /**
     * scrollx adds up the strip's horizontal scroll in pixels from onScrolled deltas. mspx is
     * milliseconds per pixel, so scrollx * mspx is how far into the video the bar's zero point
     * sits.
     */
    private int scrollx;
    private float mspx;

    private ValueAnimator valueAnimator;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videocrop);

        //activity重建时从保存的状态恢复参数
        if(savedInstanceState == null){
            Intent intent = getIntent();
            mUrl = intent.getStringExtra("url");
            totalTime = intent.getLongExtra("time",0);
        }else{
            mUrl = savedInstanceState.getString("url");
            totalTime = savedInstanceState.getLong("time");
        }
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the 500 ms polling runnable, which reposts itself on every run and would
        // otherwise keep going after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        if(valueAnimator != null){
            valueAnimator.cancel();
            // Cancelling stops the marker animation, and removing the listeners drops their hold
            // on view_videopos.
            valueAnimator.removeAllUpdateListeners();
        }
        loadingDialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // stopPlayback releases the player. A later onResume calls VideoView.resume, which reopens
        // the video from its Uri.
        mVideoView.stopPlayback();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("url",mUrl);
        outState.putLong("time",totalTime);
        super.onSaveInstanceState(outState);
    }

    private void init(){
        initView();
        initListener();
        initData();
    }

    private void initView(){
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        layout_seekbar = (LinearLayout) findViewById(R.id.layout_seekbar);
        mVideoView = (VideoView) findViewById(R.id.videoView);
        view_videopos = findViewById(R.id.view_videopos);
        txt_wc = (TextView) findViewById(R.id.txt_wc);
        img_back = (ImageView) findViewById(R.id.img_back);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The bar spans 0–10000 ms and starts with the whole span selected. min_cut_time is set to
        // 1000 in the same units.
        mSeekBar = new RangeSeekBar(this,0L,10000L);
        mSeekBar.setSelectedMinValue(0L);
        mSeekBar.setSelectedMaxValue(10000L);
        mSeekBar.setMin_cut_time(1000L);
        layout_seekbar.addView(mSeekBar);

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setText("处理中");
    }

    private void initListener(){
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // When scrolling stops, the strip offset becomes milliseconds and is added
                        // to the bar's start. For example, scrollx 100 with mspx 11.49 gives cha
                        // 1149, so a bar minimum of 2000 seeks to 3149 ms.
                        int cha = (int) (scrollx * mspx);
                        mVideoView.seekTo(cha+(int)mSeekBar.getSelectedMinValue());
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // scrollx follows the strip only by summing dx, and nothing in this class resets
                // it.
                scrollx += dx;
            }
        });

        mSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, long minValue, long maxValue, int action, boolean isMin, RangeSeekBar.Thumb pressedThumb) {
                // Seeks to the new start only when the thumb is released.
                if(action == MotionEvent.ACTION_UP){
                    int cha = (int) (scrollx * mspx);
                    mVideoView.seekTo(cha+(int)minValue);
                }
            }
        });

        txt_wc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cut uses the same offset rule as playback, turning each bar value into an
                // absolute position in the video.
                int cha = (int) (scrollx * mspx);

                final int start = (int)mSeekBar.getSelectedMinValue()+cha;
                final int end = cha+(int)mSeekBar.getSelectedMaxValue();

                File outFile = FileTool.getDiskFileDir(VideoCropActivity.this,"cache/video/s_temp_clip.mp4");

                if(!outFile.getParentFile().exists()){
                    outFile.getParentFile().mkdirs();
                }

                final String outPath = outFile.getPath();

                // Playback and the marker stop during the cut. error restarts them, while success
                // closes the screen.
                videoPause();
                loadingDialog.show();
                // Seconds keep their fraction, so start 7500 and end 12900 pass 7.5 and 5.4.
                MediaTool.clipVideo(VideoCropActivity.this, mUrl, outPath, start/1000.0, (end-start)/1000.0, new FFmpegCmd.IFFmpegCmd() {
                    @Override
                    public void success() {
                        loadingDialog.hide();
                        finish();

                        JSONArray sourceAry = new JSONArray();
                        JSONArray pathAry = new JSONArray();

                        // The thumbnail comes from the finished output file, not the source. It is
                        // stored as base64 next to its path in two one-element arrays.
                        sourceAry.put(ImageTool.bitmapToBase64(MediaTool.getVideoThumbnail(outPath)));
                        pathAry.put(outPath);

                        try {
                            JSONObject callBackJson = new JSONObject();
                            callBackJson.put("type","2");   //视频
                            callBackJson.put("sourceAry",sourceAry);
                            callBackJson.put("pathAry",pathAry);

                            // The result goes out as a local broadcast with action "listener", so
                            // only receivers registered through LocalBroadcastManager in this
                            // process get it. finish() has already been called, but the callback
                            // still runs to the end.
                            Intent intent = new Intent("listener");
                            intent.putExtra("listenerName","cameraPhoto");
                            intent.putExtra("data",callBackJson.toString());
                            intent.putExtra("errCode","0");//回调code
                            intent.putExtra("errMsg","调用相册或相机成功");//回调消息
                            LocalBroadcastManager.getInstance(VideoCropActivity.this).sendBroadcast(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void error(int code) {
                        loadingDialog.hide();
                        videoResume();
                    }
                });
            }
        });
    }

    private void initData(){
        // The retriever is opened on the source once and then passed to the adapter.
        mmr.setDataSource(VideoCropActivity.this, Uri.parse(mUrl));
        // The track is screen width minus 70 dp and stands for 10000 ms, so one tenth of it covers
        // 1000 ms. That tenth is what the adapter receives as padding.
        int padding = (UITool.getScreenWidth(VideoCropActivity.this)-UITool.dp2px(VideoCropActivity.this,70))/10;
        // The item count is whole seconds plus one. For example, totalTime 25300 gives 26 items.
        mAdapter = new VideoEditAdapter(VideoCropActivity.this, (int)(totalTime / 1000 + 1),mmr,padding);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new EditSpacingItemDecoration(UITool.dp2px(VideoCropActivity.this,35),(int)(totalTime/1000 + 1)));

        mVideoView.setVideoURI(Uri.parse(mUrl));
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                // Each finished seek restarts playback and the marker. This is how seeks from
                // scrolling, bar release and loop polling all resume at the new start.
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mediaPlayer) {
                        videoStart();
                    }
                });
                videoStart();
            }
        });

        // The 10000 ms bar spans screen width minus 70 dp. For example, a 1080 px screen at
        // density 3 gives 1080 − 210 = 870 px, so mspx is about 11.49.
        mspx = 10000.00f / (UITool.getScreenWidth(VideoCropActivity.this)-UITool.dp2px(VideoCropActivity.this,70));
        // Starts the polling loop that keeps playback inside the selection.
        handler.post(runnable);
    }

    private void videoStart(){
        // start() is skipped if the video is already playing, but anim() runs on every call, so
        // the marker restarts from the selection's start.
        if(!mVideoView.isPlaying()){
            mVideoView.start();
        }
        anim();
    }

    private void videoPause(){
        mVideoView.pause();
        if(valueAnimator != null && valueAnimator.isRunning()){
            valueAnimator.cancel();
        }
    }

    private void videoResume(){
        // resume reopens the video. When it is prepared, onPrepared calls videoStart.
        mVideoView.resume();
        anim();
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            updateVideo();
            // Reposts itself every 500 ms until onDestroy clears the handler.
            handler.postDelayed(runnable,500);
        }
    };

    private void updateVideo(){
        long cur = mVideoView.getCurrentPosition();
        int cha = (int) (scrollx * mspx);
        long start = cha+(int)mSeekBar.getSelectedMinValue();
        long end = cha+(int)mSeekBar.getSelectedMaxValue();
        // Jumps back to the selection's start once playback passes the selection's end or comes
        // within one polling interval of the video's end. The seek-complete listener then starts
        // playback again.
        if(cur >= end || (cur + 500) >= mVideoView.getDuration()){
            mVideoView.seekTo((int)start);
        }
    }

    private void anim(){
        // Cancels the previous animation so only one animator moves the marker.
        if(valueAnimator != null && valueAnimator.isRunning()){
            valueAnimator.cancel();
        }

        int cha = (int) (scrollx * mspx);
        int start = cha+(int)mSeekBar.getSelectedMinValue();
        int end = cha+(int)mSeekBar.getSelectedMaxValue();

        // Turns the bar's milliseconds back into pixels and adds 35 dp, the same inset given to
        // EditSpacingItemDecoration. With min 2000, max 7000, mspx 11.49 and density 3, this gives
        // 174 + 105 = 279 and 609 + 105 = 714.
        int distanceStart = (int) (mSeekBar.getSelectedMinValue()/mspx)+ UITool.dp2px(VideoCropActivity.this,35);  //除以像素比
        int distanceEnd = (int) (mSeekBar.getSelectedMaxValue()/mspx)+ UITool.dp2px(VideoCropActivity.this,35);
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view_videopos.getLayoutParams();
        // cha cancels out, so the duration is max − min, which is 5000 ms in that example. With a
        // linear interpolator, the marker crosses the selection in the same time as playback does.
        valueAnimator = ValueAnimator.ofInt(distanceStart,distanceEnd).setDuration(end - start);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int x = (int) animation.getAnimatedValue();
                lp.leftMargin = x;
                view_videopos.setLayoutParams(lp);
            }
        });
        valueAnimator.start();
    }
}
