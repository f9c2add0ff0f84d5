/*
 * Dialog for choosing an RGB colour where three seek bars, a hex field and a preview all mirror
 * the red, green and blue fields. Moving a bar sets its channel and refreshes preview and hex;
 * typing hex parses it into the channels, preview and bars, or marks the field with an error. The
 * views exist only after onCreate, which the listeners and setColorFromHex rely on.
 */
package app.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import com.welvelia.msb.R;

public class ColorPickerDialog extends Dialog
	implements SeekBar.OnSeekBarChangeListener
{
	private final Activity activity;
	private int red, green, blue;
	private EditText hexEdit;
	private View preview;
	private SeekBar redSeekBar, greenSeekBar, blueSeekBar;
	
	public ColorPickerDialog(Activity activity)
	{
		super(activity);
		this.activity = activity;
		red = 0;
		green = 0;
		blue = 0;
	}
	
	private int clampChannel(int value)
	{
		// Any value outside 0 to 255 becomes 0 rather than the nearest bound, so 300 prints as 00.
		return value < 0 || value > 255 ? 0 : value;
	}
	
	private String toHex(int red, int green, int blue)
	{
		// Two uppercase hex digits per channel, e.g. 255, 128, 0 gives FF8000.
		return String.format("%02X%02X%02X",
			clampChannel(red),
			clampChannel(green),
			clampChannel(blue)
		);
	}
	private void setColorFromHex(String hex)
	{
		try
		{
			// The # is added here because the field holds only digits; fewer than six digits or
			// non-hex text throw an IllegalArgumentException.
			int color = Color.parseColor("#" + hex);
			red = Color.red(color);
			green = Color.green(color);
			blue = Color.blue(color);
			preview.setBackgroundColor(getColor());
			// All three channels are set before any bar moves, so each onProgressChanged this
			// triggers computes the typed hex again, even if typed in lower case, and leaves the
			// text untouched.
			redSeekBar.setProgress(red);
			greenSeekBar.setProgress(green);
			blueSeekBar.setProgress(blue);
		}
		catch (IllegalArgumentException e)
		{
			// The channels keep their last valid values while the text is wrong.
			hexEdit.setError(getContext().getString(R.string.wrong_format));
		}
	}
	
	public int getColor()
	{
		return Color.rgb(red, green, blue);
	}
	
	static void applyHex(ColorPickerDialog dialog, String text)
	{
		dialog.setColorFromHex(text);
	}
	
	@Override protected void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		setContentView(R.layout.colorpicker);
		preview = findViewById(R.id.preview);
		preview.setBackgroundColor(getColor());
		hexEdit = findViewById(R.id.hex_edit);
		redSeekBar = findViewById(R.id.red_bar);
		greenSeekBar = findViewById(R.id.green_bar);
		blueSeekBar = findViewById(R.id.blue_bar);
		redSeekBar.setOnSeekBarChangeListener(this);
		greenSeekBar.setOnSeekBarChangeListener(this);
		blueSeekBar.setOnSeekBarChangeListener(this);
		redSeekBar.setProgress(red);
		greenSeekBar.setProgress(green);
		blueSeekBar.setProgress(blue);
		hexEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
		// Set before the watcher is attached, so this first text is not parsed back.
		hexEdit.setText(toHex(red, green, blue));
		hexEdit.addTextChangedListener(new TextWatcher()
		{
			@Override public void afterTextChanged(Editable s)
			{
				applyHex(ColorPickerDialog.this, s.toString());
			}
			
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}
			
			@Override public void onTextChanged(CharSequence s, int start, int before, int count)
			{}
		});
		Button cancelButton = findViewById(R.id.no);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				dismiss();
			}
		});
	}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		if (seekBar.getId() == R.id.red_bar)
		{
			this.red = progress;
		}
		else if (seekBar.getId() == R.id.green_bar)
		{
			this.green = progress;
		}
		else if (seekBar.getId() == R.id.blue_bar)
		{
			this.blue = progress;
		}
		preview.setBackgroundColor(getColor());
		// Writing the text fires the hex watcher, which parses it back; text that already names
		// this colour, such as the hex being typed, is left as it is with its cursor.
		String hex = toHex(this.red, this.green, this.blue);
		if (!hex.equalsIgnoreCase(hexEdit.getText().toString()))
		{
			hexEdit.setText(hex);
		}
	}
	
	@Override public void onStartTrackingTouch(SeekBar seekBar)
	{}
	
	@Override public void onStopTrackingTouch(SeekBar seekBar)
	{}
}
