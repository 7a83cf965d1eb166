/*
 * Stand-in for the QR scanner library's CaptureActivity (the real one reads the camera, a device
 * this host lacks): a plain stand-in written from BaseWebActivity's calls. Started with a
 * "result" extra it returns that text as the scan (RESULT_OK); otherwise it says that no scanner
 * is available here and finishes RESULT_CANCELED.
 */
package com.xys.libzxing.zxing.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String result = getIntent().getStringExtra("result");
        if (result != null) {
            setResult(RESULT_OK, new Intent().putExtra("result", result));
        } else {
            Toast.makeText(this, "此处没有可用的扫码器", Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
