package app.ui;

import android.graphics.Color;

public class ColorUtils {

    public static int lightenColor(int color, float amount) {
        // Blends each channel toward white: an amount of zero keeps the color, one gives white.
        // Red 100 with amount 0.5 gives 177.5, truncated to 177.
        float red = (amount + (((1.0f - amount) * Color.red(color)) / 255.0f)) * 255.0f;
        float green = (amount + (((1.0f - amount) * Color.green(color)) / 255.0f)) * 255.0f;
        float blue = ((((Color.blue(color) * (1.0f - amount)) / 255.0f) + amount) * 255.0f);
        return Color.rgb((int) red, (int) green, (int) blue);

    }


    /**
     * @return true if given color is dark
     */
    public static boolean isDark(int color) {
        // Uses weighted luminance; a color counts as dark when luminance is at most 80 percent of
        // full, so mid greys count as dark.
        return 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) /
                255 >= 0.2;

    }

}
