/*
 * Adds app behaviour to the X5 WebView. It applies fixed settings, installs its own chrome and
 * view clients, and treats JavaScript prompt dialogs as a message channel that carries JSON with a
 * "type" of "config" or "method". The shared flags isConfig and isFinish make a ready handshake
 * that fires once both the config message and the page finish have arrived, in either order.
 * Fullscreen video is moved into a FrameLayout the host supplies. File chooser callbacks are
 * stored when the page asks for a file, and the host Activity must pass its results to
 * onActivityResult to complete them.
 */
package com.dortalin.android_web.controllers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.dortalin.android_web.R;
import com.dortalin.android_web.tools.JSBridge;
import com.dortalin.android_web.tools.JSBridgeHandle;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonWebView extends WebView {

    /**
     * Must be an Activity, because openFileChooseProcess casts it to Activity to start the chooser
     * for a result.
     */
    private Context m_context;
    /**
     * Stays null when the view is set up through initWebView, so every use is null-checked.
     */
    private CommonWebViewListener m_progresslistener;
    /**
     * Host container for fullscreen custom views; while it is null, doShowCustomView shows
     * nothing.
     */
    private FrameLayout m_fullscreenvideo;

    /**
     * onActivityResult delivers a picked file only when the result carries this request code.
     */
    private final int REQUEST_SELECT_FILE = 100;
    /**
     * Pending single-URI callback from the legacy openFileChooser overloads; it is set before the
     * chooser opens and cleared after an answer.
     */
    private ValueCallback<Uri> uploadFile;
    /**
     * Pending multi-URI callback from onShowFileChooser, handled like uploadFile but answered with
     * an array.
     */
    private ValueCallback<Uri[]> uploadFiles;

    /**
     * Set false by onPageStarted and true by onPageFinished; a config message checks it to decide
     * whether it can fire ready() at once.
     */
    private boolean isFinish;
    /**
     * Set when a config message arrives and cleared when ready() is fired, so the handshake fires
     * once for each config message.
     */
    private boolean isConfig;

    public CommonWebView(Context context)
    {
        super(context);
        this.m_context = context;
        init();
    }

    public CommonWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.m_context = context;
        init();
    }

    private void init(){

    }

    /**
     * Asks for openable content of any MIME type. The answer comes back through the host Activity,
     * which must forward it to onActivityResult.
     */
    private void openFileChooseProcess() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        ((Activity)m_context).startActivityForResult(Intent.createChooser(i, "test"), REQUEST_SELECT_FILE);
    }


    /**
     * On RESULT_OK with request code 100, the intent's data URI, or null when there is no intent,
     * goes to each pending callback; the array callback gets a one-element array, so a picked file
     * gives {uri}. On cancel, null goes to uploadFile if it is pending, otherwise to uploadFiles.
     * Other result codes leave both callbacks pending.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_SELECT_FILE) {
                if (uploadFile != null) {
                    Uri result = (intent == null) ? null : intent.getData();
                    uploadFile.onReceiveValue(result);
                    uploadFile = null;
                }
                if (uploadFiles != null) {
                    Uri result = (intent == null) ? null : intent.getData();
                    uploadFiles.onReceiveValue(new Uri[]{result});
                    uploadFiles = null;
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (uploadFile != null)
            {
                uploadFile.onReceiveValue(null);
                uploadFile = null;
            }else if(uploadFiles != null){
                uploadFiles.onReceiveValue(null);
                uploadFiles = null;
            }
        }
    }

    /**
     * Any requested position is replaced by the origin, so scrollTo(0, 500) leaves the view at the
     * top.
     */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(0,0);
    }

    /**
     * Non-null only while a fullscreen view sits in m_fullscreenvideo; inCustomView reports this.
     */
    private View customView;

    public void setFullScreenvideo(FrameLayout view){
        m_fullscreenvideo = view;
    }

    /**
     * Network images are blocked on KitKat and later until onPageFinished unblocks them. The app
     * cache limit is 8*1024*1024 = 8388608 bytes.
     */
    private void iniWebSettings() {
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setAppCacheEnabled(true);
        this.getSettings().setAppCachePath(getContext().getCacheDir().getAbsolutePath());
        this.getSettings().setAppCacheMaxSize(8*1024*1024);
        this.getSettings().setDatabaseEnabled(true);
        this.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        this.getSettings().setDatabasePath(getContext().getDatabasePath("database").getAbsolutePath());
        this.getSettings().setDomStorageEnabled(true);
        this.getSettings().setAllowFileAccess(true);
        this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.getSettings().setGeolocationEnabled(true);
        this.getSettings().setGeolocationDatabasePath(getContext().getCacheDir().getAbsolutePath());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.getSettings().setBlockNetworkImage(true);
        }
        this.getSettings().setPluginState(WebSettings.PluginState.ON);
        this.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        this.getSettings().setLoadWithOverviewMode(true);
        this.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        this.getSettings().setSupportZoom(false);
        this.getSettings().setBuiltInZoomControls(false);
        this.getSettings().setDisplayZoomControls(false);

        this.getSettings().setAllowUniversalAccessFromFileURLs(false);
        this.getSettings().setMediaPlaybackRequiresUserGesture(false);

        this.requestFocusFromTouch();

        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);

        this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    /**
     * Call this or initWebView before loading pages, so the settings and both clients are in
     * place; this variant also registers the listener.
     */
    public void iniWebView(CommonWebViewListener listener) {
        this.m_progresslistener = listener;
        this.iniWebSettings();

        this.setWebChromeClient(webChromeClient);
        this.setWebViewClient(webViewClient);
    }

    /**
     * Leaves m_progresslistener as it was, so with no earlier iniWebView call no progress, finish,
     * error or orientation callbacks are made.
     */
    public void initWebView(){
        this.iniWebSettings();

        this.setWebChromeClient(webChromeClient);
        this.setWebViewClient(webViewClient);
    }

    /**
     * From Honeycomb on, onPause is called directly; on older systems it is looked up by
     * reflection as a public method, and any failure is only printed.
     */
    @SuppressLint("NewApi")
    public void doPause(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            onPause();
        }else {
            try {
                Method method = this.getClass().getMethod("onPause");
                method.invoke(this,(Object[])null);
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Mirrors doPause for onResume.
     */
    @SuppressLint("NewApi")
    public void doResume() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            onResume();
        } else {
            try {
                Method method = this.getClass().getMethod("onResume");
                method.invoke(this, (Object[]) null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }

    public void onDestroy()
    {
    }

    public boolean inCustomView()
    {
        return ( null != customView ) ;
    }

    /**
     * Goes through the chrome client, so hiding also restores portrait, removes the view and
     * notifies the stored callback.
     */
    public void hideCustomView()
    {
        webChromeClient.onHideCustomView();
    }

    /**
     * Holds the callback of the fullscreen view now shown, so doHideCustomView can report when it
     * is hidden.
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {
        private View videoloading;
        IX5WebChromeClient.CustomViewCallback customViewCallback;

        // No prompt dialog is ever shown: every path cancels the result and returns true. A
        // message without "type" is dropped. "config" hands the JSON to JSBridgeHandle and fires
        // ready() at once if the page has already finished; otherwise onPageFinished fires it.
        // Malformed JSON is only printed.
        @Override
        public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult jsPromptResult) {
            try
            {
                Log.v("MyLog", message);
                JSONObject configjson = new JSONObject(message);

                if(!configjson.has("type") || configjson.isNull("type"))
                {
                    jsPromptResult.cancel();
                    return true;
                }
                if("config".equals(configjson.getString("type")))
                {
                    isConfig = true;
                    JSBridgeHandle.handleConfig(m_context, configjson);
                    if(isFinish)
                    {
                        isConfig = false;
                        ready();
                    }
                }
                else if("method".equals(configjson.getString("type")))
                {
                    JSBridge.getMethodAry(m_context);
                    // org.json's isNull is also true for a missing key. For
                    // {"type":"method","listenerName":"x"}, methodName becomes "x" and param
                    // becomes "{}".
                    String methodName = configjson.isNull("methodName") ? "" : configjson.getString("methodName");
                    String listenerName = configjson.isNull("listenerName") ? "" : configjson.getString("listenerName");
                    String param = configjson.isNull("params") ? "{}" : configjson.getString("params");
                    if(methodName.isEmpty())
                    {
                        methodName = listenerName;
                    }
                    // When handlerListener returns false, a local "callback" broadcast carries the
                    // method name, the params and error code "0".
                    if(!JSBridge.handlerListener(m_context, methodName, param))
                    {
                        Intent myIntent = new Intent("callback");
                        myIntent.putExtra("methodName", methodName);
                        myIntent.putExtra("params", param);
                        myIntent.putExtra("errCode", "0");
                        myIntent.putExtra("errMsg", "调用成功");
                        LocalBroadcastManager.getInstance(m_context).sendBroadcast(myIntent);
                    }
                }

            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            jsPromptResult.cancel();
            return true;
        }

        // Every alert is swallowed without showing a dialog.
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            result.cancel();
            return true;
        }

        @Override
        public void onProgressChanged(WebView webView, int newProgress)
        {
            if (m_progresslistener != null)
                m_progresslistener.onProgressChanged(newProgress);
            super.onProgressChanged(webView, newProgress);
        }

        @Override
        public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback)
        {
            doShowCustomView(view, customViewCallback);
            super.onShowCustomView(view, customViewCallback);
        }

        // Landscape is requested before any check, even when nothing is shown after. A second show
        // request while one view is already up is refused at once through its callback.
        private void doShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback)
        {
            if (m_progresslistener != null)
                m_progresslistener.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            if ( customView != null ) {
                customViewCallback.onCustomViewHidden();
                return;
            }

            // With no host container the view is not shown and customView stays null.
            if (m_fullscreenvideo != null) {
                CommonWebView.this.setVisibility(View.GONE);
                m_fullscreenvideo.addView(view);
                customView = view;
                this.customViewCallback = customViewCallback;
                m_fullscreenvideo.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onHideCustomView() {
            doHideCustomView();
            super.onHideCustomView();
        }
        // Portrait is requested before the early return, so it happens even when no custom view is
        // up. The web view is made visible again only after the container is emptied and hidden.
        private void doHideCustomView()
        {
            if (m_progresslistener != null)
                m_progresslistener.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if ( customView == null ) {
                return;
            }
            if (customView != null)
            {
                customView.setVisibility(View.GONE);
                if (m_fullscreenvideo != null)
                    m_fullscreenvideo.removeView(customView);
                customView = null;
            }
            if (m_fullscreenvideo != null)
            {
                m_fullscreenvideo.setVisibility(View.GONE);
            }

            if ( customViewCallback != null ) {
                customViewCallback.onCustomViewHidden();
            }
            CommonWebView.this.setVisibility(View.VISIBLE);
        }

        // Inflated once on first request and reused after that.
        @Override
        public View getVideoLoadingProgressView() {
            if (videoloading == null) {
                videoloading = LayoutInflater.from(m_context).inflate(R.layout.layout_loading, null);
            }
            return videoloading;
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback) {
            uploadFile = valueCallback;
            openFileChooseProcess();
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
            uploadFile = valueCallback;
            openFileChooseProcess();
        }

        // Returning true tells the engine this code will answer filePathCallback, which
        // onActivityResult does.
        @Override
        public boolean onShowFileChooser (WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            uploadFiles = filePathCallback;
            openFileChooseProcess();
            return true;
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            uploadFile = valueCallback;
            openFileChooseProcess();
        }
    };


    /**
     * Posting with a 1 ms delay runs the work after the current client callback returns. It first
     * calls jsbridge.readyComplete() in the page, then sends a local "web_ready" broadcast.
     */
    private void ready() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript("javascript:jsbridge.readyComplete()", null);
                Intent myIntent = new Intent("web_ready");
                LocalBroadcastManager.getInstance(m_context).sendBroadcast(myIntent);
            }
        }, 1);
    }

    /**
     * Maps each failed URL to an expiry time 500 ms after its failure. bReceivedError stops the
     * finish report and repeated onPageError calls for a failed load.
     */
    private WebViewClient webViewClient = new WebViewClient(){

        Map<String, Long> urlMap = new HashMap<String, Long>();
        boolean bReceivedError = false;

        // Expired entries are pruned first. The error flag is reset only when the URL has no live
        // entry, so reloading a URL that failed 200 ms ago keeps the flag set and its finish goes
        // unreported; after 500 ms the entry is gone and the flag resets.
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            clearTimeoutInfo();
            isFinish = false;
            if (!urlMap.containsKey(url)) {
                bReceivedError = false;
            }
        }

        // The finish goes to the listener only when no error was recorded, but isFinish and the
        // ready handshake are updated either way.
        @Override
        public void onPageFinished(WebView view, String url) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                view.getSettings().setBlockNetworkImage(false);
            }
            if (bReceivedError == false && m_progresslistener != null)
                m_progresslistener.onPageFinished(view, url);
            super.onPageFinished(view, url);

            isFinish = true;
            if(isConfig)
            {
                isConfig = false;
                ready();
            }
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            // Only the first error of a load is reported to the listener, but each failing URL
            // still gets its expiry recorded.
            if (!bReceivedError)
            {
                bReceivedError = true;
                if (m_progresslistener != null)
                    m_progresslistener.onPageError();
            }

            urlMap.put(failingUrl, new Date().getTime() + 500);
        }

        @Override
        public void onScaleChanged(WebView webView, float oldScale, float newScale) {
            super.onScaleChanged(webView, oldScale, newScale);
        }

        // With a listener, its answer decides whether the URL is handled by the app; without one,
        // the default handling is used.
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (m_progresslistener != null)
                return m_progresslistener.shouldOverrideUrlLoading(url);
            return super.shouldOverrideUrlLoading(webView, url);
        }

        // Drops failed URLs whose grace period has expired
        private void clearTimeoutInfo()
        {
            Iterator<String> iterator = urlMap.keySet().iterator();
            while (iterator.hasNext())
            {
                String url = iterator.next();
                // An entry whose expiry equals the current time is kept. Removal goes through the
                // iterator so the map can change while it is being walked.
                if (urlMap.get(url) < new Date().getTime())
                    iterator.remove();
            }
        }
    };
}
