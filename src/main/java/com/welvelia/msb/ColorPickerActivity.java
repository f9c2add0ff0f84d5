/*
 * Lets the user choose an image through a system chooser, shows it, and reads the color of the
 * touched pixel. A button click starts the chooser, and onActivityResult loads the returned bitmap
 * into the image view. A touch maps view coordinates back to bitmap pixels, writes the pixel's hex
 * value into the toolbar title and paints the toolbar with that color. Once a color has been
 * picked, the button copies the title's hex digits to the clipboard, so the toolbar title is the
 * state that the touch and click handlers share.
 */
package com.welvelia.msb;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

public class ColorPickerActivity extends AppCompatActivity {

    Toolbar toolbar;
    ImageView pickerImage;
    Button pickerButton;
    /**
     * Set by the touch handler. It switches the button from opening the chooser to copying the
     * color.
     */
    boolean colorPicked = false;
    /**
     * Tag passed to startActivityForResult and matched in onActivityResult, so only this
     * activity's chooser result is handled.
     */
    private int requestCode = 1;

    @Override
    protected void onActivityResult(int request_code, int result_code, Intent return_intent) {
        super.onActivityResult(request_code, result_code, return_intent);
        if (request_code == requestCode && result_code == RESULT_OK) {
            if (return_intent != null && return_intent.getData() != null) {
              
                    Uri selectedImage = return_intent.getData();
                    try {
                        // If decoding fails, the snackbar is shown and the previously displayed
                        // image stays.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
                        pickerImage.setImageBitmap(bitmap);
                    } catch (Exception e) {
                        Snackbar.make(pickerImage, R.string.image_not_loaded, Snackbar.LENGTH_SHORT).show();
                    } 
                

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_picker);

        toolbar = findViewById(R.id.toolbar_color_picker);
        
        setSupportActionBar(toolbar);
        pickerImage = findViewById(R.id.color_picker_imageView);
        pickerButton = findViewById(R.id.color_picker_button);
        pickerButton.setText(R.string.select_image);

        pickerImage.setImageResource(android.R.drawable.screen_background_light_transparent);
        pickerImage.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the initial press samples a color. Returning true for every action keeps
                // this view receiving the rest of the gesture.
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return true;
                }
                try {
                    float eventX = event.getX();
                    float eventY = event.getY();
                    float[] eventXY = new float[]{eventX, eventY};

                    Matrix invertMatrix = new Matrix();
                    // The inverted image matrix undoes the scaleType scaling and offset. With the
                    // image drawn at 2x, a touch at view point (100, 50) maps to bitmap pixel (50,
                    // 25).
                    pickerImage.getImageMatrix().invert(invertMatrix);

                    invertMatrix.mapPoints(eventXY);
                    int x = (int) eventXY[0];
                    int y = (int) eventXY[1];

                    // If the drawable is not a BitmapDrawable, this cast throws and the catch
                    // below drops the touch.
                    Bitmap bitmap = ((BitmapDrawable) pickerImage.getDrawable()).getBitmap();

                    // Limit x, y to range of bounds
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();

                    // Clamping keeps getPixel in range. With w = 200, x = -3 becomes 0 and x = 250
                    // becomes 199.
                    x = x < 0 ? 0 : x > w - 1 ? w - 1 : x;
                    y = y < 0 ? 0 : y > h - 1 ? h - 1 : y;

                    int pixel = bitmap.getPixel(x, y);
                    // Eight digits with leading zeros, so opaque red 0xFFFF0000 gives "ffff0000" and
                    // becomes "#FF0000" once "#ff" is stripped; translucent colors keep their alpha
                    // digits.
                    String hex_color = String.format("#%08x", pixel).replace("#ff", "#");
                    // The title holds the displayed hex text, which the copy branch reads back.
                    toolbar.setTitle(hex_color.toUpperCase());
                    toolbar.setBackgroundColor(pixel);
                    pickerButton.setText(R.string.copy_color);
                    colorPicked = true;
                } catch (Exception ignored) {
                    
                }

                return true;
            }
        });

        pickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!colorPicked) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // The chooser's result arrives in onActivityResult under requestCode.
                    startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_image)), requestCode);
                } else {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    
                    // Strips the '#', so the title "#FF0000" is copied as "FF0000".
                    String color = toolbar.getTitle().toString().replace("#", "");
                    ClipData clip = ClipData.newPlainText("Color", color);
                    clipboard.setPrimaryClip(clip);
                    Snackbar.make(v, getString(R.string.color_copied) + color, Snackbar.LENGTH_SHORT).show();
                }
            }
        });


    }
}
