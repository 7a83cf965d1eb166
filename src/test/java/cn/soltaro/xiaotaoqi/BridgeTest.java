/*
 * Robolectric tests that drive bridge methods as the page does: call sends a method message
 * through the chrome client's prompt, and answer or answerAfter poll the scripts native evaluated
 * until a reply for that name appears. answerAfter(name, n) waits for the (n + 1)th reply, so one
 * test can repeat a call and read each new result.
 */
package cn.soltaro.xiaotaoqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.VideoView;

import com.dortalin.android_web.controllers.VideoPlayActivity;
import com.dortalin.android_web.controllers.customs.AudioDialog;
import com.dortalin.android_web.tools.FileTool;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/** The bridge jobs that run on the phone alone, each called as the page calls it. */
public class BridgeTest extends AppTestBase {

    /**
     * Answers "1" for Wi-Fi, "0" with no active network and "2" for connected mobile data; later
     * calls use answerAfter to read the new reply, not the first.
     */
    @Test
    public void networkStateTellsWifiMobileAndNoNetwork() throws Exception {
        start();
        wifi(true);
        call("networkState", "{}");
        assertEquals("1", answer("networkState").getString("state"));
        wifi(false);
        call("networkState", "{}");
        assertEquals("0", answerAfter("networkState", 1).getString("state"));
        // mobile data that names no access point
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        call("networkState", "{}");
        assertEquals("2", answerAfter("networkState", 2).getString("state"));
    }

    @Test
    public void localStorageKeepsTextAndJsonAcrossRestart() throws Exception {
        start();
        call("writeLocalStorage", "{\"key\":\"name\",\"cont\":\"tom\"}");
        // The escaped cont is the text {"age":7}, which comes back as a JSON object rather than a
        // string.
        call("writeLocalStorage", "{\"key\":\"user\",\"cont\":\"{\\\"age\\\":7}\"}");
        // A new activity must still see the values; controller is cleared so tearDown does not
        // destroy it twice.
        controller.pause().stop().destroy();
        controller = null;

        start();
        call("readLocalStorage", "{\"key\":\"name\"}");
        assertEquals("tom", answer("readLocalStorage").getString("cont"));
        call("readLocalStorage", "{\"key\":\"user\"}");
        assertEquals(7, answerAfter("readLocalStorage", 1).getJSONObject("cont").getInt("age"));
    }

    /**
     * getRandomToken returns what is stored under randomcode in the permanent data.
     */
    @Test
    public void versionAndRandomToken() throws Exception {
        start();
        FileTool.savePermanentData(activity, "randomcode", "tok-1");
        call("getVersion", "{}");
        assertEquals("1.0", answer("getVersion").getString("version"));
        call("getRandomToken", "{}");
        assertEquals("tok-1", answer("getRandomToken").getString("randomToken"));
    }

    /**
     * getDeviceToken answers errCode 1005 here instead of a token.
     */
    @Test
    public void deviceTokenIsIosOnly() throws Exception {
        start();
        call("getDeviceToken", "{}");
        assertEquals("1005", answer("getDeviceToken").getString("errCode"));
    }

    /**
     * NATIVE graphics mode gives bitmaps real pixels, so the returned JPEG, 240 px wide from the
     * size string, can be read back with ZXing to the exact text sent.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void qrGenerateGivesAnImageThatDecodesBack() throws Exception {
        start();
        call("qrGenerate", "{\"cont\":\"https://example.org/q?id=42\",\"size\":\"240\"}");
        String source = answer("qrGenerate").getString("source");
        assertTrue(source.startsWith("data:image/jpg;base64,"));
        byte[] jpeg = Base64.decode(source.substring(source.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(240, image.getWidth());
        int[] pixels = new int[240 * 240];
        image.getPixels(pixels, 0, 240, 0, 0, 240, 240);
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(240, 240, pixels)))).getText();
        assertEquals("https://example.org/q?id=42", text);
    }

    /**
     * delFile removes a single file and, given a folder path, the folder with its nested
     * subfolder.
     */
    @Test
    public void delFileRemovesFileAndFolder() throws Exception {
        start();
        File file = write(new File(activity.getFilesDir(), "a.txt"), 3);
        File folder = new File(activity.getFilesDir(), "dir");
        write(new File(folder, "sub/b.txt"), 3);
        call("delFile", "{\"filePath\":" + JSONObject.quote(file.getPath()) + "}");
        call("delFile", "{\"filePath\":" + JSONObject.quote(folder.getPath()) + "}");
        assertFalse(file.exists());
        assertFalse(folder.exists());
    }

    /**
     * Files of 1000 and 234 bytes under cache/photo and cache/audio must report 1234; clearCache
     * then reports 0 and deletes them.
     */
    @Test
    public void cacheSizeThenClearCache() throws Exception {
        start();
        write(FileTool.getDiskFileDir(activity, "cache/photo/a.jpg"), 1000);
        write(FileTool.getDiskFileDir(activity, "cache/audio/b.mp3"), 234);
        call("getCacheSize", "{}");
        assertEquals(1234, answer("getCacheSize").getLong("size"));
        call("clearCache", "{}");
        assertEquals(0, answer("clearCache").getLong("size"));
        assertFalse(FileTool.getDiskFileDir(activity, "cache/photo/a.jpg").exists());
    }

    /**
     * videoPlay starts VideoPlayActivity with the url extra; the test then builds that activity
     * from the captured intent.
     */
    @Test
    public void videoPlayOpensPlayerThatPlaysInALoop() throws Exception {
        start();
        call("videoPlay", "{\"url\":\"http://media.local/v.mp4\"}");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://media.local/v.mp4", started.getStringExtra("url"));

        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, started).setup().get();
        VideoView video = (VideoView) player.findViewById(com.dortalin.android_web.R.id.videoView);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals("http://media.local/v.mp4", shadow.getVideoURIString());
        // Preparing starts playback and hides img_thum.
        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        assertEquals(View.GONE, player.findViewById(com.dortalin.android_web.R.id.img_thum).getVisibility());
        // Firing completion after a stop must start playback again, which is what loops the video.
        video.stopPlayback();
        shadow.getOnCompletionListener().onCompletion(null);
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
    }

    @Test
    public void audioPlayReportsCompletionAndAudioStopEndsIt() throws Exception {
        start();
        Uri uri = Uri.parse("http://media.local/a.mp3");
        // The shadow player is told the file lasts 500 ms, so completion only comes once the
        // looper clock passes that.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, uri), new ShadowMediaPlayer.MediaInfo(500, 0));
        call("audioPlay", "{\"url\":\"http://media.local/a.mp3\"}");
        // pump(0) moves the clock 1 ms, far short of 500, so no answer yet.
        pump(0);
        assertTrue(answers("audioPlay").isEmpty());
        // pump(700) advances the clock 20 ms per pass while about 700 ms of real time passes,
        // enough for playback to end and errCode 0 to arrive.
        pump(700);
        assertEquals("0", answer("audioPlay").getString("errCode"));

        call("audioPlay", "{\"url\":\"http://media.local/a.mp3\"}");
        // Stopping right after a new play must suppress its completion answer, so the count stays
        // at one.
        call("audioStop", "{}");
        pump(700);
        assertEquals(1, answers("audioPlay").size());
    }

    /**
     * An address whose data source throws IOException must dismiss the already shown dialog.
     */
    @Test
    public void audioDialogClosesWhenTheAddressCannotBePlayed() throws Exception {
        start();
        Uri uri = Uri.parse("http://media.local/gone.mp3");
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, uri), new java.io.IOException("unreachable"));
        AudioDialog dialog = new AudioDialog(activity);
        dialog.show();
        dialog.setURL(uri.toString());
        assertFalse(dialog.isShowing());
    }

    /**
     * With Wi-Fi the call answers errCode 0 and shows no dialog; without a network it answers 1
     * and shows a dialog carrying the no-network message.
     */
    @Test
    public void showVideoAdNeedsANetwork() throws Exception {
        start();
        wifi(true);
        call("showVideoAD", "{}");
        assertEquals("0", answer("showVideoAD").getString("errCode"));
        assertNull(ShadowDialog.getLatestDialog());
        wifi(false);
        call("showVideoAD", "{}");
        assertEquals("1", answerAfter("showVideoAD", 1).getString("errCode"));
        assertTrue(MainActivityTest.textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("当前无网络"));
    }

    /**
     * Creates parent folders and writes the given number of zero bytes.
     */
    static File write(File file, int bytes) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[bytes]);
        out.close();
        return file;
    }
}
