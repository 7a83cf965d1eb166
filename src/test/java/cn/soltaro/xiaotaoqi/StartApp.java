package cn.soltaro.xiaotaoqi;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

/**
 * The start command (see README): launches MainActivity in its host, runs the main looper past the
 * 3 s splash and prints what the screen holds. Not part of the test suite.
 */
public class StartApp extends AppTestBase {
    @Test
    public void run() {
        start();
        pageLoaded();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3100));
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View splash = content.getChildAt(content.getChildCount() - 1);
        System.out.println("web view loaded: " + web().getLastLoadedUrl());
        System.out.println("splash shown: " + (splash.getVisibility() == View.VISIBLE));
    }
}
