/*
 * Dispatches calls from the web page to native code. handlerMethod serves synchronous calls and
 * returns a JSON result. handlerListener starts work whose outcome arrives later, mostly by
 * posting local broadcasts to receivers registered elsewhere, and reports whether the name was
 * known. The page's method list is stored as one comma-separated permanent value by addMethod and
 * read back as a list by getMethodAry. Both dispatchers parse jsonStr only in the cases that need
 * it, and a JSONException there propagates to the caller.
 */
package com.dortalin.android_web.tools;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dortalin.android_web.cache.UserCache;
import com.dortalin.android_web.controllers.VideoPlayActivity;
import com.dortalin.android_web.managers.CacheManager;
import com.dortalin.android_web.net.BaseSocket;
import com.dortalin.android_web.net.BaseSocket2;
import com.dortalin.android_web.net.NetStatus;
import com.dortalin.android_web.vo.UpLoadFileVo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSBridge调用native
 */

public class JSBridge {
    public static List<String> methodAry = new ArrayList<>();

    /**
     * 添加指定可调用方法到缓存
     */
    public static void addMethod(Context context, String methodName){
        // Overwrites rather than appends: each call replaces the whole stored list with the given
        // comma-separated string.
        FileTool.savePermanentData(context, "jsCallNMethod", methodName);
    }

    /**
     * 获取methodAry
     */
    public static List<String> getMethodAry(Context context){
        String jsCallNMethodString = FileTool.getPermanentData(context, "jsCallNMethod");
        // Example: a stored "a,b" gives [a, b, writeLocalStorage, readLocalStorage]. An empty
        // stored string gives one empty entry before the two fixed names.
        String[] jsCallNMethodAry = jsCallNMethodString.split(",");
        List<String> jsCallNMethodList = new ArrayList<>();
        for(int i=0;i<jsCallNMethodAry.length;i++){
            jsCallNMethodList.add(jsCallNMethodAry[i]);
        }
        // The two local storage methods are added on every call, whatever the page declared.
        jsCallNMethodList.add("writeLocalStorage");
        jsCallNMethodList.add("readLocalStorage");

        return jsCallNMethodList;
    }

    /**
     * jsCallNMethod 的处理方法
     */
    public static JSONObject handlerMethod(Context context, String methodName, String jsonStr) throws JSONException {
        // Cases that produce no data return this object empty.
        JSONObject resultObj = new JSONObject();
        switch (methodName) {
            case "networkState":

                //返回网络状态
                String state = NetStatus.getNetworkType(context) + "";
                resultObj.put("state", state);

                break;
            case "logout":

                // getFYIPHost picks the logout path. When it is true, BaseSocket2.logout handles
                // the logout. Otherwise BaseSocket logs out and the user cache, isLogin and
                // fenyaTime are reset here.
                if(BaseSocket2.getInstance().getFYIPHost(context)){
                    BaseSocket2.getInstance().logout(context);
                }else{
                    BaseSocket.getInstance().longOut();
                    //清空用户缓存
                    UserCache.dispose(context);
                    //记录登录状态
                    FileTool.savePermanentData(context, "isLogin", "0");
                    //重置fenyaTime
                    FileTool.savePermanentData(context, "fenyaTime", "0");
                }



                break;
            case "setPageToAppOut":
                // Saves pageName under android_back; without pageName the stored value is left
                // unchanged.
                JSONObject pageToRouterBean = new JSONObject(jsonStr);
                if(pageToRouterBean.has("pageName")){
                    String pageName = pageToRouterBean.getString("pageName");
                    FileTool.savePermanentData(context, "android_back", pageName);
                }
                break;
            case "writeLocalStorage":
                JSONObject jsonObjeWrite = new JSONObject(jsonStr);
                // Both key and cont are required; otherwise nothing is written.
                if(jsonObjeWrite.has("key")&&jsonObjeWrite.has("cont")){
                    String key = jsonObjeWrite.getString("key");
                    String cont = jsonObjeWrite.getString("cont");
                    //存储到文件
                    FileTool.savePermanentData(context, key, cont);
                }
                break;
            case "readLocalStorage":
                JSONObject jsonReadCacheObj = new JSONObject(jsonStr);
                if(jsonReadCacheObj.has("key")){
                    String key = jsonReadCacheObj.getString("key");
                    //从文件中读取
                    String cont = FileTool.getPermanentData(context, key);
                    // cont comes back as a nested object when it parses as a JSON object, and as
                    // the raw string otherwise. Example: a stored {"a":1} returns
                    // {"cont":{"a":1}}, while a stored abc or [1] returns it as a string.
                    boolean is_json = true;
                    try {
                        JSONObject jsonObject = new JSONObject(cont);
                    } catch (JSONException e) {
                        is_json = false;
                        resultObj.put("cont", cont);
                    }
                    if(is_json)
                        resultObj.put("cont", new JSONObject(cont));
                }
                break;
            case "filePreview":
                break;

            case "videoPlay":
                JSONObject videoObj = new JSONObject(jsonStr);
                if(videoObj.has("url")){
                    String videoUrl = videoObj.getString("url");
                    // Starts VideoPlayActivity from the given context; without url no activity
                    // starts.
                    Intent intent = new Intent(context, VideoPlayActivity.class);
                    intent.putExtra("url", videoUrl);
                    context.startActivity(intent);

                }
                break;

            case "audioStop":
                Intent intentStopAudio = new Intent("stop_audio");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intentStopAudio);
                break;


            case "delFile":
                JSONObject jsonObject = new JSONObject(jsonStr);
                // Without filePath nothing is deleted.
                if(jsonObject.has("filePath")){
                    String filePath = jsonObject.getString("filePath");
                    FileTool.deleteFolder(filePath);
                }
                break;

            case "getDeviceToken":
                // Returns only an error pair instead of a token, so the page can tell the call is
                // not served here.
                resultObj.put("errCode", "1005");
                resultObj.put("errMsg", "IOS独有方法");
                break;

            case "getVersion":
                String versionName = AppTool.getVersionName(context);
                resultObj.put("version", versionName);
                break;

            case "setBadgeNumber":
                JSONObject jsonNumObj = new JSONObject(jsonStr);
                if(jsonNumObj.has("num")){
                    //Android端不处理角标
                }
                break;
            case "qrGenerate":
                JSONObject jsonQRObj = new JSONObject(jsonStr);
                if(jsonQRObj.has("cont")&&jsonQRObj.has("size")){
                    String qrContent = jsonQRObj.getString("cont");
                    // size is read as a string and then parsed, so both "200" and 200 work. A
                    // non-numeric size throws NumberFormatException, which is not a JSONException.
                    int size = Integer.parseInt(jsonQRObj.getString("size"));
                    // If encoding fails, source is set to an empty string.
                    String base64 = ImageTool.getQRImageBase64(qrContent, size);
                    resultObj.put("source", base64);
                }
                break;
            case "getRandomToken":
                // Reads the permanent value randomcode as it stands.
                String randomcode = FileTool.getPermanentData(context, "randomcode");
                resultObj.put("randomToken", randomcode);
                break;

            // An unknown method name posts errorback with code 1003 and still returns an empty
            // object.
            default:

                //发送广播
                Intent intent = new Intent("errorback");
                //错误代码
                intent.putExtra("errCode", "1003");
                //错误信息
                intent.putExtra("errMsg", "未开放此接口");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                break;
        }

        return resultObj;
    }

    /**
     * jsCallNListener 的处理，返回一个boolean，如果是false，表示未处理
     * functionName 事件名称
     * jsonStr json字符串
     */
    public static boolean handlerListener(Context context, String functionName, String jsonStr) throws JSONException {
        int type;
        // Every named case counts as handled, even when its required fields are missing; only the
        // default case returns false.
        boolean is_call_native = true;
        switch (functionName) {
            case "audioPlay":
                JSONObject jsonObject = new JSONObject(jsonStr);
                if(jsonObject.has("url")){
                    String audioUrl = jsonObject.getString("url");

                    Intent intent = new Intent("play_audio");
                    intent.putExtra("url", audioUrl);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
                break;
            case "uploadFile":
                JSONObject jsonObjectUpload = new JSONObject(jsonStr);
                // type defaults to 0 and is parsed from its string form when present.
                type = 0;
                if(jsonObjectUpload.has("type"))
                    type = Integer.parseInt(jsonObjectUpload.getString("type"));

                // filePath is checked before base64, so it wins when both are given. With neither,
                // nothing is uploaded.
                if(jsonObjectUpload.has("filePath")){
                    String filePath = jsonObjectUpload.getString("filePath");
                    UpLoadFileVo upLoadFileVo = new UpLoadFileVo();
                    upLoadFileVo.filePath = filePath;
                    upLoadFileVo.inStream = FileTool.getFileInputStream(filePath);
                    upLoadFileVo.pos = 0;
                    upLoadFileVo.type = type;
                    // The socket is chosen by getFYIPHost, as in handlerMethod's logout.
                    if(BaseSocket2.getInstance().getFYIPHost(context)){
                        BaseSocket2.getInstance().upLoadFile(context, upLoadFileVo);
                    }else{
                        BaseSocket.getInstance().upLoadFile(context, upLoadFileVo);
                    }

                }else if(jsonObjectUpload.has("base64")&&jsonObjectUpload.has("fileName")){
                    UpLoadFileVo upLoadFileVo = new UpLoadFileVo();

                    // The base64 branch has no real file, so a synthetic path built from fileName
                    // labels the stream.
                    upLoadFileVo.filePath = "base64/file/"+jsonObjectUpload.getString("fileName");
                    upLoadFileVo.inStream = FileTool.base64ToInputStream(jsonObjectUpload.getString("base64"));
                    upLoadFileVo.pos = 0;
                    upLoadFileVo.type = type;

                    if(BaseSocket2.getInstance().getFYIPHost(context)){
                        BaseSocket2.getInstance().upLoadFile(context, upLoadFileVo);
                    }else{
                        BaseSocket.getInstance().upLoadFile(context, upLoadFileVo);
                    }
                }

                break;
            // The result comes back later as a listener broadcast named checkUpdate, not through
            // this return value.
            case "checkUpdate":
                //检查更新
                AppTool.checkUpdate(context);
                break;
            case "updateApp":
                JSONObject jsonObjectUpdateApp = new JSONObject(jsonStr);
                // The APK url is handed to the app_update receiver; the download and install
                // happen there.
                if(jsonObjectUpdateApp.has("url")){
                    String apkUrl = jsonObjectUpdateApp.getString("url");
                    //发送广播
                    Intent intent = new Intent("app_update");
                    intent.putExtra("url", apkUrl);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
                break;

            // The GPS, qrScan and record cases post broadcasts without any payload.
            case "gpsOpen"://打开GPS
                //发送广播
                Intent gpsOpenIntent = new Intent("open_gps");
                LocalBroadcastManager.getInstance(context).sendBroadcast(gpsOpenIntent);
                break;

            case "gpsClose"://关闭GPS
                //发送广播
                Intent gpsCloseIntent = new Intent("close_gps");
                LocalBroadcastManager.getInstance(context).sendBroadcast(gpsCloseIntent);
                break;
            case "qrScan":
                //发送监听二维码扫码的Intent
                Intent qrscanIntent = new Intent("open_qrscan");
                LocalBroadcastManager.getInstance(context).sendBroadcast(qrscanIntent);
                break;
            case "record":

                //发送广播
                Intent recordIntent = new Intent("dialog_record");
                LocalBroadcastManager.getInstance(context).sendBroadcast(recordIntent);

                break;


            case "cameraPhoto":

                JSONObject phoObj = new JSONObject(jsonStr);
                // type and mode are required. count defaults to "1" and clip to "NO" before the
                // whole object goes out as the jsonObj extra.
                if(phoObj.has("type")&&phoObj.has("mode")){

                    if(!phoObj.has("count")){
                        phoObj.put("count", "1");
                    }
                    if(!phoObj.has("clip")){
                        phoObj.put("clip", "NO");
                    }

                    //发送广播
                    Intent cameraIntent = new Intent("alert_camera_photo");
                    cameraIntent.putExtra("jsonObj", phoObj.toString());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(cameraIntent);

                }

                break;

            case "validateBaseUrl":
                //检查服务器

                JSONObject validateBaseUrlObj = new JSONObject(jsonStr);

                // Without url no validation starts and no listener broadcast follows.
                if(validateBaseUrlObj.has("url")){
                    String url = validateBaseUrlObj.getString("url");
                    AppTool.validateBaseUrl(context, url);
                }

                break;

            case "isLogin":
                //初始化登录界面

                JSONObject loginObj = new JSONObject(jsonStr);

                //发送广播
                Intent loginIntent = new Intent("web_login");
                loginIntent.putExtra("jsonObj", loginObj.toString());

                // The web_login broadcast goes out only when the payload has success.
                if(loginObj.has("success"))
                    LocalBroadcastManager.getInstance(context).sendBroadcast(loginIntent);

                break;

            case "login":
                JSONObject loginMainObj = new JSONObject(jsonStr);

                // username and md5password are required. A missing one throws JSONException out of
                // this method before any login starts.
                String userName = loginMainObj.getString("username");
                String md5Password = loginMainObj.getString("md5password");

                BaseSocket2.getInstance().fenyaServer(context, userName, md5Password, "login");

                break;

            case "autoLogin":

                //自动登录
                AppTool.autoLogin(context);

                break;
            case "clearCache":
                // Both cache cases pass straight to CacheManager, which produces any reply.
                CacheManager.handle_clearCache(context);
                break;

            case "getCacheSize":

                CacheManager.handle_getCacheSize(context);

                break;
            case "showVideoAD":
                Intent showVideoADIntent = new Intent("showVideoAD");
                LocalBroadcastManager.getInstance(context).sendBroadcast(showVideoADIntent);
                break;

            default:
                is_call_native = false;
                break;
        }

        return is_call_native;
    }
}
