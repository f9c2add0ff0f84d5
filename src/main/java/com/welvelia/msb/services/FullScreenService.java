/*
 * Puts a zero-width, full-height, non-focusable overlay view at the top of the screen and hooks a
 * FullScreenLayoutListener to its global layout passes. The listener receives this service and a
 * shared DisplayMetrics instance. onDestroy takes the overlay off the window manager again.
 */
package com.welvelia.msb.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

public class FullScreenService extends Service{

    Intent materialIntent;
    WindowManager windowManager;
    View overlayView;

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public void onCreate() {
        super.onCreate();
        materialIntent = new Intent(this, MaterialService.class);
        windowManager = ((WindowManager) getSystemService(WINDOW_SERVICE));
        overlayView = new View(this);
        final DisplayMetrics dm = new DisplayMetrics();
        overlayView.getViewTreeObserver().addOnGlobalLayoutListener(new FullScreenLayoutListener(this,dm));
        LayoutParams overlayParams = new LayoutParams(
                LayoutParams.TYPE_PHONE, LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        overlayParams.gravity = Gravity.TOP;
        // Zero width keeps the overlay from covering any screen content, while MATCH_PARENT height
        // lets its layout follow the height the window manager gives it.
        overlayParams.width = 0;
        overlayParams.height = LayoutParams.MATCH_PARENT;
        windowManager.addView(overlayView,overlayParams);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that arrives before onCreate has assigned the overlay.
        if(overlayView != null) windowManager.removeView(overlayView);
    }
}
