// Stand-in for the AnimatedCircleLoadingView library, which no registry here serves: a small working
// replacement that shows the percent as a circle's arc and as a number.
package com.github.jlmd.animatedcircleloadingview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws nothing until startDeterminate(), then an arc clockwise from the top, 3.6 degrees per
 * percent (50 gives a half circle), with the number centred.
 */
public class AnimatedCircleLoadingView extends View {

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean determinate;
    private int percent;

    public AnimatedCircleLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(12);
        arcPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(48);
    }

    public void startDeterminate() {
        determinate = true;
        percent = 0;
        invalidate();
    }

    public void setPercent(int percent) {
        this.percent = percent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!determinate) {
            return;
        }
        float radius = Math.min(getWidth(), getHeight()) / 2f - 12;
        float x = getWidth() / 2f, y = getHeight() / 2f;
        canvas.drawArc(new RectF(x - radius, y - radius, x + radius, y + radius), -90, 3.6f * percent, false, arcPaint);
        canvas.drawText(percent + "%", x, y + 16, textPaint);
    }
}
