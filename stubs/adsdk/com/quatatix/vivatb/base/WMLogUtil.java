// Stand-in for the rewarded-ad SDK (not the real SDK): no ads are fetched or shown; see README "Stand-ins".
package com.quatatix.vivatb.base;

import android.util.Log;

public final class WMLogUtil {
    public static final String TAG = "WindMill";

    private WMLogUtil() {}

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
