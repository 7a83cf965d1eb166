/*
 * String action names that the native side and the web page use to name requests and replies, plus
 * integer request codes. MainActivity receives SHOW_VIDEOAD and replies with a LISTENER intent
 * whose listenerName is SHOW_VIDEOAD again. Matching is by exact string, so each value must stay
 * unique among the actions that share one receiver.
 */
package com.dortalin.android_web.cast;

public class JSBridgeType {
    public static final String ERRORBACK="errorback";//错误消息

    public static final String NETWORK_STATE="networkState";//网络状态
    public static final String OPEN_QRSCAN="open_qrscan";//打开二维码
    public static final String LOGIN="login";//登录
    public static final String LOCAL_LOGIN="local_login";//本地登录
    public static final String AUTO_LOGIN="autoLogin";//重新登录
    /**
     * The value "logout" differs from AppType.LOGOUT ("LOGOUT") only by case; String.equals is
     * case-sensitive, so the two never match.
     */
    public static final String LOGOUT="logout";//注销

    /**
     * Same text as StoreType.ISLOGIN; here it names a request, there a storage key.
     */
    public static final String ISLogin="isLogin";//判断是否已经登录
    public static final String OPEN_GPS="open_gps";//打开GPS
    public static final String CLOSE_GPS="close_gps";//关闭GPS
    public static final String WEB_READY="web_ready";//打开APP界面
    public static final String WEB_LOGIN="web_login";//在WEB页面显示登录界面
    public static final String GET_VERSION="getVersion";//获取版本号
    public static final String APP_UPDATE="app_update";//APK更新
    public static final String UPDATE_HTML5="update_html5";//更新HTML5
    public static final String RECORD="record";//录音

    public static final String DIALOG_RECORD="dialog_record";//实时翻译录音对话框
    /**
     * PLAY_AUDIO/STOP_AUDIO ("play_audio") and AUDIO_PLAY/AUDIO_STOP ("audioPlay") have different
     * values, so they are separate actions despite the similar meaning.
     */
    public static final String PLAY_AUDIO="play_audio";//播放音频
    public static final String STOP_AUDIO="stop_audio";//停止播放音频
    public static final String ALERT_CAMERA_PHOTO="alert_camera_photo";//弹出拍照，视频视频对话框
    public static final String APP_NOTICE ="app_notice";//消息中转
    public static final String CAMERA_PHOTO="cameraPhoto";//拍照
    public static final String QR_SCAN="qrScan";//扫码
    public static final String QR_GENERATE="qrGenerate";//生成二维码
    public static final String UploadFile="uploadFile";//上传文件
    public static final String DEL_FILE="delFile";//删除文件

    public static final String WRITE_LOCAL_STORAGE ="writeLocalStorage";//写永久本地缓存
    public static final String READ_LOCAL_STORAGE="readLocalStorage";//读取永久本地缓存
    public static final String CLEAR_CACHE="clearCache";//清空缓存
    public static final String FILE_PREVIEW="filePreview";//文件预览
    public static final String GET_CACHESIZE="getCacheSize";//获取缓存大小
    public static final String VIDEO_PLAY="videoPlay";//视频播放
    public static final String AUDIO_STOP="audioStop";//停止音频播放
    public static final String AUDIO_PLAY="audioPlay";//音频播放
    public static final String GET_DEVICETOKEN="getDeviceToken";//获取推送参数
    /**
     * CALLBACK and LISTENER are reply channels; MainActivity uses LISTENER as the action of its
     * reply intent.
     */
    public static final String CALLBACK="callback";//回调
    public static final String LISTENER="listener";//监听
    /**
     * Used in both directions: as the incoming action and as the listenerName of the reply.
     */
    public static final String SHOW_VIDEOAD="showVideoAD";//显示视屏广告
    public static final String GETRANDOMTOKEN="getRandomToken";
    public static final String ValidateBaseUrl="validateBaseUrl";
    public static final String UpdateApp="updateApp";
    public static final String SetBadgeNumber="setBadgeNumber";
    public static final String CheckUpdate="checkUpdate";
    public static final String GPS_OPEN="gpsOpen";
    public static final String GPS_CLOSE="gpsClose";
    public static final String setPageToAppOut="setPageToAppOut";


    /**
     * Request codes 0, 1 and 2 are distinct so a returned result can be matched to its request.
     */
    public static final int QRCODE_REQUEST=0;
    public static final int QRCODE_XC_REQUEST=1;
    public static final int CAMERA_REQUEST=2;
}
