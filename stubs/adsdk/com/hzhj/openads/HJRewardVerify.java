// Stand-in for the rewarded-ad SDK (not the real SDK): no ads are fetched or shown; see README "Stand-ins".
package com.hzhj.openads;

public class HJRewardVerify {
    private final boolean reward;
    private final int errorCode;
    private final String errorMsg;

    public HJRewardVerify(boolean reward, int errorCode, String errorMsg) {
        this.reward = reward;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public boolean isReward() { return reward; }

    public int getErrorCode() { return errorCode; }

    public String getErrorMsg() { return errorMsg; }
}
