package com.welvelia.msb.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circle filled up to its water level, whose surface is a wave; the level and the wave's
 * shift are animated through waterLevelRatio and waveShiftRatio.
 */
public class WaveView extends View {

    public enum ShapeType {
        CIRCLE
    }

    private final Paint behindWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint frontWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private final Path wave = new Path();
    private ShapeType shapeType = ShapeType.CIRCLE;
    private float waterLevelRatio = 0.5f;
    private float waveShiftRatio;
    private boolean showWave;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setShapeType(ShapeType shapeType) {
        this.shapeType = shapeType;
        invalidate();
    }

    public void setWaveColor(int behindWaveColor, int frontWaveColor) {
        behindWavePaint.setColor(behindWaveColor);
        frontWavePaint.setColor(frontWaveColor);
        invalidate();
    }

    public void setBorder(int width, int color) {
        borderPaint.setStrokeWidth(width);
        borderPaint.setColor(color);
        invalidate();
    }

    public void setShowWave(boolean showWave) {
        this.showWave = showWave;
        invalidate();
    }

    public void setWaterLevelRatio(float waterLevelRatio) {
        this.waterLevelRatio = waterLevelRatio;
        invalidate();
    }

    public void setWaveShiftRatio(float waveShiftRatio) {
        this.waveShiftRatio = waveShiftRatio;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float border = borderPaint.getStrokeWidth();
        float radius = Math.min(getWidth(), getHeight()) / 2f - border / 2f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        if (showWave && radius > 0) {
            canvas.save();
            clip.reset();
            clip.addCircle(cx, cy, radius, Path.Direction.CW);
            canvas.clipPath(clip);
            // The behind wave runs half a length ahead of the front one
            drawWave(canvas, behindWavePaint, waveShiftRatio + 0.5f);
            drawWave(canvas, frontWavePaint, waveShiftRatio);
            canvas.restore();
        }
        if (border > 0) {
            canvas.drawCircle(cx, cy, radius, borderPaint);
        }
    }

    private void drawWave(Canvas canvas, Paint paint, float shift) {
        int width = getWidth(), height = getHeight();
        float level = height * (1f - waterLevelRatio);
        float amplitude = height * 0.05f;
        wave.reset();
        wave.moveTo(0, height);
        for (int x = 0; x <= width; x += 4) {
            double angle = 2 * Math.PI * ((double) x / width + shift);
            wave.lineTo(x, (float) (level + amplitude * Math.sin(angle)));
        }
        wave.lineTo(width, height);
        wave.close();
        canvas.drawPath(wave, paint);
    }
}
