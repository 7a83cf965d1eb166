/*
 * A two-thumb slider over a long range that maps values linearly onto the track between equal side
 * margins. A touch down picks the thumb nearer the finger, and each move turns x back into a
 * value, clamped so the thumbs stay at least min_cut_time apart. The listener hears every move,
 * then the final release or cancel, with that action code. The setters clamp given values to the
 * range and the other thumb and redraw.
 */
package com.dortalin.android_web.controllers.customs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.dortalin.android_web.tools.UITool;

/**
 * 双滑块选择条，值为long
 * 值域映射在左右各留35dp之间（与视频截取的缩略图条对齐）
 */
public class RangeSeekBar extends View {

    public enum Thumb {MIN, MAX}

    /**
     * Called on every ACTION_MOVE of a drag and once more with ACTION_UP or ACTION_CANCEL; isMin
     * is true exactly when pressedThumb is MIN.
     */
    public interface OnRangeSeekBarChangeListener {
        /**
         * @param action MotionEvent的action：拖动中为ACTION_MOVE，松手为ACTION_UP
         */
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, long minValue, long maxValue, int action, boolean isMin, Thumb pressedThumb);
    }

    /**
     * absoluteMin sits at the left margin and absoluteMax at the right one.
     */
    private long absoluteMin, absoluteMax;
    private long selectedMin, selectedMax;
    /**
     * Minimum gap between the thumbs, kept only while dragging; it starts at 0 and the setters
     * ignore it.
     */
    private long min_cut_time;
    /**
     * Null outside a gesture, so moves and releases without a preceding down do nothing.
     */
    private Thumb pressedThumb;
    private OnRangeSeekBarChangeListener listener;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rect = new RectF();
    private int padding, thumbWidth, barHeight, viewHeight;

    public RangeSeekBar(Context context, long absoluteMin, long absoluteMax) {
        super(context);
        this.absoluteMin = absoluteMin;
        this.absoluteMax = absoluteMax;
        this.selectedMin = absoluteMin;
        this.selectedMax = absoluteMax;
        padding = UITool.dp2px(context, 35);
        thumbWidth = UITool.dp2px(context, 10);
        barHeight = UITool.dp2px(context, 4);
        viewHeight = UITool.dp2px(context, 55);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setMin_cut_time(long min_cut_time) {
        this.min_cut_time = min_cut_time;
    }

    public long getSelectedMinValue() {
        return selectedMin;
    }

    public long getSelectedMaxValue() {
        return selectedMax;
    }

    /**
     * Clamps into [absoluteMin, selectedMax]: with range 0..10000 and selectedMax 5000, 7000
     * becomes 5000 and -10 becomes 0.
     */
    public void setSelectedMinValue(long value) {
        selectedMin = Math.max(absoluteMin, Math.min(value, selectedMax));
        invalidate();
    }

    public void setSelectedMaxValue(long value) {
        selectedMax = Math.min(absoluteMax, Math.max(value, selectedMin));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unspecified width falls back to the screen width, and AT_MOST takes the given size;
        // the height is the 55 dp default unless set exactly.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? getResources().getDisplayMetrics().widthPixels : MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : viewHeight;
        setMeasuredDimension(width, height);
    }

    /**
     * Worked case: width 1000 px, padding 100 px, range 0..10000; value 2500 gives 100 + 800 *
     * 0.25 = 300.
     */
    private float valueToX(long value) {
        float span = getWidth() - 2 * padding;
        return padding + span * (value - absoluteMin) / (float) (absoluteMax - absoluteMin);
    }

    private long xToValue(float x) {
        float span = getWidth() - 2 * padding;
        // Before layout, or when the view is narrower than both margins, there is no track and
        // every touch maps to absoluteMin.
        if (span <= 0) {
            return absoluteMin;
        }
        // Touches inside a margin clamp to the ends: with the numbers above, x = 300 gives 2500
        // and x = 50 gives absoluteMin; the long cast drops the fraction.
        float ratio = Math.max(0f, Math.min(1f, (x - padding) / span));
        return absoluteMin + (long) (ratio * (absoluteMax - absoluteMin));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() / 2f;
        float minX = valueToX(selectedMin);
        float maxX = valueToX(selectedMax);
        //底条
        paint.setColor(Color.GRAY);
        // Track, then selection, then thumbs: later draws cover earlier ones, so the thumbs sit on
        // top of the bar ends.
        rect.set(padding, cy - barHeight / 2f, getWidth() - padding, cy + barHeight / 2f);
        canvas.drawRect(rect, paint);
        //选中范围
        paint.setColor(Color.parseColor("#0ebffa"));
        rect.set(minX, cy - barHeight / 2f, maxX, cy + barHeight / 2f);
        canvas.drawRect(rect, paint);
        //两个滑块
        paint.setColor(Color.WHITE);
        // Each thumb spans the full view height, centred on its value's x, with corner radius half
        // its width.
        rect.set(minX - thumbWidth / 2f, 0, minX + thumbWidth / 2f, getHeight());
        canvas.drawRoundRect(rect, thumbWidth / 2f, thumbWidth / 2f, paint);
        rect.set(maxX - thumbWidth / 2f, 0, maxX + thumbWidth / 2f, getHeight());
        canvas.drawRoundRect(rect, thumbWidth / 2f, thumbWidth / 2f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            // The nearer thumb wins; ties, including both thumbs at the same x, go to MIN.
            case MotionEvent.ACTION_DOWN:
                //选离手指近的滑块
                pressedThumb = Math.abs(x - valueToX(selectedMin)) <= Math.abs(x - valueToX(selectedMax)) ? Thumb.MIN : Thumb.MAX;
                if (getParent() != null) {
                    // Keeps scrolling parents from taking the gesture while a thumb is dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    moveThumb(x);
                    notifyListener(MotionEvent.ACTION_MOVE);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != null) {
                    moveThumb(x);
                    // Reports UP or CANCEL as given, before clearing pressedThumb, so the listener
                    // still learns which thumb moved.
                    notifyListener(event.getActionMasked());
                    pressedThumb = null;
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 移动按下的滑块，两滑块之间至少保留min_cut_time
     */
    private void moveThumb(float x) {
        // With min_cut_time 3000, dragging MIN to 6000 while selectedMax is 8000 leaves it at
        // 5000; dragging MAX to 4000 while selectedMin is 2000 leaves it at 5000.
        long value = xToValue(x);
        if (pressedThumb == Thumb.MIN) {
            selectedMin = Math.max(absoluteMin, Math.min(value, selectedMax - min_cut_time));
        } else {
            selectedMax = Math.min(absoluteMax, Math.max(value, selectedMin + min_cut_time));
        }
        invalidate();
    }

    private void notifyListener(int action) {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, selectedMin, selectedMax, action, pressedThumb == Thumb.MIN, pressedThumb);
        }
    }
}
