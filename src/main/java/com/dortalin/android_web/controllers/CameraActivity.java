/*
 * Runs a full-screen camera screen that takes a JPEG photo on a tap or records an MPEG-4 video on
 * a long press, shows the result for approval, and returns the file path to the caller. The
 * SurfaceView's holder is shared by the live camera preview, the recorder's preview and the
 * looping playback of a recorded clip. The isPreView and isTakePhoto flags decide whether
 * onResume, surfaceCreated and cancelData reopen the camera, restart its preview or replay the
 * video. The camera, recorder and player are created on demand and released in onPause. The mode
 * value gates which gestures act, and crop sends an accepted photo through PhotoCropActivity
 * before returning.
 */
package com.dortalin.android_web.controllers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dortalin.android_web.R;
import com.dortalin.android_web.cast.AppType;
import com.dortalin.android_web.cast.CameraPhotoType;
import com.dortalin.android_web.controllers.customs.Alert;
import com.dortalin.android_web.controllers.customs.CameraProgressBar;
import com.dortalin.android_web.tools.AppTool;
import com.dortalin.android_web.tools.FileTool;
import com.dortalin.android_web.tools.TimerTool;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Registers itself as the holder's callback in initData, so mIsSurfaceReady follows whether the
 * preview surface exists.
 */
public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback{

    //控件
    private CameraProgressBar btn_handle;
    /**
     * img_focus is the focus ring placed at the touch point and hidden again by focusRun.
     */
    private ImageView img_back,img_focus;
    private SurfaceView mSurfaceView;
    private ImageView img_ok,img_cancel,img_preview;
    /**
     * layout_tool and layout_preview are toggled in opposite states: layout_tool is shown while
     * capturing, and layout_preview while reviewing a result.
     */
    private FrameLayout layout_preview,layout_tool;

    /**相机*/
    private Camera mCamera;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed. openCamera starts the preview only
     * when it is true; otherwise surfaceCreated starts it later.
     */
    private boolean mIsSurfaceReady;
    /**
     * Blocks a second takePhoto and any autofocus while a picture is pending; the picture callback
     * clears it after the photo is saved.
     */
    private boolean mWaitForTakePhoto;

    /**录制*/
    private boolean isRecording;
    /**
     * Milliseconds recorded, advanced by 100 on each recordRun tick and reset to 0 by startRecord.
     * onLongClickUp keeps a clip only when this reaches 1000.
     */
    private int mDuration;
    /**
     * Created on the first recording and reused after reset by later ones; onPause releases it and
     * clears the field.
     */
    private MediaRecorder mMediaRecorder;

    /**视频播放*/
    private MediaPlayer mediaPlayer;

    /**当前模式：0 拍照，1 录像，2 全部*/
    private int mode;

    /**是否预览*/
    private boolean isPreView;

    /**是否拍照*/
    private boolean isTakePhoto;

    /**是否进行图片剪切*/
    private boolean crop;

    /**分辨率*/
    private Camera.Size mBestPictureSize;
    /**
     * Both sizes are chosen on the first openCamera and kept for later reopens, so a later change
     * in surface size does not change them. The preview size is also the recorder's video size.
     */
    private Camera.Size mBestPreviewSize;

    /**文件路径*/
    private String videoPath;
    /**
     * Each capture writes a new file and replaces the matching path; cancelData and a too-short
     * recording delete the file at the current path.
     */
    private String photoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From KitKat on, the navigation bar is made translucent so the layout can draw behind it.
        if (AppTool.getAndroidSDKVersion()>= Build.VERSION_CODES.KITKAT){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        setContentView(R.layout.activity_camera);
        // Runs after setContentView because initView looks up views in that layout.
        init(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //是否打开相机
        // A photo preview also reopens the camera released in onPause, since cancelData only
        // restarts its preview.
        if (!isPreView||isTakePhoto){
            // Posting defers openCamera to a later message on the view's queue, since openCamera
            // reads the surface view's width and height to choose sizes.
            mSurfaceView.post(new Runnable() {
                @Override
                public void run() {
                    openCamera();
                }
            });
        }else if (!isTakePhoto&&mIsSurfaceReady){
            playVideo(videoPath);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A recording in progress is stopped, and the recorder released, before its camera is.
        // startRecord makes a new recorder.
        stopRecord();
        if (mMediaRecorder!=null){
            mMediaRecorder.release();
            mMediaRecorder=null;
        }
        releaseCamera();
        releaseMediaPlayer();
        mSurfaceView.removeCallbacks(focusRun);
        btn_handle.removeCallbacks(recordRun);
    }

    /**
     * Posted 800 ms after each focus tap to hide the ring, and removed in onPause so it cannot run
     * after the activity is paused.
     */
    private Runnable focusRun=new Runnable() {
        @Override
        public void run() {
            img_focus.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mIsSurfaceReady=true;
        // Does nothing when the camera is not open yet; openCamera then starts the preview itself
        // because the surface is now ready.
        startPreview();
        // A video under review starts playing again on the new surface.
        if (isPreView&&!isTakePhoto){
            playVideo(videoPath);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // From here on openCamera will not start a preview until the surface is created again.
        mIsSurfaceReady=false;
    }

    @Override
    public void onBackPressed() {
        // While a result is shown, back discards it and returns to capture instead of leaving.
        if (isPreView){
            cancelData();
        }else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only crop and mode are kept. The capture flags start false on recreation, so onResume
        // opens the camera again.
        outState.putBoolean("crop", crop);
        outState.putInt("mode",mode);
        super.onSaveInstanceState(outState);
    }

    /**
     * 初始化
     *
     * @param savedInstanceState 状态
     */
    private void init(Bundle savedInstanceState){
        // Views are looked up first, then listeners attached to them, then initData registers the
        // surface callback and reads the options.
        initView();
        initListener();
        initData(savedInstanceState);
    }

    /**
     * 初始化布局
     */
    private void initView(){
        btn_handle= (CameraProgressBar) findViewById(R.id.btn_handle);
        img_back= (ImageView) findViewById(R.id.img_back);
        img_focus=(ImageView) findViewById(R.id.img_focus);
        mSurfaceView= (SurfaceView) findViewById(R.id.surfaceView);
        img_ok= (ImageView) findViewById(R.id.img_ok);
        img_cancel= (ImageView) findViewById(R.id.img_cancel);
        layout_preview= (FrameLayout) findViewById(R.id.layout_preview);
        layout_tool= (FrameLayout) findViewById(R.id.layout_tool);
        img_preview= (ImageView) findViewById(R.id.img_preview);
        img_focus.setVisibility(View.INVISIBLE);
    }

    /**
     * 初始化事件
     */
    private void initListener(){

        //返回
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 finish();
            }
        });

        //确认
        img_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isTakePhoto tells a photo under review apart from a video under review.
                if (isTakePhoto){
                    if (crop){
                        Intent intent=new Intent(CameraActivity.this,PhotoCropActivity.class);
                        intent.putExtra("path",photoPath);
                        // Request code 69 is the one onActivityResult checks for the crop result.
                        startActivityForResult(intent,69);
                    }else {
                        // The format marks a photo or a video result. Both return the file path
                        // under "path".
                        setResult(Activity.RESULT_OK, new Intent().putExtra("format",CameraPhotoType.IMAGE_FORMAT).putExtra("path",photoPath));
                        finish();
                    }
                }else {
                    setResult(Activity.RESULT_OK, new Intent().putExtra("format",CameraPhotoType.VIDEO_FORMAT).putExtra("path",videoPath));
                    finish();
                }
            }
        });

        //取消
        img_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelData();
            }
        });

        //摄像头操作按钮
        btn_handle.setOnProgressTouchListener(new CameraProgressBar.OnProgressTouchListener() {
            @Override
            public void onClick(CameraProgressBar progressBar) {
                // Photo or all lets a tap take a photo. Video or all lets a long press record.
                if (mode==CameraPhotoType.IMAGE_TYPE||mode==CameraPhotoType.ALL_TYPE){
                    takePhoto();
                }
            }

            @Override
            public void onLongClick(CameraProgressBar progressBar) {
                // A long press starts recording; onLongClickUp ends it.
                if (mode==CameraPhotoType.VIDEO_TYPE||mode==CameraPhotoType.ALL_TYPE){
                    startRecord();
                }
            }

            @Override
            public void onLongClickUp(CameraProgressBar progressBar) {
                if (mode==CameraPhotoType.VIDEO_TYPE||mode==CameraPhotoType.ALL_TYPE){
                    // A clip of at least 1000 ms is kept and shown. For example, a release after
                    // 700 ms takes the else branch and deletes the file.
                    if (mDuration>=1000){
                        isTakePhoto=false;
                        isPreView=true;
                        stopRecord();
                        // The camera is released before playVideo draws to the same surface
                        // holder.
                        releaseCamera();
                        layout_tool.setVisibility(View.INVISIBLE);
                        layout_preview.setVisibility(View.VISIBLE);
                        img_preview.setVisibility(View.INVISIBLE);
                        playVideo(videoPath);
                    }else {
                        stopRecord();
                        // startRecord stopped the live preview, so it is restarted.
                        startPreview();
                        // Deletes the discarded clip's file by its path.
                        FileTool.deleteFolder(videoPath);
                    }
                }
            }
        });

        //聚焦
        mSurfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts on finger lift, and only while capturing, not while a result is under
                // review.
                if((event.getAction()==MotionEvent.ACTION_UP)&&!isPreView){
                    requestFocus();
                    img_focus.clearAnimation();
                    img_focus.removeCallbacks(focusRun);
                    FrameLayout.LayoutParams params= (FrameLayout.LayoutParams) img_focus.getLayoutParams();
                    // Margins centre the ring on the touch point. For example, a touch at x=300
                    // with an 80 px wide ring gives leftMargin 260.
                    params.leftMargin= (int) (event.getX()-img_focus.getMeasuredWidth()/2);
                    params.topMargin= (int) (event.getY()-img_focus.getMeasuredHeight()/2);
                    // The earlier removeCallbacks plus this post restarts the 800 ms timer on
                    // every tap.
                    img_focus.postDelayed(focusRun,800);
                    img_focus.setLayoutParams(params);
                    img_focus.setVisibility(View.VISIBLE);
                    // Shrinks the ring from 1.5 times to normal size about its centre.
                    ScaleAnimation animation=new ScaleAnimation(1.5f,1,1.5f,1,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
                    animation.setDuration(300);
                    img_focus.startAnimation(animation);
                }
                // Returning true consumes the gesture from ACTION_DOWN on, which is what lets the
                // ACTION_UP reach this listener.
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode== 69){
                // Reads the output Uri under the uCrop output key; its file path becomes the
                // returned path.
                Uri uri=data.getParcelableExtra("com.yalantis.ucrop.OutputUri");
                setResult(Activity.RESULT_OK, new Intent().putExtra("format",CameraPhotoType.IMAGE_FORMAT).putExtra("path",uri.getPath()));
                finish();
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            //剪切出错
            String err=data.getStringExtra("com.yalantis.ucrop.Error");
            if (err.equals("")){
                cancelData();
            }else {
                Alert.show(CameraActivity.this,err);
            }
        }

    }

    /**
     * 初始化数据
     */
    private void initData(Bundle bundle){
        // From now on the holder's lifecycle calls surfaceCreated and surfaceDestroyed on this
        // activity.
        mSurfaceView.getHolder().addCallback(this);
        // A fresh start reads crop and mode from the intent, defaulting to no crop and photo mode.
        // A recreated activity restores the values saved in onSaveInstanceState.
        if (bundle==null){
            this.crop=getIntent().getBooleanExtra("crop",false);
            this.mode=getIntent().getIntExtra("mode",CameraPhotoType.IMAGE_TYPE);
        }else{
            this.crop=bundle.getBoolean("crop");
            this.mode=bundle.getInt("mode");
        }
   }

    /**
     * 预览时点击取消
     */
    private void cancelData(){
        layout_preview.setVisibility(View.INVISIBLE);
        layout_tool.setVisibility(View.VISIBLE);
        img_preview.setVisibility(View.INVISIBLE);
        // A video review had released the camera, so it is reopened. A photo review still holds
        // the camera, so only its preview is restarted.
        if (!isTakePhoto){
            releaseMediaPlayer();
            mSurfaceView.post(new Runnable() {
                @Override
                public void run() {
                    openCamera();
                }
            });
            // The clip is deleted after releasing the player that was reading it.
            FileTool.deleteFolder(videoPath);
        }else{
            startPreview();
            FileTool.deleteFolder(photoPath);
        }
        isPreView=false;
    }

    /**
     * 开始播放视频
     *
     * @param videoPath 路径
     */
    private void playVideo(String videoPath) {
        // Plays on the same surface holder as the camera preview, which is why the camera is
        // released before this is called.
        mediaPlayer=MediaPlayer.create(CameraActivity.this, Uri.parse(videoPath),mSurfaceView.getHolder());
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer.start();
            }
        });

        // Restarting on completion loops the clip until releaseMediaPlayer runs.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mediaPlayer.start();
            }
        });
    }

    /**
     * 打开相机
     */
    private void openCamera(){
        // An already held camera is reused. If opening fails, the activity finishes, since no
        // capture is possible.
        if (mCamera == null) {
            try{
                mCamera = Camera.open();
            }catch (RuntimeException e){
                Log.v("MyLog",e.getMessage());
                finish();
                return;
            }
        }
        // Format, JPEG rotation and focus mode are applied first. The sizes follow in a second
        // setParameters call, whose failure is logged and does not stop the preview.
        Camera.Parameters params = mCamera.getParameters();
        params.setPictureFormat(ImageFormat.JPEG);
        // Sets the rotation for the saved JPEG; onTakePhoto turns an EXIF rotation tag into
        // upright pixels.
        params.setRotation(90);
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        mCamera.setParameters(params);
        int surfaceWidth=mSurfaceView.getWidth();
        int surfaceHeight=mSurfaceView.getHeight();
        List<Camera.Size> sizes = params.getSupportedPictureSizes();
        if (mBestPictureSize==null){
            // The surface area is the target, so a larger surface selects a larger camera size.
            mBestPictureSize = getOptimalCameraSize(sizes,surfaceWidth,surfaceHeight);
        }
        params.setPictureSize(mBestPictureSize.width, mBestPictureSize.height);
        sizes = params.getSupportedPreviewSizes();
        if (mBestPreviewSize==null){
            mBestPreviewSize = getOptimalCameraSize(sizes,surfaceWidth,surfaceHeight);
        }
        params.setPreviewSize(mBestPreviewSize.width, mBestPreviewSize.height);
        try {
            mCamera.setParameters(params);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (mIsSurfaceReady){
            startPreview();
        }
        // Starts one autofocus run at open; later runs come from taps on the surface.
        requestFocus();
    }

    /**
     * 设置surface高度
     *
     * @param size size 分辨率
     */
    private void setSurfaceViewSize(Camera.Size size){
        ViewGroup.LayoutParams params=mSurfaceView.getLayoutParams();
        // Camera sizes are landscape, so the sides swap for the portrait display. For example, a
        // 1080 px wide view with a 1920x1080 size gets height 1920.
        params.height=mSurfaceView.getWidth()*size.width/size.height;
        mSurfaceView.setLayoutParams(params);
    }

    /**
     * 匹配分辨率
     *
     * @param sizes 分辨率集合
     * @param w width surface宽
     * @param h height surface高
     * @return 最接近的分辨率
     */
    private Camera.Size getOptimalCameraSize(List<Camera.Size> sizes, int w, int h){
        // Sorts the camera's list in place by height, then width, and searches it by area. For
        // example, a 1080x1920 surface gives key 2073600.
        sortCameraSize(sizes);
        int midIndex=binarySearch(sizes,w*h);
        return sizes.get(midIndex);
    }

    /**
     * 二分法查找最接近分辨率
     *
     * @param s 分辨率集合
     * @param key 待匹配的分辨率
     * @return 最接近分辨率的下标
     */
    private int binarySearch(List<Camera.Size> s,int key){
        int left=0;
        int right=s.size()-1;
        // Because left and right move to mid rather than past it, the range stops at two
        // neighbours, and the count check ends the loop there. A one-element list skips the loop
        // and returns index 0.
        while (left!=right){
            int count=right-left;
            int mid=(right+left)/2;
            Camera.Size size=s.get(mid);
            int value=size.width*size.height;
            if (key==value){
                return mid;
            }else{
                if (key>value){
                    left=mid;
                }else{
                    right=mid;
                }
            }

            // Trace with areas 100, 200, 400, 800 and key 500: left moves 0 to 1 to 2, then a step
            // with count 1 breaks with left 2 and right 3.
            if (count<=1){
                break;
            }
        }
        Camera.Size sizeLeft=s.get(left);
        Camera.Size sizeRight=s.get(right);
        int rightValue=sizeRight.width*sizeRight.height;
        int leftValue=sizeLeft.width*sizeLeft.height;
        // The key is at least as close to the left area when its distance to the right is at least
        // half the gap. Continuing the trace: length (800-400)/2=200 and rl |800-500|=300, so
        // 200<=300 returns left, area 400.
        int length=Math.abs((rightValue-leftValue)/2);
        int rl=Math.abs(rightValue-key);
        if (length<=rl){
            return left;
        }else{
            return right;
        }
    }

    /**
     * 将分辨率按高、宽从小到大排序
     *
     * @param s 分辨率集合
     */
    private void sortCameraSize(List<Camera.Size> s){
        Collections.sort(s, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                // Ascending height, with ties ordered by ascending width.
                int checkValue=lhs.height-rhs.height;
                if (checkValue==0){
                    if (lhs.width==rhs.width){
                        return 0;
                    }else if(lhs.width>rhs.width){
                        return 1;
                    }else{
                        return -1;
                    }
                }else{
                    return checkValue;
                }
            }
        });
    }

    /**
     * 开启预览
     */
    private void startPreview() {
        if (mCamera==null){
            return;
        }
        try {
            // Binds the preview to the surface and turns it 90 degrees for a portrait screen; an
            // IOException is logged and the preview stays off.
            mCamera.setPreviewDisplay(mSurfaceView.getHolder());
            mCamera.setDisplayOrientation(90);
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 结束预览
     */
    private void stopPreview(){
        if (mCamera!=null){
            mCamera.stopPreview();
        }
    }

    /**
     * 释放相机资源
     */
    private void releaseCamera(){
        if (mCamera==null){
            return;
        }
        // Any pending autofocus is cancelled and the preview stopped before release, and the field
        // is cleared so openCamera opens it again.
        mCamera.cancelAutoFocus();
        stopPreview();
        mCamera.release();
        mCamera = null;
    }

    /**
     * 释放视频播放器
     */
    private void releaseMediaPlayer(){
        if (mediaPlayer==null){
            return;
        }
        // Only a playing player is stopped, then every player is released and the field cleared.
        if (mediaPlayer.isPlaying()){
            mediaPlayer.stop();
        }
        mediaPlayer.release();
        mediaPlayer=null;
    }

    /**
     * 聚焦
     */
    private void requestFocus(){
        if (mCamera==null){
            return;
        }
        if (mWaitForTakePhoto){
            return;
        }
        // A null callback starts focusing without reporting the result.
        mCamera.autoFocus(null);
    }

    /**
     * 开始拍照
     */
    private void takePhoto(){
        if(mCamera==null){
            return;
        }
        if (mWaitForTakePhoto){
            return;
        }
        mWaitForTakePhoto=true;
        // Only the JPEG callback is passed; the shutter and raw callbacks are null.
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                onTakePhoto(data);
                mWaitForTakePhoto=false;
            }
        });
    }

    /**
     * 拍照结束
     *
     * @param data 图像数据
     */
    private void onTakePhoto(byte[] data){
        // The name comes from TimerTool.getIdentif() under cache/photo in the directory
        // FileTool.getDiskFileDir gives; missing parent folders are created first.
        File photoFile=FileTool.getDiskFileDir(this,"cache/photo/"+TimerTool.getIdentif()+".jpg");
        if (!photoFile.getParentFile().exists()){
            photoFile.getParentFile().mkdirs();
        }
        this.photoPath=photoFile.getPath();
        FileTool.saveImageToFile(data, photoFile);
        // Stops the preview on the captured frame but keeps the camera, so cancelData can restart
        // the preview.
        stopPreview();
        isPreView=true;
        isTakePhoto=true;
        layout_tool.setVisibility(View.INVISIBLE);
        layout_preview.setVisibility(View.VISIBLE);
        img_preview.setVisibility(View.VISIBLE);
        int orientation=0;
        try {
            ExifInterface exifInterface=new ExifInterface(photoPath);
            // Maps the EXIF orientation tag to degrees. A missing tag or a read failure leaves 0,
            // and the file is shown as saved.
            switch (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL)){
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation=90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation=180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation=270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A rotated photo is decoded, turned and saved back over the same file, so the returned
        // path points to an upright image. For example, ROTATE_90 turns a 4000x3000 bitmap into
        // 3000x4000.
        if (orientation!=0){
            Matrix matrix=new Matrix();
            matrix.setRotate(orientation);
            Bitmap bitmap= BitmapFactory.decodeFile(photoPath);
            Bitmap newBitmap= Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
            bitmap.recycle();
            img_preview.setImageBitmap(newBitmap);
            FileTool.saveImageToFile(newBitmap,photoFile);
        }else{
            img_preview.setImageURI(Uri.parse(photoPath));
        }
    }

    /**
     * 开始摄像
     */
    private void startRecord(){
        if (mMediaRecorder==null){
            mMediaRecorder=new MediaRecorder();
            mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    Log.v("MyLog","录制视频报错");
                }
            });
        }else{
            // A reused recorder is reset so it can be set up again from the start.
            mMediaRecorder.reset();
        }
        stopPreview();
        // The preview is stopped and the camera unlocked so the recorder can use it; stopRecord
        // and the failure branch lock it again.
        mCamera.unlock();
        mMediaRecorder.setCamera(mCamera);
        mMediaRecorder.setPreviewDisplay(mSurfaceView.getHolder().getSurface());
        // Sources are set before the output format, and the format before the size, rates and
        // encoders, as MediaRecorder requires.
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // The video uses the preview size chosen in openCamera.
        mMediaRecorder.setVideoSize(mBestPreviewSize.width,mBestPreviewSize.height);
        // 3*1024*1024 is 3145728 bits per second.
        mMediaRecorder.setVideoEncodingBitRate(3*1024*1024);
        // Tags the file to play rotated 90 degrees, matching the portrait preview.
        mMediaRecorder.setOrientationHint(90);
        mMediaRecorder.setAudioSamplingRate(44100);
        mMediaRecorder.setAudioEncodingBitRate(64000);
        mMediaRecorder.setAudioChannels(1);
        mMediaRecorder.setVideoFrameRate(30);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC );
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        File videoFile=FileTool.getDiskFileDir(this,"cache/video/"+TimerTool.getIdentif()+".mp4");
        if (!videoFile.getParentFile().exists()){
            videoFile.getParentFile().mkdirs();
        }
        this.videoPath=videoFile.getPath();
        mMediaRecorder.setOutputFile(videoFile.getPath());
        // The same limit that recordRun treats as a full progress bar.
        mMediaRecorder.setMaxDuration(AppType.VIDEO_LIMIT);
        try {
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            isRecording=true;
            mDuration=0;
            // The first progress tick comes 100 ms after recording starts.
            btn_handle.postDelayed(recordRun,100);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // If prepare or start failed, the camera is taken back from the recorder, locked and its
        // preview restarted, and the next long-press release counts from zero.
        if (!isRecording){
            mDuration=0;
            mMediaRecorder.reset();
            mCamera.lock();
            startPreview();
        }
    }

    /**
     * 结束录制
     */
    private void stopRecord(){
        if (isRecording){
            isRecording=false;
            // The error listener and preview display are cleared before stop, and a failing stop
            // is logged so the camera is still locked again afterwards.
            mMediaRecorder.setOnErrorListener(null);
            mMediaRecorder.setPreviewDisplay(null);
            try{
                mMediaRecorder.stop();
            }catch (RuntimeException e){
                e.printStackTrace();
            }
            mCamera.lock();
            btn_handle.removeCallbacks(recordRun);
        }
        // The progress bar is reset even when nothing was recording, for example when onPause
        // calls this.
        btn_handle.reset();
    }

    private Runnable recordRun=new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each tick counts 100 ms whether or not the recorder is still running.
                    mDuration+=100;
                    // Progress in percent of the video limit, e.g. 2500 ms of 10000 gives 25. It
                    // grows by one step each 100 ms tick.
                    int progress=(mDuration*100)/AppType.VIDEO_LIMIT;
                    btn_handle.setProgress(progress);
                }
            });
            // Schedules itself every 100 ms until stopRecord or onPause removes it.
            btn_handle.postDelayed(recordRun,100);
        }
    };

}
