// Stand-in for the rewarded-ad SDK (not the real SDK): no ads are fetched or shown; see README "Stand-ins".
package com.quatatix.vivatb.strategy;

/** One ad source of the ad config; a custom adapter is one that names its own adapter class. */
public class AdConfig2 {
    private final int platformId;
    private final String platformName;
    private final int adType;
    private final int subType;
    private final int renderType;
    private final String customAdapterClassName;
    private final String customAdapterInitClassName;

    public AdConfig2(int platformId, String platformName, int adType, int subType, int renderType,
                     String customAdapterClassName, String customAdapterInitClassName) {
        this.platformId = platformId;
        this.platformName = platformName;
        this.adType = adType;
        this.subType = subType;
        this.renderType = renderType;
        this.customAdapterClassName = customAdapterClassName;
        this.customAdapterInitClassName = customAdapterInitClassName;
    }

    public int getPlatformId() { return platformId; }

    public String getPlatformName() { return platformName; }

    public int getAdType() { return adType; }

    public int getSubType() { return subType; }

    public int getRenderType() { return renderType; }

    public boolean isCustomAdapter() { return customAdapterClassName != null; }

    public String getCustomAdapterClassName() { return customAdapterClassName; }

    public String getCustomAdapterInitClassName() { return customAdapterInitClassName; }
}
