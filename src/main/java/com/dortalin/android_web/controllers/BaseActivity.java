/*
 * Base activity that calls the static Alert.dismiss() before the superclass runs its own destroy
 * step.
 */
package com.dortalin.android_web.controllers;

import android.app.Activity;

import com.dortalin.android_web.controllers.customs.Alert;

/**
 * 基类Activity
 */
public class BaseActivity extends Activity {

    @Override
    protected void onDestroy() {
        Alert.dismiss();
        super.onDestroy();
    }
}
