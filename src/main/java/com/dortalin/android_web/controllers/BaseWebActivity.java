/*
 * Hosts the app's web view and acts as the native side of a JavaScript bridge that is driven by
 * intents. Requests from elsewhere in the app arrive as broadcasts at one receiver, which
 * dispatches on the action. Some actions call JSBridge and push the result into the page through
 * jsbridge.callNativeMethod. Others start the QR scanner, camera, gallery, recorder, audio player,
 * APK download or location settings. Results from started activities come back through
 * onActivityResult and are re-sent as "listener" broadcasts, which loop back to the same receiver
 * and into the page. The clip and mode fields carry a media request's options across permission
 * prompts and activity results.
 */
package com.dortalin.android_web.controllers;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.dortalin.android_web.R;
import com.dortalin.android_web.cast.AppType;
import com.dortalin.android_web.cast.CameraPhotoType;
import com.dortalin.android_web.cast.FilePath;
import com.dortalin.android_web.cast.JSBridgeType;
import com.dortalin.android_web.cast.PermissionType;
import com.dortalin.android_web.controllers.customs.Alert;
import com.dortalin.android_web.controllers.customs.RecordDialog;
import com.dortalin.android_web.interfaces.IDownLoad;
import com.dortalin.android_web.managers.AudioManager;
import com.dortalin.android_web.net.BaseSocket2;
import com.dortalin.android_web.tools.AppTool;
import com.dortalin.android_web.tools.FileTool;
import com.dortalin.android_web.tools.ImageTool;
import com.dortalin.android_web.tools.JSBridge;
import com.dortalin.android_web.tools.JSBridgeHandle;
import com.dortalin.android_web.tools.MediaTool;
import com.dortalin.android_web.vo.NoticeVo;
import com.dortalin.android_web.vo.RemindVo;
import com.xys.libzxing.zxing.activitys.CaptureActivity;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Implements View.OnClickListener so a view can hand its clicks to this activity. A click steps
 * back through web history, or closes the activity when there is no history.
 */
public class BaseWebActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Assigned in onCreate before the receivers are registered, so every broadcast handler and
     * lifecycle method below can rely on it being set.
     */
    public CommonWebView mWebView;
    /**
     * Empty here, so onCreate requests nothing unless entries are added before super.onCreate
     * runs.
     */
    protected List<String> permissions = new ArrayList<>();
    /**
     * Set by each "alert_camera_photo" request. It is true only when "clip" is "YES" and count is
     * 1. The camera launch reads it, and so does the gallery result (code 188), where it decides
     * whether a picked image goes to PhotoCropActivity.
     */
    private boolean clip;
    /**
     * Raw "mode" string from the last media request. showCarmera parses it as an int for the
     * camera. showPhotos treats "1" as video, "2" as all media and anything else as images.
     */
    private String mode;
    /**
     * Created on the first recording request and reused after that. onDestroy dismisses it so its
     * window does not outlive the activity.
     */
    private RecordDialog mRecordDialog;
    /**
     * Created lazily on the first "play_audio" broadcast and kept for later plays. onPause stops
     * it but does not release it.
     */
    private AudioManager audioManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses request code INIT_OK. onRequestPermissionsResult has no branch for that code, so
        // the user's answer to this prompt is not acted on in this class.
        reqPersimmions(this.permissions, PermissionType.INIT_OK);

        setContentView(R.layout.activity_web);

        // Must run before the receivers are registered, because handlers such as "callback" and
        // "listener" call evaluateJavascript on this view.
        mWebView = (CommonWebView) findViewById(R.id.webview);

        // Each action here must match a branch in broadcast.onReceive. A branch without an entry
        // here never fires. This class also sends "listener" broadcasts to itself, so that entry
        // is needed for camera, QR, audio, HTML5 and login results to reach the page.
        IntentFilter filter = new IntentFilter();
        filter.addAction("callback");
        filter.addAction("listener");
        filter.addAction("errorback");
        filter.addAction("open_qrscan");
        filter.addAction("alert_camera_photo");
        filter.addAction("dialog_record");
        filter.addAction("play_audio");
        filter.addAction("stop_audio");
        filter.addAction("app_notice");
        filter.addAction("app_update");
        filter.addAction("login_succ");
        filter.addAction("notice_msg");
        filter.addAction("update_html5");
        filter.addAction("web_login");
        filter.addAction("open_gps");
        filter.addAction("close_gps");

        // Local broadcasts reach only receivers in this process. The alarm action is also
        // registered with the system below because the alarm's PendingIntent is delivered as an
        // ordinary system broadcast.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcast, filter);
        // 闹钟广播来自系统，不走本地广播
        registerReceiver(broadcast, new IntentFilter(AppType.ALARM_50));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops whenever the activity leaves the foreground. The manager itself is kept,
        // so the next "play_audio" reuses it.
        if (audioManager != null) {
            audioManager.stopAudio();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the web view's back/forward list in the bundle. onRestoreInstanceState reads it
        // back from the same bundle.
        mWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mWebView.restoreState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The order is: stop loading, let the view run its own onDestroy, detach it from its
        // parent, drop its children, then destroy it. The view is no longer part of the layout
        // when destroy() runs.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.onDestroy();

            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            }
            mWebView.removeAllViews();
            mWebView.destroy();
        }

        if (this.mRecordDialog != null) {
            mRecordDialog.dismiss();
        }

        // Both registrations from onCreate are undone here, one local and one system. A
        // registration left in place would keep delivering to a receiver whose activity is gone.
        LocalBroadcastManager.getInstance(BaseWebActivity.this).unregisterReceiver(broadcast);
        unregisterReceiver(broadcast);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves the app on the page saved by setPageToAppOut. Elsewhere it moves through web
        // history first and leaves the activity only when there is none.
        String backPage = FileTool.getPermanentData(this, "android_back");
        if (keyCode == KeyEvent.KEYCODE_BACK && !backPage.isEmpty() && mWebView.getUrl() != null && mWebView.getUrl().contains(backPage)) {
            finish();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        // Other keys, and back on a page with no history, go to the default handling, which for
        // back closes the activity.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        // Same behaviour as the back key, except that the saved "android_back" page is not
        // checked.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    private void reqPersimmions(List<String> list, int code) {
        // Before API 23 permissions are granted at install time, so no runtime request is made. An
        // empty list is skipped as well.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (list.size() > 0)) {
            ActivityCompat.requestPermissions(this, list.toArray(new String[list.size()]), code);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each branch repeats the action that triggered the prompt once access is granted. On
        // refusal it shows a message and the page gets no result.
        if (requestCode == PermissionType.CAMERA_QR) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(new Intent(this, CaptureActivity.class), JSBridgeType.QRCODE_REQUEST);
            } else {
                Alert.show(this, "获取相机权限被拒绝");
            }
        } else if (requestCode == PermissionType.CAMERA_PHOTO) {
            // CAMERA_PHOTO asks for CAMERA and RECORD_AUDIO in that order, so both of the first
            // two results must be granted. The camera then opens with the stored clip and mode
            // fields, because the original request is no longer available here.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                showCarmera(clip, mode);
            } else {
                Alert.show(this, "获取相机权限被拒绝");
            }
        } else if (requestCode == PermissionType.RECORD_AUDIO) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                recordAudio();
            } else {
                Alert.show(this, "获取录音权限被拒绝");
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK and UCrop.RESULT_ERROR are handled. A cancelled activity skips both
        // branches and reaches only the web view call at the end.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // The scanner's "result" string is wrapped as {"cont": ...} and sent as listener
                // "qrScan". errCode and errMsg travel as extras, and the "listener" branch of the
                // receiver merges them into the JSON.
                case JSBridgeType.QRCODE_REQUEST: {
                    try {
                        Bundle bundle = data.getExtras();
                        JSONObject jObj = new JSONObject();
                        jObj.put("cont", bundle.getString("result"));
                        Intent intent = new Intent("listener");
                        intent.putExtra("listenerName", "qrScan");
                        intent.putExtra("data", jObj.toString());
                        intent.putExtra("errCode", "0");
                        intent.putExtra("errMsg", "扫描成功");
                        LocalBroadcastManager.getInstance(BaseWebActivity.this).sendBroadcast(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
                case JSBridgeType.CAMERA_REQUEST: {
                    // A missing "format" extra defaults to the still-photo branch.
                    int format = data.getIntExtra("format", CameraPhotoType.IMAGE_FORMAT);
                    if (format == CameraPhotoType.IMAGE_FORMAT) {
                        // The still photo is read and base64-encoded on a worker thread.
                        // LocalBroadcastManager delivers on the main thread, so the page call in
                        // the receiver still runs on the UI thread.
                        final String photoPath = data.getStringExtra("path");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                JSONArray source_ary = new JSONArray();
                                source_ary.put(FileTool.bitmapFileToBase64(photoPath));

                                JSONArray fileName_ary = new JSONArray();
                                fileName_ary.put(FileTool.getFileName(photoPath));

                                try {
                                    JSONObject jObj = new JSONObject();
                                    jObj.put("type", "1");
                                    jObj.put("sourceAry", source_ary);
                                    jObj.put("fileNameAry", fileName_ary);
                                    Intent intent = new Intent("listener");
                                    intent.putExtra("listenerName", "cameraPhoto");
                                    intent.putExtra("data", jObj.toString());
                                    intent.putExtra("errCode", "0");
                                    intent.putExtra("errMsg", "调用相册或相机成功");
                                    LocalBroadcastManager.getInstance(BaseWebActivity.this).sendBroadcast(intent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Runs only after the broadcast is sent, so the file is still
                                // there while it is being encoded.
                                FileTool.deleteFolder(photoPath);
                            }
                        }).start();
                    } else if (format == CameraPhotoType.VIDEO_FORMAT) {
                        // The video branch runs on the calling thread. The page gets type "2" with
                        // a base64 thumbnail, the file path in pathAry and the file name.
                        String photoPath = data.getStringExtra("path");

                        JSONArray source_ary = new JSONArray();
                        JSONArray pathary = new JSONArray();

                        pathary.put(photoPath);

                        source_ary.put(ImageTool.bitmapToBase64(MediaTool.getVideoThumbnail(photoPath)));

                        JSONArray fileName_ary = new JSONArray();
                        fileName_ary.put(FileTool.getFileName(photoPath));

                        try {
                            JSONObject jObj = new JSONObject();
                            jObj.put("type", "2");
                            jObj.put("sourceAry", source_ary);
                            jObj.put("pathAry", pathary);
                            jObj.put("fileNameAry", fileName_ary);
                            Intent intent = new Intent("listener");
                            intent.putExtra("listenerName", "cameraPhoto");
                            intent.putExtra("data", jObj.toString());
                            intent.putExtra("errCode", "0");
                            intent.putExtra("errMsg", "调用相册或相机成功");
                            LocalBroadcastManager.getInstance(BaseWebActivity.this).sendBroadcast(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
                // 188 is the request code that showPhotos passes to forResult. The first video in
                // the selection decides the whole result. A non-mp4 shows an alert and sends
                // nothing. An mp4 over VIDEO_LIMIT opens the crop screen. Any other mp4 is sent
                // alone as type "2". Because each of these ends the thread, images collected
                // before that video are not sent.
                case 188: {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            JSONArray source_ary = new JSONArray();
                            JSONArray pathary = new JSONArray();
                            JSONArray fileName_ary = new JSONArray();
                            List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                            for (int i = 0; i < selectList.size(); i++) {
                                LocalMedia media = selectList.get(i);
                                if (PictureMimeType.isVideo(media.getPictureType())) {
                                    // Only the exact MIME type "video/mp4" is accepted. Any other
                                    // video type stops processing of the whole selection.
                                    if (!media.getPictureType().equals("video/mp4")) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Alert.show(BaseWebActivity.this, "不支持当前视频格式");
                                            }
                                        });
                                        return;
                                    } else {
                                        // Videos longer than 10 seconds go to the crop screen first
                                        if (media.getDuration() > AppType.VIDEO_LIMIT) {
                                            // Started with startActivity, not for a result, so
                                            // whatever the crop screen produces does not come back
                                            // through this method.
                                            Intent intent = new Intent(BaseWebActivity.this, VideoCropActivity.class);
                                            intent.putExtra("url", media.getPath());
                                            intent.putExtra("time", media.getDuration());
                                            startActivity(intent);
                                        } else {
                                            source_ary.put(ImageTool.bitmapToBase64(MediaTool.getVideoThumbnail(media.getPath())));

                                            pathary.put(media.getPath());

                                            fileName_ary.put(FileTool.getFileName(media.getPath()));

                                            try {
                                                JSONObject jObj = new JSONObject();
                                                jObj.put("type", "2");
                                                jObj.put("sourceAry", source_ary);
                                                jObj.put("pathAry", pathary);
                                                jObj.put("fileNameAry", fileName_ary);
                                                Intent intent = new Intent("listener");
                                                intent.putExtra("listenerName", "cameraPhoto");
                                                intent.putExtra("data", jObj.toString());
                                                intent.putExtra("errCode", "0");
                                                intent.putExtra("errMsg", "调用相册或相机成功");
                                                LocalBroadcastManager.getInstance(BaseWebActivity.this).sendBroadcast(intent);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // Ends the worker after any mp4, so at most one video is
                                        // reported and the trailing image broadcast never runs.
                                        return;
                                    }
                                } else {
                                    // clip is only true for a single-image request, so at most one
                                    // image reaches the crop screen. It receives the compressed
                                    // path, and its result returns under request code 69.
                                    if (clip) {
                                        Intent intent = new Intent(BaseWebActivity.this, PhotoCropActivity.class);
                                        intent.putExtra("path", media.getCompressPath());
                                        startActivityForResult(intent, 69);
                                        return;
                                    } else {
                                        // Images without cropping are collected in selection
                                        // order. For example, three picked images give sourceAry
                                        // and fileNameAry three entries each, sent together after
                                        // the loop.
                                        source_ary.put(FileTool.bitmapFileToBase64(media.getCompressPath()));

                                        fileName_ary.put(FileTool.getFileName(media.getCompressPath()));
                                    }
                                }
                            }
                            // Reached only when no video or crop branch returned. An empty
                            // selection still sends type "1" with two empty arrays.
                            try {
                                JSONObject jObj = new JSONObject();
                                jObj.put("type", "1");
                                jObj.put("sourceAry", source_ary);
                                jObj.put("fileNameAry", fileName_ary);
                                Intent intent = new Intent("listener");
                                intent.putExtra("listenerName", "cameraPhoto");
                                intent.putExtra("data", jObj.toString());
                                intent.putExtra("errCode", "0");
                                intent.putExtra("errMsg", "调用相册或相机成功");
                                LocalBroadcastManager.getInstance(BaseWebActivity.this).sendBroadcast(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
                break;
                // 69 is the code used to start PhotoCropActivity. The cropped file's URI comes
                // from the "com.yalantis.ucrop.OutputUri" extra, and its path is encoded on the
                // main thread.
                case 69: {
                    final Uri resultUri = data.getParcelableExtra("com.yalantis.ucrop.OutputUri");
                    JSONArray source_ary = new JSONArray();
                    source_ary.put(FileTool.bitmapFileToBase64(resultUri.getPath()));
                    JSONArray fileName_ary = new JSONArray();
                    fileName_ary.put(FileTool.getFileName(resultUri.getPath()));
                    try {
                        JSONObject jObj = new JSONObject();
                        jObj.put("type", "1");
                        jObj.put("sourceAry", source_ary);
                        jObj.put("fileNameAry", fileName_ary);
                        Intent intent = new Intent("listener");
                        intent.putExtra("listenerName", "cameraPhoto");
                        intent.putExtra("data", jObj.toString());
                        intent.putExtra("errCode", "0");
                        intent.putExtra("errMsg", "调用相册或相机成功");
                        LocalBroadcastManager.getInstance(BaseWebActivity.this).sendBroadcast(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            String error = data.getStringExtra("com.yalantis.ucrop.Error");
            if (error.equals("")) {
                showPhotos(1, 1, this.mode);
            } else {
                Alert.show(this, error);
            }
        }
        // Every result, handled above or not, is also passed to the web view, so it sees the
        // request codes used here too.
        mWebView.onActivityResult(requestCode, resultCode, data);
    }

    private void showCarmera(boolean clip, String mode) {
        // mode must be a numeric string, because Integer.parseInt throws NumberFormatException for
        // anything else. The camera result returns under CAMERA_REQUEST.
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra("crop", clip);
        intent.putExtra("mode", Integer.parseInt(mode));
        startActivityForResult(intent, JSBridgeType.CAMERA_REQUEST);
    }

    private void showPhotos(int num, int mode, String type) {
        // Images are the default. Only "1" (video) and "2" (all) change it, so any other type
        // string, "0" included, picks images.
        int mediaType = PictureMimeType.ofImage();
        if (type.equals("1")) {
            mediaType = PictureMimeType.ofVideo();
        } else if (type.equals("2")) {
            mediaType = PictureMimeType.ofAll();
        }
        // num caps how many items can be picked. Callers pass selection mode 1 when num is 1 and 2
        // otherwise. Picked images are compressed, which is why the result handler reads
        // getCompressPath.
        PictureSelector.create(this)
                .openGallery(mediaType)
                .theme(R.style.picture_custom_style)
                .isCamera(false)
                .previewImage(false) // 是否可预览图片
                .previewVideo(false) // 是否可预览视频
                .imageSpanCount(4)
                .selectionMode(mode)// 多选 or 单选
                .maxSelectNum(num)// 最大图片选择数量
                .compressGrade(1)
                .compress(true)// 是否压缩
                .compressMode(1)
                .forResult(188);//结果回调onActivityResult code
    }

    private void recordAudio() {
        // A single dialog instance is reused for every recording request.
        if (this.mRecordDialog == null) {
            this.mRecordDialog = new RecordDialog(this);
        }
        this.mRecordDialog.show();
    }

    /**
     * Registered both locally and with the system in onCreate. Both kinds of delivery run
     * onReceive on the main thread, so it may touch the web view directly.
     */
    private BroadcastReceiver broadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Runs JSBridge.handlerMethod synchronously. If the result has no errCode, the
            // intent's errCode and errMsg are copied in. Both arguments are passed through
            // JSONObject.quote, so the page receives the result as a JSON string, for example
            // callNativeMethod("getInfo","{\"a\":1,\"errCode\":\"0\",...}").
            if (action.equals("callback")) {
                try {
                    String methodName = intent.getStringExtra("methodName");

                    String params = intent.getStringExtra("params");
                    JSONObject returnObj = JSBridge.handlerMethod(BaseWebActivity.this, methodName, params);
                    if (!returnObj.has("errCode")) {
                        returnObj.put("errCode", intent.getStringExtra("errCode"));
                        returnObj.put("errMsg", intent.getStringExtra("errMsg"));
                    }

                    mWebView.evaluateJavascript("javascript:jsbridge.callNativeMethod(" + JSONObject.quote(methodName) + "," + JSONObject.quote(returnObj.toString()) + ")", null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (action.equals("listener")) {
                String name = intent.getStringExtra("listenerName");
                // listenerName must be present, because isEmpty is called on it. Missing data
                // becomes an empty object, and errCode and errMsg from the extras always overwrite
                // any keys of the same name in the data.
                if (!name.isEmpty()) {
                    String data = intent.getStringExtra("data");
                    JSONObject data_obj = null;
                    try {
                        if (data == null) {
                            data_obj = new JSONObject();
                        } else {
                            data_obj = new JSONObject(data);
                        }
                        data_obj.put("errCode", intent.getStringExtra("errCode"));
                        data_obj.put("errMsg", intent.getStringExtra("errMsg"));
                        mWebView.evaluateJavascript("javascript:jsbridge.callNativeMethod(" + JSONObject.quote(name) + "," + JSONObject.quote(data_obj.toString()) + ")", null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (action.equals("errorback")) {
                try {
                    JSONObject jObj = new JSONObject();
                    jObj.put("errCode", intent.getStringExtra("errCode"));
                    jObj.put("errMsg", intent.getStringExtra("errMsg"));
                    // Outside debug mode an error report has no visible effect.
                    if (JSBridgeHandle.isDebug) {
                        Alert.show(BaseWebActivity.this, jObj.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (action.equals("open_qrscan")) {
                // From API 23 the camera permission is checked first. A grant then resumes in
                // onRequestPermissionsResult under CAMERA_QR, and the scan result returns as
                // QRCODE_REQUEST.
                if (AppTool.getAndroidSDKVersion() >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(BaseWebActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(BaseWebActivity.this, new String[]{Manifest.permission.CAMERA}, PermissionType.CAMERA_QR);
                    } else {
                        startActivityForResult(new Intent(BaseWebActivity.this, CaptureActivity.class), JSBridgeType.QRCODE_REQUEST);
                    }
                } else {
                    startActivityForResult(new Intent(BaseWebActivity.this, CaptureActivity.class), JSBridgeType.QRCODE_REQUEST);
                }
            } else if (action.equals("alert_camera_photo")) {
                // The request JSON must hold "type", "mode", "count" and "clip" as strings. If one
                // is missing, or count is not a number, the whole request is skipped.
                String jsonObj = intent.getStringExtra("jsonObj");
                int selectNum = 1;
                JSONObject jObj = null;
                try {
                    jObj = new JSONObject(jsonObj);
                    String type = jObj.getString("type");
                    // mode is stored before count is parsed. A request that fails on count can
                    // still have changed mode for later camera and gallery launches.
                    mode = jObj.getString("mode");
                    selectNum = Integer.parseInt(jObj.getString("count"));
                    clip = false;
                    // Only the exact string "YES" turns cropping on. Any other value, such as
                    // "yes", turns it off.
                    clip = jObj.getString("clip").equals("YES") ? true : false;
                    // Cropping applies only to a single pick. For example, count "3" with clip
                    // "YES" leaves clip false.
                    if (clip) {
                        if (selectNum != 1) {
                            clip = false;
                        }
                    }
                    // type "0" opens the camera, "1" the gallery and "2" a chooser between them.
                    // Any other value does nothing.
                    if (type.equals("0")) {
                        if (AppTool.getAndroidSDKVersion() >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(BaseWebActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                                    ContextCompat.checkSelfPermission(BaseWebActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                                showCarmera(clip, mode);
                            } else {
                                ActivityCompat.requestPermissions(BaseWebActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, PermissionType.CAMERA_PHOTO);
                            }
                        } else {
                            showCarmera(clip, mode);
                        }
                    } else if (type.equals("1")) {
                        // Selection mode 1 (single) when exactly one item is allowed, otherwise 2
                        // (multiple).
                        showPhotos(selectNum, selectNum == 1 ? 1 : 2, mode);
                    } else if (type.equals("2")) {
                        String[] items = {"相机", "从相册中选择"};
                        // Count and selection mode are copied into finals for the dialog listener.
                        // clip and mode are read from the fields at click time, so a newer request
                        // that arrives before the click replaces them.
                        final int finalSelectNum = selectNum;
                        final int finalSelectMode = selectNum == 1 ? 1 : 2;
                        new AlertDialog.Builder(BaseWebActivity.this)
                                .setItems(items, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which follows the order of items: 0 is the camera entry
                                        // and 1 is the gallery entry.
                                        if (which == 0) {
                                            if (AppTool.getAndroidSDKVersion() >= Build.VERSION_CODES.M) {
                                                if (ContextCompat.checkSelfPermission(BaseWebActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                                                        ContextCompat.checkSelfPermission(BaseWebActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                                                    showCarmera(clip, mode);
                                                } else {
                                                    ActivityCompat.requestPermissions(BaseWebActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, PermissionType.CAMERA_PHOTO);
                                                }
                                            } else {
                                                showCarmera(clip, mode);
                                            }
                                        } else if (which == 1) {
                                            showPhotos(finalSelectNum, finalSelectMode, mode);
                                        }
                                    }
                                }).show();
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            } else if (action.equals("dialog_record")) {
                // Same permission pattern as the QR scan, for RECORD_AUDIO. A grant resumes
                // recordAudio through onRequestPermissionsResult.
                if (AppTool.getAndroidSDKVersion() >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(BaseWebActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(BaseWebActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, PermissionType.RECORD_AUDIO);
                    } else {
                        recordAudio();
                    }
                } else {
                    recordAudio();
                }
            } else if (action.equals("play_audio")) {
                if (audioManager == null) {
                    audioManager = new AudioManager(context);
                }
                // When playback finishes, a "listener" broadcast named "audioPlay" with errCode
                // "0" goes back through this receiver and into the page.
                audioManager.playAudio(intent.getStringExtra("url"), new AudioManager.IAudio() {
                    @Override
                    public void onPlayComplete() {
                        Intent audioIntent = new Intent("listener");
                        audioIntent.putExtra("listenerName", "audioPlay");
                        audioIntent.putExtra("errCode", "0");
                        audioIntent.putExtra("errMsg", "");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(audioIntent);
                    }
                });
            } else if (action.equals("stop_audio")) {
                if (audioManager != null) {
                    audioManager.stopAudio();
                }
            } else if (action.equals("app_notice")) {
                String msgTypeAry = intent.getStringExtra("msgTypeAry");
                // The string is quoted as a JavaScript literal, so the page receives it as text
                // and not as parsed JSON.
                mWebView.evaluateJavascript("javascript:jsbridge.noticeComplete(" + JSONObject.quote(msgTypeAry) + ")", null);
            } else if (action.equals("app_update")) {
                // 下载APK到FilePath.APK_PATH后安装
                final String apkUrl = intent.getStringExtra("url");
                // The download runs on a worker thread because execute() blocks on the network. A
                // non-successful response ends the thread silently. Installation is posted back to
                // the UI thread only after the file is fully written and closed.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Retrofit retrofit = new Retrofit.Builder().baseUrl(HttpUrl.get(apkUrl).resolve("/")).build();
                            Response<ResponseBody> response = retrofit.create(IDownLoad.class).downloadApk(apkUrl).execute();
                            if (!response.isSuccessful()) {
                                return;
                            }
                            final File apkFile = FileTool.getDiskFileDir(BaseWebActivity.this, FilePath.APK_PATH);
                            // Creates any missing parent directories so the FileOutputStream below
                            // can create the file.
                            apkFile.getParentFile().mkdirs();
                            InputStream in = response.body().byteStream();
                            FileOutputStream out = new FileOutputStream(apkFile);
                            byte[] buffer = new byte[4096];
                            int len;
                            // Copies in 4096-byte chunks until read returns -1 at the end of the
                            // stream.
                            while ((len = in.read(buffer)) != -1) {
                                out.write(buffer, 0, len);
                            }
                            out.close();
                            in.close();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppTool.install(BaseWebActivity.this, apkFile.getPath());
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else if (action.equals("login_succ")) {
                // 登录成功后每50秒触发一次闹钟
                PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(AppType.ALARM_50), PendingIntent.FLAG_UPDATE_CURRENT);
                // The same request code 0 and FLAG_UPDATE_CURRENT give the same PendingIntent on
                // every login. AlarmManager replaces an alarm set with an identical PendingIntent,
                // so repeated logins keep one alarm instead of adding more.
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // RTC_WAKEUP wakes the device. The first alarm fires one interval after now, then
                // again every ALARM_50_TIME milliseconds.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AppType.ALARM_50_TIME, AppType.ALARM_50_TIME, alarmIntent);
            } else if (action.equals(AppType.ALARM_50)) {
                //闹钟触发时心跳
                BaseSocket2.alarmHeartBeat(context);
            } else if (action.equals("notice_msg")) {
                // The array extra must be present. Each RemindVo becomes one notification, with
                // its title used for both the content title and the ticker, and the app icon as
                // the small icon.
                Parcelable[] remindAry = intent.getParcelableArrayExtra("notice_msg");
                for (int i = 0; i < remindAry.length; i++) {
                    NoticeVo noticeVo = new NoticeVo();
                    noticeVo.smallIcon = getApplicationInfo().icon;
                    noticeVo.contentTitle = ((RemindVo) remindAry[i]).getRemindTitle();
                    noticeVo.tickerText = noticeVo.contentTitle;
                    AppTool.sendNotification(context, null, noticeVo);
                }
            } else if (action.equals("update_html5")) {
                try {
                    JSONObject jObj = new JSONObject();
                    // A missing version extra defaults to 0. The pair is sent on to the page as
                    // listener "validateBaseUrl".
                    jObj.put("html5Version", intent.getIntExtra("html5Version", 0));
                    jObj.put("html5Url", intent.getStringExtra("html5Url"));
                    Intent validateIntent = new Intent("listener");
                    validateIntent.putExtra("listenerName", "validateBaseUrl");
                    validateIntent.putExtra("data", jObj.toString());
                    validateIntent.putExtra("errCode", "0");
                    validateIntent.putExtra("errMsg", "");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(validateIntent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (action.equals("web_login")) {
                // 判断是否已经登录
                try {
                    JSONObject jObj = new JSONObject();
                    // The page gets "YES" only when the stored "isLogin" value is exactly "2". Any
                    // other value gives "NO".
                    jObj.put("result", FileTool.getPermanentData(context, "isLogin").equals("2") ? "YES" : "NO");
                    Intent loginIntent = new Intent("listener");
                    loginIntent.putExtra("listenerName", "isLogin");
                    loginIntent.putExtra("data", jObj.toString());
                    loginIntent.putExtra("errCode", "0");
                    loginIntent.putExtra("errMsg", "");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(loginIntent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (action.equals("open_gps") || action.equals("close_gps")) {
                // 应用不能自行开关GPS，打开系统定位设置由用户操作
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        }
    };
}
