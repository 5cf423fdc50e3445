// Stand-in for the rewarded-ad SDK (not the real SDK): no ads are fetched or shown; see README "Stand-ins".
package com.hzhj.openads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.quatatix.vivatb.WindMillAd;

/** Initialisation succeeds for any non-blank app id, reported on the main thread. */
public final class HJAdsSdk {
    private static final HJAdsSdk INSTANCE = new HJAdsSdk();
    private WindMillAd.WindMillAdInitListener initListener;

    public static HJAdsSdk sharedAds() {
        return INSTANCE;
    }

    public void setAdult(boolean adult) {}

    public void setPersonalizedAdvertisingOn(boolean on) {}

    public void setDebugEnable(boolean enable) {}

    public void setWindMillAdInitListener(WindMillAd.WindMillAdInitListener listener) {
        initListener = listener;
    }

    public void startWithAppId(Context context, String appId) {
        WindMillAd.WindMillAdInitListener listener = initListener;
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (appId == null || appId.trim().isEmpty()) {
                listener.onInitFailed(-1, "appId is blank");
            } else {
                listener.onInitSuccess();
            }
        });
    }
}
