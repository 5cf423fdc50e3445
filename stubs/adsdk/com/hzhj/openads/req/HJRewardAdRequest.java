// Stand-in for the rewarded-ad SDK (not the real SDK): no ads are fetched or shown; see README "Stand-ins".
package com.hzhj.openads.req;

import com.quatatix.vivatb.WindMillAdRequest;
import java.util.Map;

public class HJRewardAdRequest extends WindMillAdRequest {
    public HJRewardAdRequest(String placementId, String userId, Map<String, ?> options) {
        super(placementId, userId, options, 1);
    }
}
