/*
 * A round capture button that draws a progress ring and tells short taps apart from long presses.
 * A press schedules a runnable for 500 ms later; if it runs before release, the press counts as
 * long and the view redraws at full size instead of scaled down. Progress is stored as an int and
 * turned into a sweep angle each time it changes. Only progress and maxProgress are saved and
 * restored with the instance state.
 */
package com.dortalin.android_web.controllers.customs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dortalin.android_web.R;

/**
 * description:带圆形进度条的拍摄按钮
 *
 */
public class CameraProgressBar extends View {

  private Paint backgroundPaint;
  private float sweepAngle;
  private Paint outerPaint, innerPaint;
  public static final float DEF_SCALE = 0.75f;
  /**
   * Idle drawing is shrunk by this factor around the centre; a long press draws at full size.
   */
  private float scale = DEF_SCALE;
  private int innerColor = Color.DKGRAY, backgroundColor = Color.WHITE;
  private int outerColor = Color.parseColor("#e9e9e9");
  private int progressColor = Color.parseColor("#0ebffa");
  private int progressWidth = 15;
  private int innerRadio = 10;
  private int progress, maxProgress = 100;
  private Paint progressPaint;
  private boolean isLongScale = true;
  private boolean isLongTouch;

  /**
   * Hold time in milliseconds before a press counts as a long press.
   */
  private int longTime = 500;

  /**
   * Runs only if the finger is still down after longTime. It sets the flag that changes both
   * onDraw and what ACTION_UP reports.
   */
  private Runnable longRun = new Runnable() {
    @Override
    public void run() {
      isLongTouch = true;
      if (listener != null) {
        listener.onLongClick(CameraProgressBar.this);
      }
      postInvalidate();
    }
  };

  private OnProgressTouchListener listener;
  public CameraProgressBar(Context context) {
    super(context);
    init(context, null);
  }

  public CameraProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public CameraProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }


  private void init(Context context, AttributeSet attrs) {

    if (attrs != null) {
      TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CameraProgressBar);
      innerColor = ta.getColor(R.styleable.CameraProgressBar_innerColor, innerColor);
      outerColor = ta.getColor(R.styleable.CameraProgressBar_outerColor, outerColor);
      progressColor = ta.getColor(R.styleable.CameraProgressBar_progressColor, progressColor);
      innerRadio = ta.getDimensionPixelOffset(R.styleable.CameraProgressBar_innerRadio, innerRadio);
      progressWidth = ta.getDimensionPixelOffset(R.styleable.CameraProgressBar_progressWidth, progressWidth);
      progress = ta.getInt(R.styleable.CameraProgressBar_progresscamera, progress);
      // Any attribute not set in XML keeps the field default passed as the fallback.
      scale = ta.getFloat(R.styleable.CameraProgressBar_scale, scale);
      isLongScale = ta.getBoolean(R.styleable.CameraProgressBar_isLongScale, isLongScale);
      maxProgress = ta.getInt(R.styleable.CameraProgressBar_maxProgress, maxProgress);
      ta.recycle();
    }
    backgroundPaint = new Paint();
    backgroundPaint.setAntiAlias(true);
    backgroundPaint.setColor(backgroundColor);
    //外环 背景
    outerPaint = new Paint();
    outerPaint.setAntiAlias(true);
    outerPaint.setColor(outerColor);
    //进度条
    progressPaint = new Paint();
    progressPaint.setAntiAlias(true);
    progressPaint.setStrokeWidth(progressWidth);
    progressPaint.setStyle(Paint.Style.STROKE);
    //按钮
    innerPaint = new Paint();
    innerPaint.setAntiAlias(true);
    innerPaint.setStrokeWidth(innerRadio);
    innerPaint.setStyle(Paint.Style.STROKE);
    //通过进度 计算  总角度
    sweepAngle = (float) progress / (float) maxProgress * 360;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    // Uses the smaller side for both dimensions; a 200×300 spec measures 200×200.
    if (width > height) {
      setMeasuredDimension(height, height);
    } else {
      setMeasuredDimension(width, width);
    }

  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float center = getWidth() / 2f;
    if (!isLongTouch) {
      //不是长按 尺寸小
      canvas.scale(scale, scale, center, center);
      //按钮
      innerPaint.setColor(outerColor);
      //外环
      canvas.drawCircle(center, center, center, outerPaint);
      //绘制内圆背景，为了制作镂空效果
      canvas.drawCircle(center, center, center - progressWidth - innerRadio, backgroundPaint);
    } else {
      //外环
      innerPaint.setColor(outerColor);
      canvas.drawCircle(center, center, center, outerPaint);
      //绘制内圆背景，为了制作镂空效果
      canvas.drawCircle(center, center, progressWidth + innerRadio, backgroundPaint);
    }
    //绘制背景圆环
    progressPaint.setColor(outerColor);
    // The rectangle is inset by half the stroke width so the stroked ring stays inside the view.
    float offset = progressWidth / 2f;
    RectF rectF = new RectF(offset, offset, getWidth() - offset, getWidth() - offset);//大矩形
    // The full grey track starts at the top (-90°). The coloured arc drawn next starts at the same
    // point and spans sweepAngle clockwise.
    canvas.drawArc(rectF, -90, 360, false, progressPaint);
    //绘制前景圆环
    progressPaint.setColor(progressColor);
    canvas.drawArc(rectF, -90, sweepAngle, false, progressPaint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        isLongTouch = false;
        // Schedules the long-press runnable. If ACTION_UP cancels it first, the press counts as a
        // click.
        postDelayed(longRun, longTime);
        postInvalidate();
        break;
      case MotionEvent.ACTION_UP:
        removeCallbacks(longRun);
        if (isLongTouch) {
          if (listener != null) {
            listener.onLongClickUp(this);
          }
        } else if (listener != null) {
          listener.onClick(this);
        }
        isLongTouch = false;
        postInvalidate();
        break;
    }
    // Every event is consumed, so this view keeps receiving the gesture through ACTION_UP.
    return true;
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    Bundle bundle = new Bundle();
    bundle.putParcelable("superData", super.onSaveInstanceState());
    bundle.putInt("progress", progress);
    bundle.putInt("maxProgress", maxProgress);
    return bundle;
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    Bundle bundle = (Bundle) state;
    Parcelable superState = bundle.getParcelable("superData");
    progress = bundle.getInt("progress");
    maxProgress = bundle.getInt("maxProgress");
    // Derived from the restored values rather than saved, so it always matches progress and
    // maxProgress.
    sweepAngle = (float) progress / (float) maxProgress * 360;
    super.onRestoreInstanceState(superState);
  }

  public void setProgress(int p) {
    // The value is clamped to 0..maxProgress; for example, 150 with max 100 becomes 100. An
    // unchanged value returns without a redraw.
    if (p <= 0) p = 0;
    if (p >= maxProgress) p = maxProgress;
    if (p == progress) return;
    progress = p;
    sweepAngle = (float) progress / (float) maxProgress * 360;
    postInvalidate();
  }

  public void reset() {
    progress = 0;
    sweepAngle = 0;
    postInvalidate();
  }

  public int getProgress() {
    return progress;
  }


  public void setLongScale(boolean longScale) {
    isLongScale = longScale;
  }

  public void setMaxProgress(int maxProgress) {

    // sweepAngle is only recomputed by the next setProgress or a state restore.
    this.maxProgress = maxProgress;
  }

  public void setOnProgressTouchListener(OnProgressTouchListener listener) {
    this.listener = listener;
  }

  /**
   * onLongClick fires once the hold reaches longTime. onLongClickUp fires on release after that,
   * and onClick fires on a release before it.
   */
  public interface OnProgressTouchListener {
    void onLongClick(CameraProgressBar proButton);

    void onLongClickUp(CameraProgressBar proButton);

    void onClick(CameraProgressBar proButton);
  }
}
