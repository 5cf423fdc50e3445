/*
 * Models a splash ad request. Placement, user and options go to the parent request with the same
 * fixed value 2 from every constructor, while this class adds an optional app title, app
 * description and an auto-hide flag, all still changeable through setters.
 */
package com.quatatix.vivatb.splash;

import com.quatatix.vivatb.WindMillAdRequest;

import java.util.Map;

public class WMSplashAdRequest extends WindMillAdRequest {

    private String appTitle;
    private String appDesc;
    /**
     * Stays false unless a constructor or setter passes true.
     */
    private boolean disableAutoHideAd = false;

    /**
     * Title and description remain null here until their setters are called.
     */
    public WMSplashAdRequest(String placementId, String userId, Map<String, Object> options) {
        super(placementId, userId, options, 2);
    }

    public WMSplashAdRequest(String placementId, String userId, Map<String, Object> options, String appTitle, String appDesc, boolean disableAutoHideAd) {
        super(placementId, userId, options, 2);
        this.appTitle = appTitle;
        this.appDesc = appDesc;
        this.disableAutoHideAd = disableAutoHideAd;
    }

    /**
     * Sets only the flag, so title and description stay null.
     */
    public WMSplashAdRequest(String placementId, String userId, Map<String, Object> options, boolean disableAutoHideAd) {
        super(placementId, userId, options, 2);
        this.disableAutoHideAd = disableAutoHideAd;
    }

    public String getAppDesc() {
        return appDesc;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public boolean isDisableAutoHideAd() {
        return disableAutoHideAd;
    }

    public void setAppDesc(String appDesc) {
        this.appDesc = appDesc;
    }

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }

    public void setDisableAutoHideAd(boolean disableAutoHideAd) {
        this.disableAutoHideAd = disableAutoHideAd;
    }

}
