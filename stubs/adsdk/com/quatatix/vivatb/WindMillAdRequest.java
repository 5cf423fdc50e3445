// Stand-in for the rewarded-ad SDK (not the real SDK): no ads are fetched or shown; see README "Stand-ins".
package com.quatatix.vivatb;

import java.util.Map;

public class WindMillAdRequest {
    private final String placementId;

    public WindMillAdRequest(String placementId, String userId, Map<String, ?> options, int adType) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }
}
