/*
 * Checks MainActivity's start-up and its handshake with the page: the splash screen, the web view
 * setup and the config message the page sends through prompt. It also checks that readyComplete
 * follows once both the config and the page load have happened, in either order. The remaining
 * tests cover the debug-only alert for unknown methods and the fullscreen-video callback. textOf
 * is shared with other tests to read the text a view tree shows.
 */
package cn.soltaro.xiaotaoqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dortalin.android_web.tools.JSBridge;
import com.dortalin.android_web.tools.JSBridgeHandle;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestBase {
    /**
     * Config message template: %s becomes the isDebug flag, and methodAry lists the methods the
     * page declares.
     */
    private static final String CONFIG = "{\"type\":\"config\",\"isDebug\":\"%s\",\"methodAry\":[\"networkState\",\"login\"]}";

    @Test
    public void startShowsSplashThenPageWithWebViewSetUp() {
        start();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View splash = content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals("file:///android_asset/web/index.html", web().getLastLoadedUrl());
        assertTrue(inner().getSettings().getJavaScriptEnabled());
        assertNotNull(web().getWebChromeClient());

        // The splash must be visible at 2900 ms and invisible by 3100 ms, so it hides between
        // those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(View.VISIBLE, splash.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.INVISIBLE, splash.getVisibility());
    }

    @Test
    public void configThenPageLoadMakesPageReadyAndSavesMethods() {
        start();
        prompt(String.format(CONFIG, "YES"));
        assertTrue(JSBridgeHandle.isDebug);
        // writeLocalStorage and readLocalStorage are appended after the two declared methods,
        // giving four saved entries.
        assertEquals(Arrays.asList("networkState", "login", "writeLocalStorage", "readLocalStorage"), JSBridge.getMethodAry(activity));
        // No script yet: readyComplete also waits for the page load.
        assertTrue(scripts.isEmpty());

        pageLoaded();
        assertEquals(Arrays.asList("javascript:jsbridge.readyComplete()"), scripts);
    }

    @Test
    public void pageLoadThenConfigMakesPageReady() {
        start();
        pageLoaded();
        assertTrue(scripts.isEmpty());
        // The same single readyComplete script as in the other order, sent when the second of the
        // two events arrives.
        prompt(String.format(CONFIG, "NO"));
        assertEquals(Arrays.asList("javascript:jsbridge.readyComplete()"), scripts);
    }

    @Test
    public void unknownMethodIsAnAlertOnlyInDebugMode() throws Exception {
        start();
        prompt(String.format(CONFIG, "NO"));
        // With isDebug NO no dialog appears; resending the config with YES switches debug on for
        // the next call.
        call("noSuchMethod", "{}");
        assertNull(ShadowDialog.getLatestDialog());

        prompt(String.format(CONFIG, "YES"));
        call("noSuchMethod", "{}");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // 1003 is the code the alert must show for the unknown method.
        assertTrue(textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("1003"));
    }

    @Test
    public void fullscreenVideoWithNoContainerLeavesThePageShown() {
        start();
        web().getWebChromeClient().onShowCustomView(new View(activity), new android.webkit.WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
            }
        });
        // With no container for the custom view, the web view stays visible.
        assertEquals(View.VISIBLE, activity.mWebView.getVisibility());
    }

    /**
     * A TextView gives its text; a ViewGroup gives its children's text depth-first, each followed
     * by a newline; any other view gives an empty string.
     */
    static String textOf(View view) {
        if (view instanceof android.widget.TextView) {
            return ((android.widget.TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(textOf(((ViewGroup) view).getChildAt(i))).append('\n');
            }
        }
        return text.toString();
    }
}
