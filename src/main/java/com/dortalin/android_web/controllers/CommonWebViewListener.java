/*
 * Callbacks a host gives CommonWebView for progress, page finish, errors, URL loading decisions
 * and screen orientation.
 */
package com.dortalin.android_web.controllers;

import com.tencent.smtt.sdk.WebView;

public interface CommonWebViewListener {

    void setScreenOrientation(int orientation);
    boolean shouldOverrideUrlLoading(String url);
    void onPageFinished(WebView view, String url);
    void onProgressChanged(int progress);
    void onPageError();
}
