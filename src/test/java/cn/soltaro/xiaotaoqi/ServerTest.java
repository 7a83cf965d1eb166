/*
 * Runs the bridge's server jobs against an AppServer started once for the class and stopped after
 * it, reached on 127.0.0.1. Most tests first validate the base URL, which stores the server's
 * config on the device, and then log in, so later calls know where to go and can carry the token.
 * Answers are awaited by pumping the looper in 20 ms steps, up to 500 times, until stored data, a
 * script or a notification appears. The server's token and message helpers let tests check what
 * the app told it.
 */
package cn.soltaro.xiaotaoqi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.dortalin.android_web.cache.UserCache;
import com.dortalin.android_web.net.BaseSocket2;
import com.dortalin.android_web.tools.FileTool;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import appserver.AppServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** The server jobs, called as the page calls them, against the stand-in running in-process. */
public class ServerTest extends AppTestBase {
    /**
     * Hash sent as md5password for user demo in every successful login; the failure test sends a
     * different 32-digit hex value.
     */
    private static final String MD5 = "e10adc3949ba59abbe56e057f20f883e";
    private static AppServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = newServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The settings file with free ports, a temp upload folder, the build's aapt APK and no waiting messages. */
    private static AppServer newServer() throws Exception {
        // Settings start from the file on disk: message.10001 is removed so no message waits until
        // a test adds one, and port 0 lets the system choose the HTTP and fenya ports.
        Properties p = AppServer.load(new File("stubs/appserver/server.properties"));
        p.remove("message.10001");
        p.setProperty("http.port", "0");
        p.setProperty("fenya.port", "0");
        p.setProperty("upload.dir", Files.createTempDirectory("uploads").toString());
        p.setProperty("android.file", "target/aapt/resources.ap_");
        // The login port is drawn from 20000 to 31999 and redrawn on BindException; the 22nd
        // failure (i = 21) is thrown.
        for (int i = 0; ; i++) {
            p.setProperty("login.port", String.valueOf(20000 + new Random().nextInt(12000)));
            try {
                return AppServer.start(p);
            } catch (BindException e) {
                if (i > 20) {
                    throw e;
                }
            }
        }
    }

    /**
     * count is the number of earlier validateBaseUrl answers in this test, so the answer to this
     * call is returned.
     */
    private JSONObject validate(String hostPort, int count) throws Exception {
        call("validateBaseUrl", "{\"url\":\"" + hostPort + "\"}");
        return answerAfter("validateBaseUrl", count);
    }

    private JSONObject login(String password, int count) throws Exception {
        call("login", "{\"username\":\"demo\",\"md5password\":\"" + password + "\"}");
        return answerAfter("login", count);
    }

    /** Started, pointed at the server and logged in; the login answer. */
    private JSONObject loggedIn() throws Exception {
        start();
        // Validation stores the server address that login then uses.
        validate("127.0.0.1:" + server.httpPort(), 0);
        return login(MD5, 0);
    }

    private void waitFor(String key, String value) {
        // Up to 500 pumps of 20 ms, stopping once the stored value matches; the final assert
        // reports a timeout.
        for (int i = 0; i < 500 && !value.equals(FileTool.getPermanentData(activity, key)); i++) {
            pump(20);
        }
        assertEquals(value, FileTool.getPermanentData(activity, key));
    }

    @Test
    public void validateBaseUrlAnswersTheServersHtml5Version() throws Exception {
        start();
        JSONObject ok = validate("127.0.0.1:" + server.httpPort(), 0);
        assertEquals("0", ok.getString("errCode"));
        // The answer gives version 1 and an empty html5Url; the server's fenya port is saved as
        // fport in socketfy_config.
        assertEquals(1, ok.getInt("html5Version"));
        assertEquals("", ok.getString("html5Url"));
        assertEquals(server.fenyaPort(), new JSONObject(FileTool.getPermanentData(activity, "socketfy_config")).getInt("fport"));
    }

    @Test
    public void validateBaseUrlErrors() throws Exception {
        start();
        // A path with no config gives 2002; a port where nothing listens gives 2004.
        assertEquals("2002", validate("127.0.0.1:" + server.httpPort() + "/none", 0).getString("errCode"));
        // Started then stopped, so its port has nothing listening.
        AppServer dead = newServer();
        dead.stop();
        assertEquals("2004", validate("127.0.0.1:" + dead.httpPort(), 1).getString("errCode"));
        // a server that answers with a file, not the config
        assertEquals("2002", validate("127.0.0.1:" + server.httpPort() + "/resources.ap_?", 2).getString("errCode"));
    }

    @Test
    public void checkUpdateOffersTheNewerApk() throws Exception {
        start();
        validate("127.0.0.1:" + server.httpPort(), 0);
        call("checkUpdate", "{}");
        JSONObject update = answer("checkUpdate");
        assertEquals("YES", update.getString("result"));
        // The offered URL is the APK file the server was set up with.
        assertEquals("http://127.0.0.1:" + server.httpPort() + "/resources.ap_", update.getString("url"));
    }

    @Test
    public void updateAppDownloadsAndInstalls() throws Exception {
        start();
        call("updateApp", "{\"url\":\"http://127.0.0.1:" + server.httpPort() + "/resources.ap_\"}");
        Intent install = null;
        // Waits for the download to end in an install intent, up to 500 steps of 20 ms.
        for (int i = 0; i < 500 && install == null; i++) {
            pump(20);
            install = shadowOf(activity).getNextStartedActivity();
        }
        assertArrayEquals(Files.readAllBytes(new File("target/aapt/resources.ap_").toPath()),
                Files.readAllBytes(FileTool.getDiskFileDir(activity, "download/android.apk").toPath()));
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK goes to the installer through the app's content provider URI, not a file path.
        assertEquals("content://cn.soltaro.xiaotaoqi.provider/files/download/android.apk", install.getData().toString());
    }

    @Test
    public void loginAnswersTheTokenAndUserId() throws Exception {
        JSONObject login = loggedIn();
        assertEquals("YES", login.getString("result"));
        assertEquals(10001, login.getLong("userId"));
        assertEquals(FileTool.getPermanentData(activity, "randomcode"), login.getString("randomToken"));
        // expireToken answering true shows the server holds the answered token; this test uses the
        // session no further.
        assertTrue(server.expireToken(login.getString("randomToken")));
        assertEquals("2", FileTool.getPermanentData(activity, "isLogin"));
    }

    @Test
    public void loginFailures() throws Exception {
        start();
        validate("127.0.0.1:" + server.httpPort(), 0);
        // A wrong hash is answered NO; a server validated and then stopped makes login fail with
        // 2001.
        assertEquals("NO", login("0123456789abcdef0123456789abcdef", 0).getString("result"));
        AppServer dead = newServer();
        validate("127.0.0.1:" + dead.httpPort(), 1);
        dead.stop();
        assertEquals("2001", login(MD5, 1).getString("errCode"));
    }

    @Test
    public void autoLoginNoWhenNeverLoggedInAgainWhenLoggedInNoAfterLogout() throws Exception {
        start();
        call("autoLogin", "{}");
        assertEquals("NO", answer("autoLogin").getString("result"));
        validate("127.0.0.1:" + server.httpPort(), 0);
        login(MD5, 0);
        call("autoLogin", "{}");
        // After a login autoLogin answers YES; once logout has set isLogin to 0 it answers NO
        // again.
        assertEquals("YES", answerAfter("autoLogin", 1).getString("result"));
        call("logout", "{}");
        waitFor("isLogin", "0");
        call("autoLogin", "{}");
        assertEquals("NO", answerAfter("autoLogin", 2).getString("result"));
    }

    @Test
    public void logoutTellsTheServerAndClearsTheUser() throws Exception {
        String token = loggedIn().getString("randomToken");
        call("logout", "{}");
        waitFor("isLogin", "0");
        // Logout reached the server, so it no longer holds the token.
        assertFalse(server.expireToken(token));
        assertNull(UserCache.getUserVo(activity));
    }

    @Test
    public void uploadFileFromPathWithProgressAndFromBase64() throws Exception {
        loggedIn();
        File file = FileTool.getDiskFileDir(activity, "cache/file/a.bin");
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[5000];
        new Random().nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        call("uploadFile", "{\"filePath\":\"" + file.getPath() + "\",\"type\":\"1\"}");
        // Answer index 2 is the third: the first reports 4096 of 5000 bytes, the second success 1
        // and the third success 0 with the stored path.
        JSONObject done = answerAfter("uploadFile", 2);
        List<JSONObject> all = answers("uploadFile");
        assertEquals("4096/5000", all.get(0).getString("byteLen") + "/" + all.get(0).getString("byteTotal"));
        assertEquals("1", all.get(1).getString("success"));
        assertEquals("0", done.getString("success"));
        File stored = new File(server.uploadDir(), done.getString("filePath"));
        assertArrayEquals(bytes, Files.readAllBytes(stored.toPath()));

        // cut off after the first frame: the next upload goes on from what the server has
        Files.write(stored.toPath(), java.util.Arrays.copyOf(bytes, 4096));
        call("uploadFile", "{\"filePath\":\"" + file.getPath() + "\"}");
        assertEquals("0", answerAfter("uploadFile", 3).getString("success"));
        assertArrayEquals(bytes, Files.readAllBytes(stored.toPath()));

        // A base64 upload names its own file, which the server stores under base64/file.
        call("uploadFile", "{\"base64\":\"" + Base64.encodeToString("hello".getBytes(), Base64.NO_WRAP) + "\",\"fileName\":\"b.txt\"}");
        done = answerAfter("uploadFile", 4);
        assertEquals("base64/file/b.txt", done.getString("filePath"));
        assertEquals("hello", new String(Files.readAllBytes(new File(server.uploadDir(), "base64/file/b.txt").toPath())));
    }

    @Test
    public void heartbeatTurnsEachWaitingMessageIntoANotification() throws Exception {
        loggedIn();
        // Messages are added after the app is backgrounded, so the next beat picks them up.
        ShadowAlarmManager.ScheduledAlarm alarm = background();
        server.addMessage(10001, "NOTICE", "作业已批改");
        server.addMessage(10001, "ORDER", "订单已发货");
        alarm.operation.send();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 500 && shadowOf(manager).getAllNotifications().isEmpty(); i++) {
            pump(20);
        }
        // Titles are compared as a sorted set, independent of posting order.
        java.util.Set<String> titles = new java.util.TreeSet<>();
        for (Notification shown : shadowOf(manager).getAllNotifications()) {
            titles.add(shown.extras.getString(Notification.EXTRA_TITLE));
        }
        assertEquals("[作业已批改, 订单已发货]", titles.toString());
    }

    @Test
    public void heartbeatErrorsRenewTheTokenOrLogOut() throws Exception {
        String token = loggedIn().getString("randomToken");
        ShadowAlarmManager.ScheduledAlarm alarm = background();
        // After the token expires, the heartbeat gets a new one and tells the page RANDOMTOKEN;
        // the new token must be held by the server.
        server.expireToken(token);
        alarm.operation.send();
        awaitNotice("RANDOMTOKEN");
        assertTrue(server.expireToken(FileTool.getPermanentData(activity, "randomcode")));
        // A token the server never issued leads to LOGOUT and isLogin 0.
        FileTool.savePermanentData(activity, "randomcode", "not-a-token");
        alarm.operation.send();
        awaitNotice("LOGOUT");
        assertEquals("0", FileTool.getPermanentData(activity, "isLogin"));
    }

    private void awaitNotice(String type) {
        // The script's argument is the JSON array holding the type, quoted as a string.
        String js = "javascript:jsbridge.noticeComplete(" + JSONObject.quote(new JSONArray().put(type).toString()) + ")";
        for (int i = 0; i < 500 && !scripts.contains(js); i++) {
            pump(20);
        }
        assertTrue(scripts.toString(), scripts.contains(js));
    }

    /** The 50 s alarm login set, with the app in the background on Wi-Fi and the UDP heartbeat fresh. */
    private ShadowAlarmManager.ScheduledAlarm background() throws Exception {
        // Pausing and stopping the activity and listing its process as cached make the app count
        // as in the background.
        controller.pause().stop();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        wifi(true);
        // udp_count is private on the BaseSocket2 singleton, so it is set to 3 by reflection.
        java.lang.reflect.Field udpCount = BaseSocket2.class.getDeclaredField("udp_count");
        udpCount.setAccessible(true);
        udpCount.set(BaseSocket2.getInstance(), 3);
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }
}
