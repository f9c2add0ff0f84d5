/*
 * Status bar view that inflates its own layout and offers setters for battery, signal, wifi, data,
 * alarm and headset state, the clock and per-app notification icons. Spacing around a display
 * notch is fixed on the first attach by moving four ConstraintLayout guidelines. Clock format,
 * clock position and easy mode come from default SharedPreferences. Notification icons live in a
 * key-to-drawable cache; in easy mode the right icon row is rebuilt from it on attach and hidden
 * by resetIcons, and each added icon blinks the clock.
 */
package app.ui2;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.res.ResourcesCompat;

import com.welvelia.msb.R;
import app.ui.NotchDetector;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StatusBarView extends LinearLayout
{
	TextView batteryPercent, dataTypeText;
	private final TextView clockLeft, clockCenter, clockRight;
	TextView slotTopLeft, slotTopRight;
	ImageView batteryIcon, signalIcon, wifiIcon, dataIcon, alarmIcon, headsetIcon;
	LinearLayout leftIconRow;
	LinearLayout rightIconRow;
	LinearLayout backgroundRow;
	private SharedPreferences preferences;
	/**
	 * Notch position found on first attach; once non-null, applyGuidelines returns at once, so the
	 * guidelines are set only once per view.
	 */
	private NotchDetector.NotchPosition alignment = null;
	/**
	 * Notification icons keyed by the intent's key extra, filled by addIcon, emptied per key by
	 * removeIconByIntent and replayed into the right row on attach in easy mode.
	 */
	private final HashMap<String, Drawable> iconCache;
	private final Guideline guidelineLeft;
	private final Guideline guidelineLeftOuter;
	private final Guideline guidelineRight;
	private final Guideline guidelineRightOuter;
	/**
	 * Side length and right margin of each icon view that putIcon creates, both read from
	 * resources in the constructor.
	 */
	int iconSize;
	int iconMarginRightOffset;
	/**
	 * Finds a drawable for a notification: a positive iconId is loaded from the named package's
	 * resources; otherwise, or when that throws, the package's application icon is used, and null
	 * is returned if the package cannot be found.
	 */
	private Drawable loadAppIcon(int iconId, String packageName) {
        try {
            if (iconId > 0) {
                return getContext().getPackageManager().getResourcesForApplication(packageName).getDrawable(iconId);
            }
            try {
                return getContext().getPackageManager().getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        } catch (Exception e) {
            // Fall back to the application icon if the resource could not be loaded
            try {
                return getContext().getPackageManager().getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e2) {
                return null;
            }
        }
    }
	
	public StatusBarView(Context context)
	{
		this(context, null, 0);
	}
	public StatusBarView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		preferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
		alignment = null;
		iconCache = new HashMap<String, Drawable>();
		setGravity(Gravity.CENTER_VERTICAL);
		// Inflates into this view, so every findViewById below must come after it to find the
		// children.
		LayoutInflater.from(context).inflate(R.layout.statusbar, this);
		guidelineLeftOuter = findViewById(R.id.guideline_left_outer);
		guidelineLeft = findViewById(R.id.guideline_left);
        guidelineRight = findViewById(R.id.guideline_right);
        guidelineRightOuter = findViewById(R.id.guideline_right_outer);
        clockCenter = findViewById(R.id.clock_center);
        clockRight = findViewById(R.id.clock_right);
        clockLeft = findViewById(R.id.clock_left);
        slotTopLeft = findViewById(R.id.slot_top_left);
        slotTopRight = findViewById(R.id.slot_top_right);
        batteryIcon = findViewById(R.id.battery_icon);
        batteryPercent = findViewById(R.id.battery_percent);
        dataTypeText = findViewById(R.id.data_type_text);
        signalIcon = findViewById(R.id.signal_icon);
        wifiIcon = findViewById(R.id.wifi_icon);
        alarmIcon = findViewById(R.id.alarm_icon);
        dataIcon = findViewById(R.id.data_icon);
        headsetIcon = findViewById(R.id.headset_icon);
        leftIconRow = findViewById(R.id.icon_row_left);
        rightIconRow = findViewById(R.id.icon_row_right);
        backgroundRow = findViewById(R.id.background_bar);
        iconSize = getResources().getDimensionPixelSize(R.dimen.notification_icon_size);
        iconMarginRightOffset = getResources().getDimensionPixelOffset(R.dimen.notification_icon_size_offset);
        setFonts(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Medium.ttf"));
	}
	private void applyClockPosition()
	{
		updateClockText();
		updateClockPosition();
	}
	private void applyGuidelines()
	{
		if (alignment != null)
		{
			return;
		}
		alignment = NotchDetector.getNotchPosition(this);
		// Width is a float so each margin divided by it gives a fraction, not an integer division.
		float screenWidth = getResources().getDisplayMetrics().widthPixels;
		ConstraintLayout.LayoutParams leftOuterParams = (ConstraintLayout.LayoutParams) guidelineLeftOuter.getLayoutParams();
		ConstraintLayout.LayoutParams leftParams = (ConstraintLayout.LayoutParams) guidelineLeft.getLayoutParams();
		ConstraintLayout.LayoutParams rightParams = (ConstraintLayout.LayoutParams) guidelineRight.getLayoutParams();
		ConstraintLayout.LayoutParams rightOuterParams = (ConstraintLayout.LayoutParams) guidelineRightOuter.getLayoutParams();
		switch (alignment)
		{
			case RIGHT:
				// The notch's left edge is turned into a fraction of screen width rounded to two
				// places, e.g. 1026px on a 1080px screen gives 0.95 for the outer guideline.
				rightOuterParams.guidePercent = BigDecimal.valueOf(alignment.getMarginRight() / screenWidth).setScale(2, RoundingMode.HALF_UP).floatValue();
				// Both centre guidelines sit halfway to the outer one, e.g. 0.95 gives 0.475 for
				// left and right alike.
				rightParams.guidePercent = rightOuterParams.guidePercent / 2.0f;
				leftParams.guidePercent = rightParams.guidePercent;
				guidelineRightOuter.setLayoutParams(rightOuterParams);
				break;
			case LEFT:
				// The left outer guideline takes getMarginLeft as a fraction, e.g. 54px of 1080px
				// is 0.05, and both centre guidelines go midway across the rest, (1 - 0.05) / 2 +
				// 0.05 = 0.525.
				leftOuterParams.guidePercent = BigDecimal.valueOf(alignment.getMarginLeft() / screenWidth).setScale(2, RoundingMode.HALF_UP).floatValue();
				rightParams.guidePercent = ((1.0f - leftOuterParams.guidePercent) / 2.0f) + leftOuterParams.guidePercent;
				leftParams.guidePercent = rightParams.guidePercent;
				guidelineLeftOuter.setLayoutParams(leftOuterParams);
				break;
			case CENTER:
				// Each centre guideline takes its own margin as a fraction, e.g. 486 and 594 on a
				// 1080px screen give 0.45 and 0.55; the outer guidelines keep their layout values.
				leftParams.guidePercent = BigDecimal.valueOf(alignment.getMarginLeft() / screenWidth).setScale(2, RoundingMode.HALF_UP).floatValue();
				rightParams.guidePercent = BigDecimal.valueOf(alignment.getMarginRight() / screenWidth).setScale(2, RoundingMode.HALF_UP).floatValue();
				break;
			default:
				return;
		}
		guidelineLeft.setLayoutParams(leftParams);
		guidelineRight.setLayoutParams(rightParams);
	}
	private boolean isEasyMode()
	{
		return preferences.getBoolean("easyMode", false);
	}
	private void animateClock() {
        TextView textView;

        // Same setting as updateClockPosition: 1 is the left clock, 2 the centre one and any other
        // value the right one.
        String clockPosition = this.preferences.getString("clock_position", "1");
        if (clockPosition.equals("1")) {
            textView = this.clockLeft;
        } else {
            textView = clockPosition.equals("2") ? this.clockCenter : this.clockRight;
        }
        ObjectAnimator fade = ObjectAnimator.ofFloat(textView, View.ALPHA, 1.0f, 0.0f);
        fade.setInterpolator(new DecelerateInterpolator());
        // Reversing with 3 repeats, the clock fades out, in, out and back in, ending fully
        // visible.
        fade.setRepeatMode(ValueAnimator.REVERSE);
        // One 100 ms delay, then four 600 ms passes, about 2.5 s in all.
        fade.setDuration(600);
        fade.setStartDelay(100);
        fade.setRepeatCount(3);
        fade.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {}

            @Override
            public void onAnimationStart(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {}

            @Override
            public void onAnimationRepeat(Animator animator) {}
        });
        fade.start();
    }
	private void setFonts(Typeface typeface)
	{
		// Only the three clocks and the battery percent get the font; the data type text keeps its
		// own.
		clockCenter.setTypeface(typeface);
		clockLeft.setTypeface(typeface);
		clockRight.setTypeface(typeface);
		batteryPercent.setTypeface(typeface);
	}
	private void applyTint(boolean light)
	{
		int color;
		if (light)
		{
			// light=true gives opaque white; otherwise black at alpha 0xcd. tintLight passes true
			// and tintDark false.
			color = Color.argb(0xff, 0xff, 0xff, 0xff);
		}
		else
		{
			color = Color.argb(0xcd, 0x00, 0x00, 0x00);
		}
		// Left row children are tinted by type, image views by colour filter and text views by
		// text colour; other views are left alone.
		int childCount = leftIconRow.getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			View view = leftIconRow.getChildAt(i);
			if (view instanceof ImageView)
			{
				((ImageView) view).setColorFilter(color);
				continue;
			}
			if (view instanceof TextView)
			{
				((TextView) view).setTextColor(color);
			}
		}
		// Every right row child is cast to ImageView, as putIcon adds them; light mode clears the
		// filter so the icons keep their own colours instead of turning white.
		int childCount2 = rightIconRow.getChildCount();
		for (int i = 0; i < childCount2; i++)
		{
			ImageView view = (ImageView) rightIconRow.getChildAt(i);
			if (light)
			{
				view.clearColorFilter();
			}
			else
			{
				view.setColorFilter(color);
			}
		}
		clockLeft.setTextColor(color);
		clockRight.setTextColor(color);
		clockCenter.setTextColor(color);
	}
	
	/**
	 * Looks the key up by view tag: a found view only gets the new drawable, so a repeated key
	 * updates rather than adds; a new view is iconSize square with the right margin and goes at
	 * the end of the row.
	 */
	protected void putIcon(String key, Drawable icon)
	{
		ImageView view = (ImageView) rightIconRow.findViewWithTag(key);
		if (view == null)
		{
			view = new ImageView(getContext());
			view.setTag(key);
			if (icon != null)
			{
				view.setImageDrawable(icon);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this.iconSize, this.iconSize);
			params.rightMargin = this.iconMarginRightOffset;
			view.setLayoutParams(params);
			rightIconRow.addView(view);
		}
		else
		{
			view.setImageDrawable(icon);
		}
	}
	public void addIcon(Intent intent)
	{
		// Reads the key, iconId and packageName extras; a missing iconId falls to 0, which
		// loadAppIcon treats as using the application icon.
		String key = intent.getStringExtra("key");
		Drawable icon = loadAppIcon(intent.getIntExtra("iconId", 0), intent.getStringExtra("packageName"));
		// Cached only with a non-empty key and a drawable; a repeated key replaces the older
		// drawable, and nothing is added to the row here.
		if (!TextUtils.isEmpty(key) && icon != null)
		{
			iconCache.put(key, icon);
		}
		// In easy mode each added notification also blinks the clock.
		if (isEasyMode())
		{
			animateClock();
		}
	}
	public void resetIcons()
	{
		if (isEasyMode())
		{
			// INVISIBLE keeps the row's space in the layout, unlike GONE.
			rightIconRow.setVisibility(View.INVISIBLE);
		}
		else
		{
			rightIconRow.setVisibility(View.VISIBLE);
			clockCenter.setAlpha(1.0F);
			clockLeft.setAlpha(1.0F);
			clockRight.setAlpha(1.0F);
		}
	}
	public void setBackgroundActive(boolean active)
	{
		// A resource of 0 removes the background.
		backgroundRow.setBackgroundResource(active ? R.drawable.statusbar_background : 0);
	}
	public void hideAlarm()
	{
		alarmIcon.setVisibility(View.GONE);
	}
	protected void removeIcon(String key)
	{
		View view = rightIconRow.findViewWithTag(key);
		if (view != null)
		{
			rightIconRow.removeView(view);
		}
	}
	public void removeIconByIntent(Intent intent)
	{
		// The key is dropped from the cache as well as the row, so a later easy-mode attach does
		// not bring the icon back; an unknown key changes nothing.
		String key = intent.getStringExtra("key");
		iconCache.remove(key);
		removeIcon(key);
	}
	public void hideWifi()
	{
		wifiIcon.setVisibility(GONE);
	}
	public void setAirplaneIcon()
	{
		signalIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.airplane_mode_active, null));
	}
	public void showAlarm()
	{
		alarmIcon.setVisibility(View.VISIBLE);
		alarmIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_alarm_blue, null));
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Guidelines are set only on the first attach; the clock text and position are refreshed
		// on each attach.
		applyGuidelines();
		applyClockPosition();
		if (isEasyMode())
		{
			// Easy mode rebuilds the right row from iconCache, so it shows exactly the cached
			// icons, in HashMap iteration order, which is not fixed.
			rightIconRow.removeAllViews();
			for (Map.Entry<String, Drawable> icon : iconCache.entrySet())
			{
				putIcon(icon.getKey(), icon.getValue());
			}
			rightIconRow.postInvalidate();
		}
	}
	public void refreshState()
	{
		// Reloads clock text and position from the preferences, then the easy-mode row visibility
		// and clock alpha.
		applyClockPosition();
		resetIcons();
	}
	public void hideData()
	{
		dataTypeText.setVisibility(GONE);
	}
	public void hideDataIcon()
	{
		dataIcon.setVisibility(GONE);
	}
	public void showDataIcon()
	{
		dataIcon.setVisibility(View.VISIBLE);
		dataIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_4g_mobiledata, null));
	}
	public void showDataIconAlt()
	{
		dataIcon.setVisibility(View.VISIBLE);
		dataIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_4g_lte_mobiledata, null));
	}
	public void setBatteryIcon(int iconRes)
	{
		batteryIcon.setImageResource(iconRes);
	}
	public void setBatteryPercent(String batteryLevel)
	{
		batteryPercent.setText(batteryLevel);
	}
	public void setDataType(String dataType)
	{
		dataTypeText.setVisibility(VISIBLE);
		dataTypeText.setText(dataType);
	}
	public void setHeadset(boolean headsetConnected)
	{
		if (headsetConnected)
		{
			headsetIcon.setVisibility(View.VISIBLE);
			headsetIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_headset_mic, null));
		}
		else
		{
			headsetIcon.setVisibility(View.GONE);
		}
	}
	public void setSignalIcon(int iconRes)
	{
		signalIcon.setImageDrawable(getResources().getDrawable(iconRes));
	}
	public void setWifiIcon(int wifiIcon)
	{
		this.wifiIcon.setVisibility(VISIBLE);
		this.wifiIcon.setImageDrawable(getResources().getDrawable(wifiIcon));
	}
	public void reloadFonts()
	{
		setFonts(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Medium.ttf"));
	}
	public void setBatteryText(boolean batteryPercentEnabled, String battery)
	{
		// When disabled the text is hidden with GONE and the given value is not written.
		if (batteryPercentEnabled)
		{
			batteryPercent.setVisibility(VISIBLE);
			setBatteryPercent(battery);
		}
		else
		{
			batteryPercent.setVisibility(GONE);
		}
	}
	public void tintDark()
	{
		applyTint(false);
	}
	public void tintLight()
	{
		applyTint(true);
	}
	public void updateClockPosition()
	{
		String clockPosition = preferences.getString("clock_position", "1");
		// Each of 1, 2 and 3 shows one clock and hides the others; any other stored value hides
		// all three.
		clockLeft.setVisibility(clockPosition.equals("1") ? View.VISIBLE : View.GONE);
		clockCenter.setVisibility(clockPosition.equals("2") ? View.VISIBLE : View.GONE);
		clockRight.setVisibility(clockPosition.equals("3") ? View.VISIBLE : View.GONE);
	}
	
	public void updateClockText()
	{
		// clock_12_hour picks hh:mm a, e.g. 03:07 PM, over HH:mm, e.g. 15:07; the time is read
		// only when this is called, and all three clocks get the same text.
		String timeFormat = preferences.getBoolean("clock_12_hour", false) ? "hh:mm a" : "HH:mm";
		String currentTime = new SimpleDateFormat(timeFormat, Locale.getDefault()).format(new Date());
		clockCenter.setText(currentTime);
		clockRight.setText(currentTime);
		clockLeft.setText(currentTime);
	}
}
