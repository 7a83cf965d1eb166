package cn.soltaro.xiaotaoqi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.dortalin.android_web.tools.JSBridgeHandle;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the launcher does and talks to it the way the page does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.AllScripts.class)
public abstract class AppTestBase {
    /** Keeps every script native evaluates in the web view: answers sent together reach the page in one looper task. */
    @Implements(WebView.class)
    public static class AllScripts extends ShadowWebView {
        static final List<String> seen = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            seen.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /** Every script native evaluated in the web view, in order. */
    protected final List<String> scripts = AllScripts.seen;

    /** Each test is a new process: no singleton may keep the last test's application. */
    @Before
    public void newProcess() throws Exception {
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        JSBridgeHandle.isDebug = false;
        scripts.clear();
    }

    /** Wi-Fi on, or no network at all. */
    protected static void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    protected WebView inner() {
        return (WebView) activity.mWebView.getView();
    }

    protected ShadowWebView web() {
        return shadowOf(inner());
    }

    /** What the web view tells its client when index.html has loaded. */
    protected void pageLoaded() {
        web().getWebViewClient().onPageFinished(inner(), "file:///android_asset/web/index.html");
        pump(0);
    }

    /** What the page's prompt() hands to native. */
    protected void prompt(String message) {
        web().getWebChromeClient().onJsPrompt(inner(), "file:///android_asset/web/index.html", message, "",
                new JsPromptResult(new JsResult.ResultReceiver() {
                    @Override
                    public void onJsResultComplete(JsResult result) {
                    }
                }));
        pump(0);
    }

    protected void call(String method, String params) throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("type", "method");
        obj.put("methodName", method);
        obj.put("params", params);
        prompt(obj.toString());
    }

    /** Runs the main looper for ms milliseconds of real time (at least 1 ms of its clock). */
    protected void pump(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + ms;
        do {
            looper.idle();
            ShadowSystemClock.advanceBy(Duration.ofMillis(ms > 0 ? 20 : 1));
            looper.idle();
            if (ms > 0) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The answers the page got for name, as the page parses them. */
    protected List<JSONObject> answers(String name) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        String head = "javascript:jsbridge.callNativeMethod(";
        for (String js : scripts) {
            if (js.startsWith(head)) {
                JSONArray args = new JSONArray("[" + js.substring(head.length(), js.length() - 1) + "]");
                if (args.getString(0).equals(name)) {
                    found.add(new JSONObject(args.getString(1)));
                }
            }
        }
        return found;
    }

    /** Waits up to 10 s for an answer for name; returns the latest. */
    protected JSONObject answer(String name) throws Exception {
        return answerAfter(name, 0);
    }

    /** Waits up to 10 s until the page has more than count answers for name; returns the last. */
    protected JSONObject answerAfter(String name, int count) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            List<JSONObject> found = answers(name);
            if (found.size() > count) {
                return found.get(found.size() - 1);
            }
            pump(50);
        }
        throw new AssertionError("no answer for " + name + " in " + scripts);
    }
}
