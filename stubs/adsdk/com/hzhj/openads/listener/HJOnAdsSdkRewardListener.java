// Stand-in for the rewarded-ad SDK (not the real SDK): no ads are fetched or shown; see README "Stand-ins".
package com.hzhj.openads.listener;

import com.hzhj.openads.HJRewardVerify;
import com.hzhj.openads.domain.HJAdError;

public interface HJOnAdsSdkRewardListener {
    void onVideoAdLoadSuccess(String placementId);

    void onVideoAdPlayStart();

    void onVideoAdClicked();

    void onVideoRewarded(String transId, HJRewardVerify rewardVerify);

    void onVideoAdPlayEnd();

    void onVideoAdClosed();

    void onVideoAdLoadError(HJAdError adError, String placementId);

    void onVideoAdPlayError(HJAdError adError, String placementId);
}
