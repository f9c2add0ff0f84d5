/*
 * Shows the about screen: wires an email button and a notification-access button, then fills two
 * text views with HTML-formatted setup instructions. The notification button's listener depends on
 * the Android version, since notification listener access exists only from API 18.
 */
package com.welvelia.msb;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Button modeButton = (Button) findViewById(R.id.emailButton);
        Button nlButton = (Button) findViewById(R.id.nlButton);
        modeButton.setOnClickListener(new EmailButtonListener(this));

        // Jelly Bean MR2 (API 18) is where notification listener services were added, so older
        // devices get a separate fallback listener instead.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            nlButton.setOnClickListener(new NotificationSettingsListener(this));
        } else {
            nlButton.setOnClickListener(new NotificationSettingsFallbackListener(this));
        }

        TextView how_to_TextView = (TextView) findViewById(R.id.how_to_TextView);
        // Html.fromHtml turns each <br/> into a line break; the literal \n characters count only
        // as whitespace in HTML, so the spacing comes from the tags.
        how_to_TextView.setText(Html.fromHtml("Only if Auto Tint doesn't detect the color:<br/><br/>\n" +
                "1. Go to the app you want colored-status-bar in<br/><br/>\n2. Take a screenshot<br/><br/>\n" +
                "3. Use the Color Picker to get the color<br/><br/>\n4. Paste the color in Per App Tinting<br/><br/>\n" +
                "You must use a 6 digit hex color. Our Color Picker provides the correct format."));
        TextView noty_text = (TextView) findViewById(R.id.noty_text);
        // The strong tag renders the heading in bold; the rest uses the same <br/> spacing as the
        // text above.
        noty_text.setText(Html.fromHtml("<strong>How to correctly load the Panel</strong><br/><br/>\n1. Make sure the Panel and Notification Service are turned off<br/><br/>\n2. Clear all your notifications so that your Panel is empty<br/><br/>\n3. Enable the Notification Service below<br/><br/>\nIMPORTANT: Android OS does not allow apps to control the following because of privacy reasons:\n" +
                "Location, Airplane Mode and Mobile Data. For these toggles the app will launch the corresponding Setting page."));
    }
}
