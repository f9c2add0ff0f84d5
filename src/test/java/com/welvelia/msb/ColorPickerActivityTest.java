package com.welvelia.msb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorPickerActivityTest {

    private ColorPickerActivity activity;
    private ImageView image;
    private Button button;
    private Toolbar toolbar;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(ColorPickerActivity.class).setup().get();
        image = activity.findViewById(R.id.color_picker_imageView);
        button = activity.findViewById(R.id.color_picker_button);
        toolbar = activity.findViewById(R.id.toolbar_color_picker);
    }

    private void press(float x, float y) {
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void pickedColourIsShownAndCopied() {
        assertEquals(activity.getString(R.string.select_image), button.getText().toString());
        button.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        Uri uri = Uri.parse("content://media/external/images/media/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
        // The host decodes a blank image: paint it, left half teal, right half orange
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        shown.eraseColor(0xFF00897B);
        for (int x = shown.getWidth() / 2; x < shown.getWidth(); x++) {
            for (int y = 0; y < shown.getHeight(); y++) {
                shown.setPixel(x, y, 0xFFFB8C00);
            }
        }

        // A press far right of the image is clamped to its right edge
        press(image.getWidth() - 1, image.getHeight() / 2f);
        assertEquals("#FB8C00", toolbar.getTitle().toString());
        assertEquals(activity.getString(R.string.copy_color), button.getText().toString());

        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("FB8C00", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void pressOnThePlaceholderChangesNothing() {
        CharSequence title = toolbar.getTitle();
        press(10, 10);
        assertEquals(title, toolbar.getTitle());
        assertEquals(activity.getString(R.string.select_image), button.getText().toString());
        button.performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
