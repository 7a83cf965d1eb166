/*
 * Draws a bottom-up stack of volumeNum bars, lighting the lowest volume bars white and the rest
 * dark gray, each bar wider than the one below.
 */
package com.dortalin.android_web.controllers.customs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 录音音量条：volumeNum格，亮起volume格
 */
public class RecordVolume extends View {

    /**
     * 总格数
     */
    public int volumeNum = 10;
    private int volume;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RecordVolume(Context context) {
        super(context);
    }

    public RecordVolume(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置亮起的格数，可在录音线程调用
     */
    public void setVolume(int bars) {
        // Clamps to 0..volumeNum, so 15 of 10 becomes 10; postInvalidate lets a non-UI thread
        // request the redraw.
        volume = Math.max(0, Math.min(bars, volumeNum));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0 || volumeNum <= 0) {
            return;
        }
        //从下往上画，每格上方留三分之一作间隔
        float cell = height / (float) volumeNum;
        float gap = cell / 3f;
        for (int i = 0; i < volumeNum; i++) {
            paint.setColor(i < volume ? Color.WHITE : Color.DKGRAY);
            //越往上越宽
            float barWidth = width * (i + 1) / (float) volumeNum;
            float left = getPaddingLeft() + (width - barWidth) / 2f;
            float bottom = getPaddingTop() + height - i * cell;
            canvas.drawRect(left, bottom - cell + gap, left + barWidth, bottom, paint);
        }
    }
}
