/*
 * Logs a message at verbose level under the fixed tag MyLog.
 */
package com.dortalin.android_web.tools;

import android.util.Log;

public class MyLog {

    //格式输出
    public static void print(String msg){
        Log.v("MyLog",msg);
    }
}
