package com.welvelia.msb;

import android.app.Application;

import app.ui.PremiumHelperWrapper;

public class MyApplication
        extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        if (PremiumHelperWrapper.checkHelperFlag(this))
            PremiumHelperWrapper.initPremiumHelper(this);
    }
}
