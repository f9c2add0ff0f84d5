/*
 * Screen for picking a home-screen launcher: it may show an interstitial ad, lists every activity
 * that answers the home intent, and records the tapped launcher's package in pkg. The method and
 * reset buttons get listeners that hold this activity, and pkg stays null until a list item is
 * tapped.
 */
package com.welvelia.msb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.welvelia.msb.adapter.AppListAdapter;

import java.util.ArrayList;
import java.util.List;

public class TransparentActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	PackageManager packageManager;
	ListView launcherList;
	String pkg;
    Button methodButton, resetButton;
	SharedPreferences sharedPreferences, colorPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transparent);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Show an interstitial on first use, afterwards only about half the time
        if (!sharedPreferences.getBoolean("once",false) || Math.random() < 0.5) {
            InterstitialAd mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            // Loading starts before the listener is attached; the ad object is handed to
            // AdLoadListener together with this activity.
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
            mInterstitialAd.setAdListener(new AdLoadListener(this, mInterstitialAd));
        }

        // An intent with ACTION_MAIN plus the HOME and DEFAULT categories matches activities that
        // can act as the home screen, so the query returns the installed launchers.
        Intent main = new Intent(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_HOME);
        main.addCategory(Intent.CATEGORY_DEFAULT);

        packageManager = getPackageManager();
        List<ResolveInfo> launchers = packageManager.queryIntentActivities(main, 0);
        // The results are copied one by one into a new list, which is what the adapter receives.
        List<ResolveInfo> ril = new ArrayList<ResolveInfo>();

        for (ResolveInfo ri : launchers) {
            ril.add(ri);
        }

        // colorPrefs is opened in private mode and kept in a field; nothing in this method reads
        // it.
        colorPrefs = getSharedPreferences("colorPrefs", Context.MODE_PRIVATE);

        launcherList = (ListView) findViewById(R.id.launcherList);
        methodButton = (Button) findViewById(R.id.method_1);
        resetButton   = (Button) findViewById(R.id.reset_btn);
        methodButton.setOnClickListener(new MethodButtonListener(this));
        resetButton.setOnClickListener(new ResetButtonListener(this));
        launcherList.setAdapter(new AppListAdapter(this, ril, packageManager));
        launcherList.setOnItemClickListener(this);
        ViewGroup.LayoutParams layoutParams = launcherList.getLayoutParams();
        // Height is set directly as the item count times 50, and LayoutParams height is in raw
        // pixels rather than dp, so three launchers give a list 150 pixels tall.
        layoutParams.height = launcherList.getAdapter().getCount()*50;
        launcherList.setLayoutParams(layoutParams);
        launcherList.requestLayout();
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter item is a ResolveInfo from the list built in onCreate, so its activityInfo
		// gives the launcher's package.
		ResolveInfo info = (ResolveInfo) parent.getItemAtPosition(position);
		pkg = info.activityInfo.packageName;
        Toast.makeText(this,"Now choose a method below.", Toast.LENGTH_SHORT).show();

	}
}
