package com.altetor.gglibrary.toast;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The body of ProgressToast: a rounded box with a border, a round indicator and a line of text.
 * The indicator spins while in progress and turns into a tick on success.
 */
public class ProgressView extends View {
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final int padding;
    private final int indicatorSize;
    private String text = "";
    private boolean success = false;
    private float sweepStart = 0;
    private ValueAnimator spinner;

    public ProgressView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        padding = (int) (12 * density);
        indicatorSize = (int) (20 * density);
        boxPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        borderPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(3 * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.DKGRAY);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(15 * density);
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        requestLayout();
        invalidate();
    }

    /**
     * Spins the indicator until showSuccess, reset or release.
     */
    public void startProgress() {
        success = false;
        stopSpinner();
        spinner = ValueAnimator.ofFloat(0, 360);
        spinner.setDuration(1000);
        spinner.setRepeatCount(ValueAnimator.INFINITE);
        spinner.setInterpolator(new LinearInterpolator());
        spinner.addUpdateListener(animation -> {
            sweepStart = (float) animation.getAnimatedValue();
            invalidate();
        });
        spinner.start();
    }

    public void showSuccess() {
        stopSpinner();
        success = true;
        invalidate();
    }

    /**
     * Back to the still indicator without a tick.
     */
    public void reset() {
        stopSpinner();
        success = false;
        sweepStart = 0;
        invalidate();
    }

    public void release() {
        stopSpinner();
    }

    private void stopSpinner() {
        if (spinner != null) {
            spinner.cancel();
            spinner = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        int textHeight = (int) Math.ceil(fm.descent - fm.ascent);
        int width = padding * 3 + indicatorSize + (int) Math.ceil(textPaint.measureText(text));
        int height = padding * 2 + Math.max(indicatorSize, textHeight);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = borderPaint.getStrokeWidth() / 2;
        rect.set(half, half, getWidth() - half, getHeight() - half);
        float corner = getHeight() / 2f;
        canvas.drawRoundRect(rect, corner, corner, boxPaint);
        canvas.drawRoundRect(rect, corner, corner, borderPaint);

        float cy = getHeight() / 2f;
        float left = padding;
        rect.set(left, cy - indicatorSize / 2f, left + indicatorSize, cy + indicatorSize / 2f);
        if (success) {
            canvas.drawArc(rect, 0, 360, false, progressPaint);
            Path tick = new Path();
            tick.moveTo(rect.left + indicatorSize * 0.25f, cy);
            tick.lineTo(rect.left + indicatorSize * 0.45f, cy + indicatorSize * 0.2f);
            tick.lineTo(rect.left + indicatorSize * 0.75f, cy - indicatorSize * 0.2f);
            canvas.drawPath(tick, progressPaint);
        } else {
            canvas.drawArc(rect, sweepStart, 270, false, progressPaint);
        }

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float baseline = cy - (fm.ascent + fm.descent) / 2;
        canvas.drawText(text, left + indicatorSize + padding, baseline, textPaint);
    }
}
