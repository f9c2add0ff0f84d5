/*
 * Invisible, fullscreen activity that applies a screen brightness from its launch intent to both
 * its own window and the system setting, then closes itself shortly after through a delayed
 * FinishRunnable.
 */
package com.welvelia.msb;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

public class Bright extends Activity {

    private void setBrightness(float brightness) {
        WindowManager.LayoutParams layoutpars = getWindow().getAttributes();
        // A negative value sets the window brightness to -1, which tells Android to follow the
        // user's preference instead of overriding it.
        if (brightness < 0) {
            layoutpars.screenBrightness = -1f;
        } else {
            layoutpars.screenBrightness = brightness;
        }
        getWindow().setAttributes(layoutpars);
        //Converting factor between Android's 0..1 value and 0..255
        float a = 0;
        float b = 1;
        float A = 0;
        float B = 255;
        // Maps 0..1 onto 0..255 linearly; for 0.5 this gives 0.5 * 255 = 127.5, which Math.round
        // makes 128.
        final int set = (int) Math.round((brightness - a) / (b - a) * (B - A) + A);
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, set);
    }

    int getBrightness() {
        int brightness = 0;
        try {
            brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255;
        } catch (Settings.SettingNotFoundException e) {
        }
        return brightness;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Handler handler = new Handler();
        // Without a brightness extra the value defaults to 30; only an explicit 0 falls through to
        // the auto or current-brightness cases.
        final float cBright = getIntent().getFloatExtra("brightness", 30);
        boolean auto = getIntent().getBooleanExtra("auto", false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (cBright != 0) {
            setBrightness(cBright);
        } else if (auto) {
            setBrightness(-1);
        } else setBrightness(getBrightness());
        // Closing is posted 10 ms later on the handler created in this method rather than done
        // inline.
        handler.postDelayed(new FinishRunnable(Bright.this), 10);
    }
}
