/*
 * Classifies where a display cutout sits across the top of the screen. The width is split into
 * three equal parts, and on Android P and later the first cutout bounding rect is tested against
 * each part's top strip in the order left, center, right. The first part it overlaps decides the
 * returned constant, with margins taken from the rect's edges. Without a cutout the result is
 * UNKNOWN, and a view not attached to a window throws.
 */
package app.ui;

import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import java.util.List;

public class NotchDetector {
    public static NotchPosition getNotchPosition(View view) throws IllegalStateException {
        if (view.isAttachedToWindow()) {
            DisplayMetrics metrics = view.getResources().getDisplayMetrics();
            // The width is truncated to whole pixels, so 1080 gives 360; the right part runs to
            // the full width and takes any pixels lost to truncation.
            int partSize = (int) (((float) metrics.widthPixels) / 3.0f);
            Rect notchRect = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowInsets insets = view.getRootWindowInsets();
                DisplayCutout displayCutout = null;
                if (insets != null) {
                    displayCutout = insets.getDisplayCutout();
                }
                if (displayCutout != null) {
                    List<Rect> boundingRects = displayCutout.getBoundingRects();
                    if (boundingRects.size() > 0) {
                        notchRect = boundingRects.get(0);
                    }
                }
            }
            NotchPosition position = NotchPosition.UNKNOWN;
            if (notchRect != null) {
                // Rect.intersect clips notchRect in place, so the margins come from the clipped
                // rect: with parts of 360, a cutout spanning 300 to 500 yields LEFT with
                // marginLeft 360. A cutout whose top is at 100 or lower overlaps no strip and
                // gives UNKNOWN.
                if (notchRect.intersect(0, 0, partSize, 100)) {
                    return NotchPosition.LEFT.setMarginLeft(notchRect.right);
                }
                if (notchRect.intersect(partSize, 0, partSize * 2, 100)) {
                    return NotchPosition.CENTER.setMarginRight(notchRect.right).setMarginLeft(notchRect.left);
                }
                if (notchRect.intersect(partSize * 2, 0, metrics.widthPixels, 100)) {
                    return NotchPosition.RIGHT.setMarginRight(notchRect.left);
                }
            }
            return position;
        }
        throw new IllegalStateException("View should be attached to window to determine notch");
    }

    public enum NotchPosition {
        LEFT,
        CENTER,
        RIGHT,
        UNKNOWN;

        /**
         * Margins live on the shared enum constants, so each call overwrites them, and a margin
         * not set in a call keeps whatever an earlier call stored.
         */
        private int marginLeft;
        private int marginRight;

        public int getMarginLeft() {
            return this.marginLeft;
        }

        public int getMarginRight() {
            return this.marginRight;
        }

        public NotchPosition setMarginLeft(int marginLeft) {
            this.marginLeft = marginLeft;
            return this;
        }

        public NotchPosition setMarginRight(int marginRight) {
            this.marginRight = marginRight;
            return this;
        }
    }
}
