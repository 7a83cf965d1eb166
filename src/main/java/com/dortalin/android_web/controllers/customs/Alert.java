/*
 * Shows a message in a single, statically held alert dialog with a fixed title and one confirm
 * button. The dialog, its views and the context used to build them are kept in static fields. A
 * call with the same context reuses the dialog and only changes the text and width. A call with a
 * different context first disposes of the old dialog and builds a new one.
 */
package com.dortalin.android_web.controllers.customs;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortalin.android_web.tools.UITool;

/**
 * description: 自定义 dialog
 *
 */
public class Alert {
  private static Context mContext;
  private static AlertDialog alertDialog;
  private static TextView contView, titleView;
  private static LinearLayout linearLayout;

  public static void show(Context context, String content) {
    // The views were built with the old context, so they are discarded and rebuilt for the new
    // one.
    if (mContext != context) {
      dismiss();
    }

    if (alertDialog == null) {

      titleView = new TextView(context);
      titleView.setPadding(0, 10, 0, 0);
      titleView.setTextColor(Color.BLACK);
      titleView.setText("提示");
      titleView.setTextSize(20);
      titleView.setGravity(Gravity.CENTER);

      linearLayout = new LinearLayout(context);
      linearLayout.setOrientation(LinearLayout.VERTICAL);

      contView = new TextView(context);
      contView.setPadding(20, 20, 20, 20);
      contView.setGravity(Gravity.CENTER);
      contView.setTextSize(16);

      View v = new View(context);
      v.setBackgroundColor(Color.LTGRAY);

      Button btn = new Button(context);
      btn.setBackgroundColor(Color.TRANSPARENT);
      btn.setWidth(100);
      btn.setTextSize(20);
      btn.setTextColor(Color.parseColor("#0080ff"));
      btn.setText("确定");

      linearLayout.addView(contView);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
      linearLayout.addView(v, lp);
      linearLayout.addView(btn);

      btn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The confirm button only hides the dialog and keeps the instance, so the next show with
          // the same context reuses it.
          alertDialog.dismiss();
        }
      });


      alertDialog = new AlertDialog.Builder(context).setCustomTitle(titleView).setView(linearLayout).show();
    } else {
      alertDialog.show();
    }

    // Runs on both the new and the reused path, so the text is always the latest content.
    contView.setText(content);

    WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
    // The width is 4/5 of the screen; for example, a 1080px screen gives 864px. It is applied
    // after show so the dialog window exists.
    lp.width = UITool.getScreenWidth(context) * 4 / 5;
    //设置窗口大小
    alertDialog.getWindow().setAttributes(lp);

    // Stored last, so the next call can compare against the context this dialog was built with.
    mContext = context;
  }

  /**
   * 关闭并释放对话框
   */
  public static void dismiss() {
    if (alertDialog != null) {
      alertDialog.dismiss();
      alertDialog = null;
    }
    // Cleared even when no dialog exists, so the next show always builds fresh.
    mContext = null;
  }
}
