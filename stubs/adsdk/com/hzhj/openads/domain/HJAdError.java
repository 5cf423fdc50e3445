// Stand-in for the rewarded-ad SDK (not the real SDK): no ads are fetched or shown; see README "Stand-ins".
package com.hzhj.openads.domain;

public class HJAdError {
    private final int errorCode;
    private final String message;

    public HJAdError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }
}
