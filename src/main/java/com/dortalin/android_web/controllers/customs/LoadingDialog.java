/*
 * A loading dialog with a text line and a framed background that the user cannot close. Back is
 * ignored and outside touches do not cancel it, so it closes only when code dismisses or hides it.
 */
package com.dortalin.android_web.controllers.customs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dortalin.android_web.R;

/**
 * description: loading 框
 */

public class LoadingDialog extends Dialog {

  private TextView txt_view;
  private FrameLayout layout_bg;

  public LoadingDialog(Context context) {
    super(context, R.style.AppDialog);
    setCanceledOnTouchOutside(false);
    View view = getLayoutInflater().inflate(R.layout.layout_loading, null);
    setContentView(view);
    txt_view = (TextView) view.findViewById(R.id.txt_view);
    layout_bg = (FrameLayout) view.findViewById(R.id.layout_bg);
  }

  @Override
  public void onBackPressed() {
  }

  public void setText(String text) {
    txt_view.setText(text);
  }

  /**
   * Passing true removes the background and the text. Passing false changes nothing, so a simple
   * dialog does not switch back.
   */
  public void setSimple(boolean simple) {
    if (simple) {
      layout_bg.setBackgroundColor(Color.TRANSPARENT);
      txt_view.setVisibility(View.GONE);
    }
  }


}
