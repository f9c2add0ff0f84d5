/*
 * Draws a filled circle in a chosen colour, sized from the view's measured width, and gives the
 * view a matching oval outline. onMeasure records the diameter and installs the outline provider,
 * setColor builds the paint and requests a redraw, and dispatchDraw paints the circle over any
 * children inside a saved layer.
 */
package com.welvelia.msb.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

public class CircleColorView extends View {


    Paint paint;
    int diameter;

    public CircleColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        final int count = canvas.saveLayer(0, 0, getWidth(), getHeight(),
                null,
                Canvas.ALL_SAVE_FLAG);
        super.dispatchDraw(canvas);
        // With a measured width of 100 the radius is 50, so the circle is centred at (50, 50) and
        // touches the left and top edges; it fits only when the height is at least the width.
        int radius = diameter / 2;
        canvas.drawCircle(radius, radius, radius, paint);
        canvas.restoreToCount(count);
    }

    @Override
    @TargetApi(21)
    public ViewOutlineProvider getOutlineProvider() {
        return new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The oval uses the same diameter as the drawn circle, so shadows and clipping
                // follow the painted shape.
                int size = diameter;
                outline.setOval(0, 0, size, size);
            }
        };
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        diameter = getMeasuredWidth();
        // getOutlineProvider is marked for API 21, and any exception from installing it is dropped
        // so measuring still completes.
        try {
            setOutlineProvider(getOutlineProvider());
        } catch (Exception ignored) {
        }
    }

    public void setColor(int color) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        invalidate();
    }
}
