// Stand-in for the rewarded-ad SDK (not the real SDK): no ads are fetched or shown; see README "Stand-ins".
package com.hzhj.openads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.hzhj.openads.domain.HJAdError;
import com.hzhj.openads.listener.HJOnAdsSdkRewardListener;
import com.hzhj.openads.req.HJRewardAdRequest;
import java.util.HashMap;
import java.util.UUID;

/** loadAd makes the ad ready at once; show "plays" it at once and rewards it with a fresh transaction id. */
public class HJAdsSdkReward {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final HJRewardAdRequest request;
    private HJOnAdsSdkRewardListener listener;
    private boolean ready;

    public HJAdsSdkReward(Activity activity, HJRewardAdRequest request, HJOnAdsSdkRewardListener listener) {
        this.request = request;
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void loadAd() {
        ready = listener != null;
        post(() -> listener.onVideoAdLoadSuccess(request.getPlacementId()));
    }

    public void show(HashMap<String, Object> options) {
        if (!ready) {
            post(() -> listener.onVideoAdPlayError(new HJAdError(-2, "ad not ready"), request.getPlacementId()));
            return;
        }
        ready = false;
        String transId = UUID.randomUUID().toString();
        post(() -> listener.onVideoAdPlayStart());
        post(() -> listener.onVideoRewarded(transId, new HJRewardVerify(true, 0, null)));
        post(() -> listener.onVideoAdPlayEnd());
        post(() -> listener.onVideoAdClosed());
    }

    public void destroy() {
        listener = null;
        ready = false;
    }

    private void post(Runnable callback) {
        main.post(() -> {
            if (listener != null) callback.run();
        });
    }
}
