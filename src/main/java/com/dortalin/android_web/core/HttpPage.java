/*
 * Builds a request URL by prefixing the given path with the base URL stored through AppConfig.
 */
package com.dortalin.android_web.core;

import android.content.Context;

public class HttpPage {

    private static String baseUrl = "";

    public static String getFullUrl(Context context, String url){
        baseUrl = AppConfig.getBaseUrl(context);
        return baseUrl + url;
    }
}
