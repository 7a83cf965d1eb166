/*
 * Follows each media job from the page's call through the screen it opens to the answer sent back
 * to the page. MainActivity starts CameraActivity, the album picker, PhotoCropActivity,
 * VideoCropActivity or CaptureActivity, mostly for a result. The tests build that screen with
 * Robolectric from the started intent, act on its views, then hand its result back with
 * finishInto. Picked images are JPEG files written into the cache directory, and private camera
 * state is read by reflection. Main-looper time is advanced so timed touch handling and delayed
 * work run. The long-video test runs ffmpeg and ffprobe, so both must be on the path.
 */
package cn.soltaro.xiaotaoqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dortalin.android_web.R;
import com.dortalin.android_web.controllers.CameraActivity;
import com.dortalin.android_web.controllers.PhotoCropActivity;
import com.dortalin.android_web.controllers.VideoCropActivity;
import com.dortalin.android_web.controllers.customs.RangeSeekBar;
import com.dortalin.android_web.tools.FileTool;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.xys.libzxing.zxing.activitys.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

/** Camera, album, crop, QR scan and record: each from the page's call to the page's answer. */
public class MediaTest extends AppTestBase {

    /**
     * Grants on the application's shadow so the activity's later permission checks pass without
     * asking.
     */
    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /** Hands the started screen's result back to MainActivity, as the system does. */
    private void finishInto(ShadowActivity.IntentForResult started, Activity screen) {
        // Passing the original request intent lets MainActivity's onActivityResult see the request
        // code it started with, together with the screen's result code and data.
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * Always the same cache path picked.jpg, so each call overwrites the last image.
     */
    private File image(int width, int height) throws Exception {
        return image(new File(activity.getCacheDir(), "picked.jpg"), width, height, Color.BLACK);
    }

    /**
     * Creates missing parent folders, fills an ARGB_8888 bitmap with one color and writes it as
     * JPEG at quality 90; the file is returned for use as a picked Uri.
     */
    private File image(File file, int width, int height, int color) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    @Test
    public void cameraTapTakesAPhotoForThePage() throws Exception {
        start();
        // Camera and audio are both granted, so the call opens the camera screen directly instead
        // of asking.
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        call("cameraPhoto", "{\"type\":\"0\",\"mode\":\"0\"}");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());

        // Robolectric has no cameras until one is registered; id 0 is added so the screen can open
        // one.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
        pump(0);
        View button = camera.findViewById(R.id.btn_handle);
        // Down and up 100 ms apart at one point make a short tap, which takes a photo.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, 10, 0));
        pump(0);
        // The preview layout with its ok and cancel buttons shows the taken photo.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.layout_preview).getVisibility());
        camera.findViewById(R.id.img_ok).performClick();
        assertTrue(camera.isFinishing());

        finishInto(started, camera);
        JSONObject answer = answer("cameraPhoto");
        assertEquals("1", answer.getString("type"));
        // sourceAry holds the photo as a data URI with a JPEG base64 prefix; fileNameAry holds its
        // .jpg file name.
        assertTrue(answer.getJSONArray("sourceAry").getString(0).startsWith("data:image/jpg;base64,"));
        assertTrue(answer.getJSONArray("fileNameAry").getString(0).endsWith(".jpg"));
    }

    /** The camera screen for the page's mode, with its surface made as the host makes it. */
    private ActivityController<CameraActivity> cameraScreen(String mode) throws Exception {
        // Same setup as the tap test up to the built screen; the mode is passed into the page call
        // unchanged.
        start();
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        call("cameraPhoto", "{\"type\":\"0\",\"mode\":\"" + mode + "\"}");
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        pump(0);
        // Robolectric makes no real surface, so surfaceCreated is called by hand with the view's
        // holder.
        screen.get().surfaceCreated(((android.view.SurfaceView) screen.get().findViewById(R.id.surfaceView)).getHolder());
        return screen;
    }

    /**
     * Reads a private field declared on the object's own class; an inherited field would not be
     * found.
     */
    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * A null mCamera counts as not previewing, so a released camera fails this check.
     */
    private static boolean previewing(CameraActivity screen) throws Exception {
        Camera camera = (Camera) field(screen, "mCamera");
        return camera != null && shadowOf(camera).isPreviewing();
    }

    /** A finger on the button, then ms of the host's time. */
    private static void touch(CameraActivity screen, int action, long ms) {
        // Stamps the event with the current uptime, then idles the looper so delayed posted work,
        // such as a hold timer, can fire.
        long now = SystemClock.uptimeMillis();
        screen.findViewById(R.id.btn_handle).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void cameraPreviewRunsAgainAfterShortPressPauseAndPhotoCancel() throws Exception {
        ActivityController<CameraActivity> screen = cameraScreen("2");
        CameraActivity camera = screen.get();
        // A 600 ms hold then release in mode 2 must leave the camera previewing.
        touch(camera, MotionEvent.ACTION_DOWN, 600);
        touch(camera, MotionEvent.ACTION_UP, 0);
        assertTrue(previewing(camera));

        touch(camera, MotionEvent.ACTION_DOWN, 600);
        // Read while the hold is active, so the pause below can be shown to release this recorder.
        MediaRecorder recorder = (MediaRecorder) field(camera, "mMediaRecorder");
        screen.pause();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        screen.resume();
        pump(0);

        // A 100 ms press is short, so it takes a photo and shows the preview layout.
        touch(camera, MotionEvent.ACTION_DOWN, 100);
        touch(camera, MotionEvent.ACTION_UP, 0);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.layout_preview).getVisibility());
        // Pausing and resuming while the photo is shown, then cancelling, must bring the live
        // preview back.
        screen.pause().resume();
        pump(0);
        camera.findViewById(R.id.img_cancel).performClick();
        assertTrue(previewing(camera));
    }

    /** A host whose recorder cannot start, as when another app holds the camera. */
    @Implements(MediaRecorder.class)
    public static class BusyRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            throw new RuntimeException("start failed.");
        }
    }

    @Test
    @Config(shadows = BusyRecorder.class)
    public void cameraPreviewRunsAgainWhenTheRecorderCannotStart() throws Exception {
        // Mode 1 with a 600 ms hold tries to record; after start throws, the preview must still
        // run.
        CameraActivity camera = cameraScreen("1").get();
        touch(camera, MotionEvent.ACTION_DOWN, 600);
        assertTrue(previewing(camera));
    }

    @Test
    public void cameraRequestWithACountThatIsNoNumberOpensNothing() throws Exception {
        start();
        // An empty count cannot be read as a number, so no picker is started.
        call("cameraPhoto", "{\"type\":\"1\",\"mode\":\"0\",\"count\":\"\"}");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void albumPickWithClipIsCroppedSquareForThePage() throws Exception {
        start();
        call("cameraPhoto", "{\"type\":\"1\",\"mode\":\"0\",\"count\":\"1\",\"clip\":\"YES\"}");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // 188 is the picker's request code; its result must come back with the same code.
        assertEquals(188, picker.requestCode);

        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image(300, 200))));
        // 500 ms of looper time lets the picked image be handled before the crop screen starts.
        pump(500);
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PhotoCropActivity.class.getName(), crop.intent.getComponent().getClassName());

        PhotoCropActivity cropper = Robolectric.buildActivity(PhotoCropActivity.class, crop.intent).setup().get();
        // txt_wc confirms the crop; the answer names the cropped file s_temp_clip.jpg.
        cropper.findViewById(R.id.txt_wc).performClick();
        finishInto(crop, cropper);
        JSONObject answer = answer("cameraPhoto");
        assertEquals("1", answer.getString("type"));
        assertEquals("s_temp_clip.jpg", answer.getJSONArray("fileNameAry").getString(0));
    }

    @Test
    public void albumRulesSeveralImagesSkipCropOtherVideosAndCropBackReopenPicker() throws Exception {
        start();
        // Mode 2 with count 2: a pick of more than one image skips cropping even with clip YES.
        call("cameraPhoto", "{\"type\":\"1\",\"mode\":\"2\",\"count\":\"2\",\"clip\":\"YES\"}");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // two images of one name from two folders stay two
        File red = image(new File(activity.getCacheDir(), "DCIM/Camera/IMG_0001.jpg"), 40, 40, Color.RED);
        File blue = image(new File(activity.getCacheDir(), "Download/IMG_0001.jpg"), 40, 40, Color.BLUE);
        // A multi-select pick arrives as ClipData with one item per file; the label is left empty.
        android.content.ClipData picked = android.content.ClipData.newRawUri("", Uri.fromFile(red));
        picked.addItem(new android.content.ClipData.Item(Uri.fromFile(blue)));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        org.json.JSONArray sources = answer("cameraPhoto").getJSONArray("sourceAry");
        assertEquals(2, sources.length());
        // The two colors give different JPEG data, so equal sources would mean one file was read
        // twice.
        assertFalse(sources.getString(0).equals(sources.getString(1)));

        // An empty .3gp file is not a usable video; the dialog must show the unsupported-format
        // message.
        File other = new File(activity.getCacheDir(), "clip.3gp");
        new FileOutputStream(other).close();
        call("cameraPhoto", "{\"type\":\"1\",\"mode\":\"1\"}");
        picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
        pump(500);
        assertTrue(MainActivityTest.textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("不支持当前视频格式"));

        call("cameraPhoto", "{\"type\":\"1\",\"mode\":\"0\",\"clip\":\"YES\"}");
        picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image(30, 30))));
        pump(500);
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        PhotoCropActivity cropper = Robolectric.buildActivity(PhotoCropActivity.class, crop.intent).setup().get();
        // Backing out of the crop screen reopens the album picker instead of answering the page.
        cropper.findViewById(R.id.img_back).performClick();
        finishInto(crop, cropper);
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void albumVideoOver10sIsClippedWithFfmpegForThePage() throws Exception {
        start();
        File video = new File(activity.getCacheDir(), "long.mp4");
        // Makes a 12 s, 160x120, 25 fps test video; exit code 0 is required, so ffmpeg must be
        // installed.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "quiet", "-y", "-f", "lavfi", "-i", "testsrc=duration=12:size=160x120:rate=25",
                "-pix_fmt", "yuv420p", video.getPath()).start();
        assertEquals(0, ffmpeg.waitFor());
        // Robolectric's retriever returns only registered metadata, so the 12000 ms duration is
        // given by hand.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video.getPath()), MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");
        // Robolectric decodes no video: the frames the screens ask for are given here
        Bitmap frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        // One frame for each whole second from 0 to 12, keyed in microseconds as getFrameAtTime
        // takes its time.
        for (long second = 0; second <= 12; second++) {
            ShadowMediaMetadataRetriever.addFrame(activity, Uri.parse(video.getPath()), second * 1000000, frame);
        }
        // The clipped output is given a frame at -1, the time used when getFrameAtTime is called
        // without one.
        ShadowMediaMetadataRetriever.addFrame(FileTool.getDiskFileDir(activity, "cache/video/s_temp_clip.mp4").getPath(), -1, frame);
        call("cameraPhoto", "{\"type\":\"1\",\"mode\":\"1\"}");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        pump(500);
        // The video crop screen is started without a result; its time extra carries the 12000 ms
        // duration.
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoCropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(12000, crop.getLongExtra("time", 0));

        VideoCropActivity cropper = Robolectric.buildActivity(VideoCropActivity.class, crop).setup().get();
        RangeSeekBar range = (RangeSeekBar) ((ViewGroup) cropper.findViewById(R.id.layout_seekbar)).getChildAt(0);
        // Keeping 3500 to 9000 ms leaves 5500 ms, which ffprobe must report as 5.5 s within 0.1.
        range.setSelectedMinValue(3500);
        range.setSelectedMaxValue(9000);
        cropper.findViewById(R.id.txt_wc).performClick();
        JSONObject answer = answer("cameraPhoto");
        assertEquals("2", answer.getString("type"));
        File clip = new File(answer.getJSONArray("pathAry").getString(0));
        assertEquals("s_temp_clip.mp4", clip.getName());
        Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", clip.getPath()).start();
        // Output is read to the end before waitFor so the process cannot stall on a full pipe.
        String duration = new String(ffprobe.getInputStream().readAllBytes()).trim();
        assertEquals(0, ffprobe.waitFor());
        assertEquals(5.5, Double.parseDouble(duration), 0.1);
    }

    @Test
    public void qrScanOpensScannerOnceCameraIsAllowed() throws Exception {
        start();
        call("qrScan", "{}");
        // Without camera permission the call asks with request code 1; a denial is answered with a
        // dialog.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(MainActivityTest.textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("获取相机权限被拒绝"));

        grant(Manifest.permission.CAMERA);
        call("qrScan", "{}");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
        java.lang.reflect.Field opened = CaptureActivity.class.getDeclaredField("camera");
        opened.setAccessible(true);
        Camera camera = (Camera) opened.get(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A blank NV21 frame of width*height*3/2 bytes decodes to nothing, so the scanner stays
        // open.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertFalse(scanner.isFinishing());
        // A frame showing the code finishes the scanner; the text comes back to the page in cont.
        shadowOf(camera).invokePreviewCallback(frameShowing("XTQ-0042", size.width, size.height));
        finishInto(started, scanner);
        assertEquals("XTQ-0042", answer("qrScan").getString("cont"));
    }

    /** What the camera hands over (NV21) while it looks at a QR code of text. */
    private static byte[] frameShowing(String text, int width, int height) throws Exception {
        // The 200x200 code is drawn at offset 100,100, so it fits whole only in a preview of at
        // least 300x300.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 makes the chroma half of the NV21 buffer neutral; the loop below writes only the
        // luma plane.
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean dark = x >= 100 && y >= 100 && x < 300 && y < 300 && code.get(x - 100, y - 100);
                // Luma 16 for dark modules and 235 for light, the limits of video-range luma.
                frame[y * width + x] = (byte) (dark ? 16 : 235);
            }
        }
        return frame;
    }

    @Test
    public void recordWritesAnMp3ForThePage() throws Exception {
        start();
        grant(Manifest.permission.RECORD_AUDIO);
        call("record", "{}");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // 1100 ms of recording, so the answered time must be at least one second.
        pump(1100);
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_stop).performClick();
        JSONObject answer = answer("record");
        File mp3 = new File(answer.getString("filePath"));
        assertTrue(mp3.getName().endsWith(".mp3"));
        // The mp3 must exist with data, not be an empty file.
        assertTrue(mp3.length() > 0);
        assertTrue(answer.getInt("time") >= 1);
    }

    @Test
    public void recordThatCannotStartClosesAndTellsThePage() throws Exception {
        start();
        grant(Manifest.permission.RECORD_AUDIO);
        // the host's storage holds a file where the audio folder belongs
        BridgeTest.write(FileTool.getDiskFileDir(activity, "cache/audio"), 1);
        call("record", "{}");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("1", answer("record").getString("errCode"));
    }
}
