/*
 * Static helpers that connect the web layer to Android system services: process and service state,
 * screen wake-up, version lookup, notifications, APK install, and three network or login flows.
 * checkUpdate and validateBaseUrl post to a server URL and answer asynchronously through local
 * broadcasts. These broadcasts mostly use the action "listener", with listenerName, errCode and
 * errMsg extras, or "update_html5" on a successful validation. autoLogin sends the same "listener"
 * shape when no stored login exists; otherwise it passes the stored credentials to BaseSocket2.
 * validateBaseUrl writes the base URL and update path through AppConfig.setConfig, and checkUpdate
 * reads its target from AppConfig.getUpdateUrl.
 */
package com.dortalin.android_web.tools;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import com.dortalin.android_web.controllers.customs.Alert;
import com.dortalin.android_web.core.AppConfig;
import com.dortalin.android_web.core.HttpPage;
import com.dortalin.android_web.net.BaseSocket2;
import com.dortalin.android_web.net.RetrofitSimple;
import com.dortalin.android_web.vo.ConfigVo;
import com.dortalin.android_web.vo.NoticeVo;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppTool {
    /**
     * 判断App是否处于前台
     */
    public static boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessInfos = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo process : appProcessInfos) {
            // Only the first process named after the package decides the result: foreground
            // importance gives true and any other importance gives false. If no process matches,
            // the loop falls through to false.
            if (process.processName.equals(context.getPackageName())) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * 唤醒手机，timeout表示亮屏时间
     */
    public static void screenOn(Context context, long timeout){
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The wake lock is taken only when the screen is off, so a lit screen is left alone.
        // acquire(timeout) releases the lock by itself after timeout milliseconds.
        if (!pm.isScreenOn()) {
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "");
            wl.acquire(timeout);  // 点亮屏幕
        }
    }

    /**
     * 获取Android sdk版本
     */
    public static int getAndroidSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * 获取App版本号，如：1.0
     */
    public static String getVersionName(Context context) {
        // Stays an empty string if the package lookup fails.
        String versionName = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo pi = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * 获取App版本编码，如：1
     */
    public static int getVersionCode(Context context) {
        // Stays 0 if the lookup fails. In checkUpdate that makes any positive server version count
        // as newer.
        int versionCode = 0;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo pi = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * 获取服务运行状态
     */
    public static boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service. The match is on the fully qualified
        // class name, so passing only a simple class name never matches.
        List<ActivityManager.RunningServiceInfo> runningService = myManager
                .getRunningServices(Integer.MAX_VALUE);
        for (int i = 0; i < runningService.size(); i++) {
            if (runningService.get(i).service.getClassName()
                    .equals(serviceName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 发送Notification
     */
    public static void sendNotification(Context context, Intent intent, NoticeVo noticeVo){
        //获取系统NotificationManager
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = null;

        // Without an intent the notification has no tap action. noticeVo.id is both the
        // PendingIntent request code and the notification id. A later notice with the same id
        // therefore replaces this one and, through FLAG_UPDATE_CURRENT, refreshes the pending
        // intent's extras.
        if(intent != null){
            //新建一个发送广播的PendingIntent
            contentIntent = PendingIntent.getBroadcast(context, noticeVo.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        //利用Notification.Builder设置消息内容
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(noticeVo.smallIcon)
                .setTicker(noticeVo.tickerText) //通知首次出现在通知栏，带上升动画效果的
                .setWhen(System.currentTimeMillis())//通知产生的时间，会在通知信息里显示
                .setContentTitle(noticeVo.contentTitle)
                .setContentText(noticeVo.contentText)
                .setDeleteIntent(null) //将Notification的删除事件绑定到一个PendingIntent上，当Notification被删除的时候就会触发绑定的PendingIntent。
                .setAutoCancel(true) //此方法设置之后可以根据参数重置/清除已设置的过的flag标志位。当为ture的时候，当点击了通知栏的之后，通知栏上的图标会自动消失。当为false的时候，点击之后通知栏上的图标不会自动消失，除非调用cancel()。
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentIntent(contentIntent); //点击通知栏之后进行的点击事件

        //发送消息
        notificationManager.notify(noticeVo.id, builder.build());

        //唤醒屏幕
        AppTool.screenOn(context, 5000);
    }

    /**
     * 检查App更新
     */
    public static void checkUpdate(final Context context){
        // Filled inside onResponse with result and, when an update exists, url, then sent as the
        // data extra.
        final JSONObject resultObj = new JSONObject();
        String fullUrl = HttpPage.getFullUrl(context, AppConfig.getUpdateUrl(context));

        RetrofitSimple.post(context, fullUrl, null, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // A non-2xx response sends no broadcast at all.
                    if(response.isSuccessful()){

                        // The reply must carry android_url and android_version. If either is
                        // missing, JSONException is thrown, only printed, and nothing is
                        // broadcast.
                        JSONObject result = new JSONObject(response.body().string());
                        String android_url = result.getString("android_url");
                        int android_version = result.getInt("android_version");
                        resultObj.put("result", "NO");
                        // Example: server version 5 against installed code 4 gives result YES plus
                        // url; 4 against 4 leaves result NO with no url.
                        if(android_version > AppTool.getVersionCode(context)){
                            resultObj.put("result", "YES");
                            resultObj.put("url", android_url);
                        }

                        Intent intent = new Intent("listener");
                        intent.putExtra("listenerName", "checkUpdate");
                        intent.putExtra("data", resultObj.toString());
                        intent.putExtra("errCode", "0");
                        intent.putExtra("errMsg", "调用检查更新成功");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A cancelled call stays silent. Any other failure shows the throwable's message
                // in an alert instead of sending a listener broadcast.
                if(!call.isCanceled()){
                    Alert.show(context, t.getMessage());
                }
            }
        });
    }

    /**
     * 自动登录
     */
    public static void autoLogin(Context context) {
        String isLogin = FileTool.getPermanentData(context, "isLogin");
        // There is no stored login when isLogin is "0" or empty, or when user_info is empty. The
        // listener then receives result NO with errCode 0.
        if(isLogin.equals("0") || isLogin.equals("") || FileTool.getPermanentData(context, "user_info").equals("")){
            try {
                JSONObject resultObj = new JSONObject();
                resultObj.put("result", "NO");

                Intent intent = new Intent("listener");
                intent.putExtra("listenerName", "autoLogin");
                intent.putExtra("data", resultObj.toString());
                intent.putExtra("errCode", "0");
                intent.putExtra("errMsg", "");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }else{
            try {
                String user_info = FileTool.getPermanentData(context, "user_info");
                // user_info must be a JSON object with userName and md5Password. Otherwise the
                // JSONException is only printed, and neither a broadcast nor a login happens.
                JSONObject user_obj = new JSONObject(user_info);

                String userName = user_obj.getString("userName");
                String md5Password = user_obj.getString("md5Password");

                // Passes autoLogin as the last argument, the same way JSBridge's login case passes
                // login.
                BaseSocket2.getInstance().fenyaServer(context, userName, md5Password, "autoLogin");

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * 验证Url
     */
    public static void validateBaseUrl(final Context context, String native_base_url) {
        //初始化配置文件
        ConfigVo configVo = AppConfig.parserJSON(context);
        // The client type and base config are written before the request is sent, so they stay
        // stored even when the server later rejects the URL.
        AppConfig.setPClientType(context, configVo.ptype, configVo.ctype);

        //赋值
        AppConfig.setConfig(context, "http://"+native_base_url+"/", configVo.updateUrl);

        String fullUrl = "http://"+native_base_url + "/" + configVo.updateUrl;

        RetrofitSimple.post(context, fullUrl, null, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {

                    if(response.isSuccessful()){
                        JSONObject result = new JSONObject(response.body().string());
                        // A successful reply needs ip, port, html5_url and html5_version. A
                        // missing key raises JSONException, which is answered below with the same
                        // 2002 broadcast as a bad response.
                        String serverIpAddress = result.getString("ip");
                        int serverPort = result.getInt("port");
                        String html5Url = result.getString("html5_url");
                        int html5Version = result.getInt("html5_version");

                        //设置服务器
                        BaseSocket2.getInstance().setFYIPHost(context, serverIpAddress, serverPort);

                        // On success only update_html5 is broadcast, with the HTML5 version and
                        // URL; no listener broadcast is sent.
                        Intent intent = new Intent("update_html5");
                        intent.putExtra("html5Version", html5Version);
                        intent.putExtra("html5Url", html5Url);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    }else{
                        // A non-2xx status reports errCode 2002 to the validateBaseUrl listener.
                        Intent intent = new Intent("listener");

                        //获取listenerName
                        intent.putExtra("listenerName", "validateBaseUrl");

                        //执行回调
                        intent.putExtra("errCode", "2002");
                        intent.putExtra("errMsg", "服务器配置有问题");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                } catch (IOException e) {
                    // A failure reading the body is only printed and sends no broadcast.
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                    //服务器的回答不是配置
                    Intent intent = new Intent("listener");
                    intent.putExtra("listenerName", "validateBaseUrl");
                    intent.putExtra("errCode", "2002");
                    intent.putExtra("errMsg", "服务器配置有问题");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if(!call.isCanceled()){
                    // A network failure reports errCode 2004, unless the call was cancelled.
                    Intent intent = new Intent("listener");

                    //获取listenerName
                    intent.putExtra("listenerName", "validateBaseUrl");

                    //执行回调
                    intent.putExtra("errCode", "2004");
                    intent.putExtra("errMsg", "网络异常");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * 根据文件最新下载路径，安装apk
     */
    public static boolean install(Context context, String loadFileUrl){
        // Returns false with no side effect if the path does not exist or is not a parseable APK.
        // true only means the installer activity was started.
        File file = new File(loadFileUrl);
        // 如果文件不存在
        if (!file.exists()) {
            return false;
        }

        // 判断是否是可解析的apk
        if(!isApkUsable(context, file.getPath())){
            return false;
        }

        // 安装apk
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            //provider authorities
            Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName()+".provider", file);
            //Granting Temporary Permissions to a URI
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
        }
        context.startActivity(intent);

        return true;
    }

    //检测下载的apk文件是否可用
    private static boolean isApkUsable(Context context, String filePath) {
        // A null archive info or any exception from PackageManager counts as unusable.
        boolean result = false;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
            if (info != null) {
                result = true;
            }
        } catch (Exception e) {
            result = false;
        }
        return result;//true 是可用apk
    }
}
