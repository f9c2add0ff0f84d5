// Stand-in for the premium SDK's utility: the SDK is set up in this app's process.
package com.zipoapps.premiumhelper.util;

import android.content.Context;

public class x_2 {

    public static boolean y(Context context) {
        return true;
    }
}
