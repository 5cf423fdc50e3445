/*
 * Builds fully qualified adapter class names from an ad platform id, and for per-format lookups
 * from an AdConfig2's ad type, sub type and render type. Each name is a dot-prefixed suffix
 * appended to a root package that is worked out at call time from this class's own name.
 * getAdapterProxyClassName and getAdapterInitClassName give one proxy class per platform, while
 * getAdapterClassName picks an adapter per format. Both config-based lookups return the config's
 * custom class names instead when it is marked as a custom adapter. getPlatformCode, isGdtChannel
 * and isKuaishouChannel only classify ids. No method keeps state, so calls can come in any order.
 */
package com.quatatix.vivatb.utils;

import com.quatatix.vivatb.base.WMLogUtil;
import com.quatatix.vivatb.strategy.AdConfig2;

/**
 * Holds only static constants and static methods; nothing in this class creates an instance of it
 * or changes any state.
 */
public class AdapterClassNames {

    /**
     * Platform ids matched by value in the switches below. Every value is distinct, and a new id
     * must not reuse one, because two case labels with the same constant in one switch fail to
     * compile. Values not declared here, such as 2, 3, 8, 10, 14, 17, 32 and 40, match no case, so
     * they get null names and platform code -1.
     */
    public static final int MINTEGRAL = 1;
    public static final int VUNGLE = 4;
    public static final int APPLOVIN = 5;
    public static final int UNITY = 6;
    public static final int IRONSOURCE = 7;
    public static final int SIGMOB = 9;
    public static final int ADMOB = 11;
    /**
     * CHANNEL_12, CHANNEL_15 and CHANNEL_18 appear only in getPlatformCode. getAdapterClassName
     * has no case for them either, so a non-custom config with one of these ids resolves to a null
     * adapter name as well as a null proxy.
     */
    public static final int CHANNEL_12 = 12;
    public static final int TOUTIAO = 13;
    public static final int CHANNEL_15 = 15;
    public static final int GDT = 16;
    public static final int CHANNEL_18 = 18;
    public static final int KUAISHOU = 19;
    public static final int KLEVIN = 20;
    public static final int BAIDU = 21;
    public static final int GROMORE = 22;
    public static final int OPPO = 23;
    /**
     * Shares a case with VIVO in both name lookups, so it resolves to the vivo package classes and
     * never to a package of its own.
     */
    public static final int CHANNEL_24 = 24; //使用vivo适配器
    /**
     * Declared out of numeric order. The switches match on the value alone, so where a constant
     * sits in this list has no effect.
     */
    public static final int HUAWEI_LITE = 43;
    public static final int HUAWEI = 25;
    public static final int MIMO = 26;
    public static final int ADSCOPE = 27;
    public static final int QUMENG = 28;
    public static final int TAPTAP = 29;
    public static final int PANGLE = 30;
    /**
     * Shares AppLovinAdapterProxy with APPLOVIN in getAdapterProxyClassName. In
     * getAdapterClassName it has its own case and resolves to the AppLovinMax adapters, which are
     * still in the applovin package.
     */
    public static final int APPLOVIN_MAX = 31;
    /**
     * Resolves to the same proxy and the same adapter suffixes as ADMOB (11). It is handled by a
     * separate but identical case in getAdapterClassName.
     */
    public static final int ADMOB_SECONDARY = 33;//给admob使用
    /**
     * Handled by the same case as OPPO in both name lookups, so any name it gets is in the oppo
     * package.
     */
    public static final int OPPO_ALT = 34; //oppo二级
    public static final int MEISHU = 35;
    public static final int HONOR = 36;
    public static final int INMOBI = 37;
    public static final int VIVO = 38;
    public static final int BILLOWLINK = 39;
    public static final int OCTOPUS = 41;
    public static final int BAYES = 42;
    /**
     * MTBEIZI, MT_KUAISHOU and MTGDT each map to a package of their own (mtbeizi, mtkuaishou,
     * mtgdt), even where the simple class names match the KUAISHOU or GDT ones. isGdtChannel and
     * isKuaishouChannel still group each MT id with its counterpart.
     */
    public static final int MTBEIZI = 44;
    public static final int MT_KUAISHOU = 45;
    public static final int MTGDT = 46;
    /**
     * 998 and 999 share the SIGMOB case in both lookups and in getPlatformCode, so everything they
     * resolve to equals what SIGMOB (9) resolves to.
     */
    public static final int SPECIAL_998 = 998; //使用sigmob适配器
    public static final int SPECIAL_999 = 999; //使用sigmob适配器

    /**
     * Proxy suffixes. Each starts with a dot so it can be appended directly to the derived root
     * package. The segment before the class name is a subpackage and is part of the identity:
     * HUAWEI and HUAWEI_LITE both end in HwAdapterProxy but name different classes.
     */
    private static final String MINTEGRAL_CLASS_NAME = ".mtg.MintegralAdapterProxy";
    private static final String VUNGLE_CLASS_NAME = ".vungle.VungleAdapterProxy";
    private static final String APPLOVIN_CLASS_NAME = ".applovin.AppLovinAdapterProxy";
    private static final String UNITY_CLASS_NAME = ".unity.UnityAdsAdapterProxy";
    private static final String IRONSOURCE_CLASS_NAME = ".ironsource.IsAdapterProxy";
    private static final String SIGMOB_CLASS_NAME = ".sigmob.SigAdapterProxy";
    /**
     * Used for both ADMOB and ADMOB_SECONDARY by getAdapterProxyClassName.
     */
    private static final String ADMOB_CLASS_NAME = ".admob.AdmobAdapterProxy";
    private static final String TOUTIAO_CLASS_NAME = ".toutiao.TouTiaoAdapterProxy";
    private static final String GDT_CLASS_NAME = ".gdt.GDTAdapterProxy";
    private static final String KUAISHOU_CLASS_NAME = ".kuaishou.KuaiShouAdapterProxy";
    private static final String KLEVIN_CLASS_NAME = ".klevin.YkyAdapterProxy";
    private static final String BAIDU_CLASS_NAME = ".baidu.BdAdapterProxy";
    private static final String GROMORE_CLASS_NAME = ".gromore.GroAdapterProxy";
    /**
     * Used for both OPPO and OPPO_ALT; the VIVO suffix below serves VIVO and CHANNEL_24 the same
     * way.
     */
    private static final String OPPO_CLASS_NAME = ".oppo.OpAdapterProxy";
    private static final String VIVO_CLASS_NAME = ".vivo.ViAdapterProxy";
    private static final String HUAWEI_LITE_CLASS_NAME = ".huaweilite.HwAdapterProxy";
    private static final String HUAWEI_CLASS_NAME = ".huawei.HwAdapterProxy";
    private static final String MIMO_CLASS_NAME = ".mimo.MiAdapterProxy";
    private static final String ADSCOPE_CLASS_NAME = ".adscope.AdScopeAdapterProxy";
    private static final String QUMENG_CLASS_NAME = ".qumeng.QMAdapterProxy";
    private static final String TAPTAP_CLASS_NAME = ".taptap.TpAdapterProxy";
    private static final String PANGLE_CLASS_NAME = ".pangle.PagAdapterProxy";
    private static final String MEISHU_CLASS_NAME = ".meishu.MsAdapterProxy";
    private static final String HONOR_CLASS_NAME = ".honor.RyAdapterProxy";
    private static final String INMOBI_CLASS_NAME = ".inmobi.ImAdapterProxy";
    private static final String BILLOWLINK_CLASS_NAME = ".billowlink.BillowAdapterProxy";
    private static final String OCTOPUS_CLASS_NAME = ".octopus.OctopusAdapterProxy";
    private static final String BAYES_CLASS_NAME = ".bayes.BayesAdapterProxy";
    private static final String MTBEIZI_CLASS_NAME = ".mtbeizi.BeiziAdapterProxy";
    /**
     * Same simple name as KUAISHOU_CLASS_NAME; only the mtkuaishou segment tells the two apart.
     * MTGDT_CLASS_NAME relates to GDT_CLASS_NAME the same way.
     */
    private static final String MTKUAISHOU_CLASS_NAME = ".mtkuaishou.KuaiShouAdapterProxy";
    private static final String MTGDT_CLASS_NAME = ".mtgdt.GDTAdapterProxy";

    /**
     * Per-format suffixes, grouped by platform and read only by getAdapterClassName. Within a
     * platform, the NI, NS and NB variants are picked in the interstitial, splash and
     * native-banner branches when getRenderType() is 1. The plain variants are picked for any
     * other render type.
     */
    private static final String MINTEGRAL_NI_CLASS_NAME = ".mtg.MintegralNIAdapter";
    private static final String MINTEGRAL_VIDEO_CLASS_NAME = ".mtg.MintegralRewardVideoAdapter";
    private static final String MINTEGRAL_SPLASH_CLASS_NAME = ".mtg.MintegralSplashAdAdapter";
    private static final String MINTEGRAL_INTERSTITIAL_CLASS_NAME = ".mtg.MintegralInterstitialAdapter";
    private static final String MINTEGRAL_BANNER_CLASS_NAME = ".mtg.MintegralBannerAdapter";
    private static final String MINTEGRAL_NATIVE_CLASS_NAME = ".mtg.MintegralNativeAdAdapter";
    private static final String MINTEGRAL_BANNER_NATIVE_CLASS_NAME = ".mtg.MintegralNBAdapter";
    private static final String MINTEGRAL_NS_CLASS_NAME = ".mtg.MintegralNSAdapter";

    /**
     * Vungle has only rewarded, interstitial and banner suffixes. Ad types 2 and 5 therefore have
     * nothing to map to for this platform.
     */
    private static final String VUNGLE_VIDEO_CLASS_NAME = ".vungle.VungleRewardVideoAdapter";
    private static final String VUNGLE_INTERSTITIAL_CLASS_NAME = ".vungle.VungleInterstitialAdapter";
    private static final String VUNGLE_BANNER_CLASS_NAME = ".vungle.VungleBannerAdapter";

    private static final String APPLOVIN_VIDEO_CLASS_NAME = ".applovin.AppLovinRewardAdapter";
    private static final String APPLOVIN_INTERSTITIAL_CLASS_NAME = ".applovin.AppLovinInterstitialAdapter";
    private static final String APPLOVIN_BANNER_CLASS_NAME = ".applovin.AppLovinBannerAdapter";

    private static final String UNITY_VIDEO_CLASS_NAME = ".unity.UnityAdsRewardVideoAdapter";
    private static final String UNITY_INTERSTITIAL_CLASS_NAME = ".unity.UnityAdsInterstitialAdapter";
    private static final String UNITY_BANNER_CLASS_NAME = ".unity.UnityAdsBannerAdapter";

    /**
     * IronSource has no banner suffix, so ad type 7 leaves the adapter name null for this
     * platform.
     */
    private static final String IRONSOURCE_VIDEO_CLASS_NAME = ".ironsource.IsRewardAdapter";
    private static final String IRONSOURCE_INTERSTITIAL_CLASS_NAME = ".ironsource.IsInterstitialAdapter";

    private static final String ADMOB_VIDEO_CLASS_NAME = ".admob.AdmobRewardAdapter";
    private static final String ADMOB_INTERSTITIAL_CLASS_NAME = ".admob.AdmobInterstitialAdapter";
    private static final String ADMOB_BANNER_CLASS_NAME = ".admob.AdmobBannerAdapter";

    /**
     * Sigmob has a native-banner (NB) suffix but no plain banner suffix. An ad type 7 config whose
     * render type is not 1 therefore ends with a null name.
     */
    private static final String SIGMOB_NI_CLASS_NAME = ".sigmob.SigNIAdapter";
    private static final String SIGMOB_VIDEO_CLASS_NAME = ".sigmob.SigRewardAdAdapter";
    private static final String SIGMOB_SPLASH_CLASS_NAME = ".sigmob.SigSplashAdAdapter";
    private static final String SIGMOB_INTERSTITIAL_CLASS_NAME = ".sigmob.SigInterstitialAdapter";
    private static final String SIGMOB_BANNER_NATIVE_CLASS_NAME = ".sigmob.SigNBAdapter";
    private static final String SIGMOB_NS_CLASS_NAME = ".sigmob.SigNSAdapter";
    private static final String SIGMOB_NATIVEAD_CLASS_NAME = ".sigmob.SigNativeAdAdapter";

    private static final String TOUTIAO_NI_CLASS_NAME = ".toutiao.TouTiaoNIAdapter";
    private static final String TOUTIAO_VIDEO_CLASS_NAME = ".toutiao.TouTiaoRewardVideoAdapter";
    private static final String TOUTIAO_SPLASH_CLASS_NAME = ".toutiao.TouTiaoSplashAdAdapter";
    private static final String TOUTIAO_INTERSTITIAL_CLASS_NAME = ".toutiao.TouTiaoInterstitialAdapter";
    private static final String TOUTIAO_BANNER_CLASS_NAME = ".toutiao.TouTiaoBannerAdapter";
    private static final String TOUTIAO_NATIVEAD_CLASS_NAME = ".toutiao.TouTiaoNativeAdAdapter";
    private static final String TOUTIAO_BANNER_NATIVE_CLASS_NAME = ".toutiao.TouTiaoNBAdapter";
    private static final String TOUTIAO_NS_CLASS_NAME = ".toutiao.TouTiaoNSAdapter";

    private static final String GDT_NI_CLASS_NAME = ".gdt.GDTNIAdapter";
    private static final String GDT_VIDEO_CLASS_NAME = ".gdt.GDTRewardVideoAdapter";
    private static final String GDT_SPLASH_CLASS_NAME = ".gdt.GDTSplashAdAdapter";
    private static final String GDT_INTERSTITIAL_CLASS_NAME = ".gdt.GDTInterstitialAdapter";
    private static final String GDT_BANNER_NATIVE_CLASS_NAME = ".gdt.GDTNBAdapter";
    private static final String GDT_BANNER_CLASS_NAME = ".gdt.GDTBannerAdapter";
    private static final String GDT_NATIVEAD_CLASS_NAME = ".gdt.GDTNativeAdAdapter";
    private static final String GDT_NS_CLASS_NAME = ".gdt.GDTNSAdapter";

    /**
     * KuaiShou, like Baidu below, lacks a plain banner suffix, so its banner branch maps only
     * render type 1.
     */
    private static final String KUAISHOU_VIDEO_CLASS_NAME = ".kuaishou.KuaiShouRewardVideoAdapter";
    private static final String KUAISHOU_INTERSTITIAL_CLASS_NAME = ".kuaishou.KuaiShouInterstitialAdapter";
    private static final String KUAISHOU_NI_CLASS_NAME = ".kuaishou.KuaiShouNIAdapter";
    private static final String KUAISHOU_SPLASH_CLASS_NAME = ".kuaishou.KuaiShouSplashAdAdapter";
    private static final String KUAISHOU_NATIVEAD_CLASS_NAME = ".kuaishou.KuaiShouNativeAdAdapter";
    private static final String KUAISHOU_BANNER_NATIVE_CLASS_NAME = ".kuaishou.KuaiShouNBAdapter";
    private static final String KUAISHOU_NS_CLASS_NAME = ".kuaishou.KuaiShouNSAdapter";

    /**
     * Only three formats exist for this platform, so ad types 5 and 7 resolve to null.
     */
    private static final String KLEVIN_VIDEO_CLASS_NAME = ".klevin.YkyRewardAdapter";
    private static final String KLEVIN_INTERSTITIAL_CLASS_NAME = ".klevin.YkyInterstitialAdapter";
    private static final String KLEVIN_SPLASH_CLASS_NAME = ".klevin.YkySplashAdAdapter";

    private static final String BAIDU_VIDEO_CLASS_NAME = ".baidu.BdRewardAdapter";
    private static final String BAIDU_INTERSTITIAL_CLASS_NAME = ".baidu.BdInterstitialAdapter";
    private static final String BAIDU_NI_CLASS_NAME = ".baidu.BdNIAdapter";
    private static final String BAIDU_SPLASH_CLASS_NAME = ".baidu.BdSplashAdAdapter";
    private static final String BAIDU_NATIVEAD_CLASS_NAME = ".baidu.BdNativeAdAdapter";
    private static final String BAIDU_BANNER_NATIVE_CLASS_NAME = ".baidu.BdNBAdapter";
    private static final String BAIDU_NS_CLASS_NAME = ".baidu.BdNSAdapter";

    /**
     * Gromore has both the NB and plain banner suffixes, so either render type gets a banner
     * adapter.
     */
    private static final String GROMORE_VIDEO_CLASS_NAME = ".gromore.GroRewardAdAdapter";
    private static final String GROMORE_INTERSTITIAL_CLASS_NAME = ".gromore.GroInterstitialAdapter";
    private static final String GROMORE_NI_CLASS_NAME = ".gromore.GroNIAdapter";
    private static final String GROMORE_SPLASH_CLASS_NAME = ".gromore.GroSplashAdAdapter";
    private static final String GROMORE_NATIVEAD_CLASS_NAME = ".gromore.GroNativeAdAdapter";
    private static final String GROMORE_BANNER_NATIVE_CLASS_NAME = ".gromore.GroNBAdapter";
    private static final String GROMORE_BANNER_CLASS_NAME = ".gromore.GroBannerAdapter";
    private static final String GROMORE_NS_CLASS_NAME = ".gromore.GroNSAdapter";

    private static final String OPPO_VIDEO_CLASS_NAME = ".oppo.OpRewardAdAdapter";
    private static final String OPPO_INTERSTITIAL_CLASS_NAME = ".oppo.OpInterstitialAdapter";
    private static final String OPPO_SPLASH_CLASS_NAME = ".oppo.OpSplashAdAdapter";
    private static final String OPPO_NATIVEAD_CLASS_NAME = ".oppo.OpNativeAdAdapter";
    private static final String OPPO_BANNER_CLASS_NAME = ".oppo.OpBannerAdapter";

    private static final String VIVO_VIDEO_CLASS_NAME = ".vivo.ViRewardAdAdapter";
    private static final String VIVO_INTERSTITIAL_CLASS_NAME = ".vivo.ViInterstitialAdapter";
    private static final String VIVO_SPLASH_CLASS_NAME = ".vivo.ViSplashAdAdapter";
    private static final String VIVO_NATIVEAD_CLASS_NAME = ".vivo.ViNativeAdAdapter";
    private static final String VIVO_BANNER_CLASS_NAME = ".vivo.ViBannerAdAdapter";

    /**
     * The huaweilite suffixes mirror the huawei ones class for class; only the package segment
     * differs.
     */
    private static final String HUAWEI_LITE_VIDEO_CLASS_NAME = ".huaweilite.HwRewardAdAdapter";
    private static final String HUAWEI_LITE_INTERSTITIAL_CLASS_NAME = ".huaweilite.HwInterstitialAdapter";
    private static final String HUAWEI_LITE_SPLASH_CLASS_NAME = ".huaweilite.HwSplashAdAdapter";
    private static final String HUAWEI_LITE_NATIVEAD_CLASS_NAME = ".huaweilite.HwNativeAdAdapter";
    private static final String HUAWEI_LITE_BANNER_CLASS_NAME = ".huaweilite.HwBannerAdapter";

    private static final String HUAWEI_VIDEO_CLASS_NAME = ".huawei.HwRewardAdAdapter";
    private static final String HUAWEI_INTERSTITIAL_CLASS_NAME = ".huawei.HwInterstitialAdapter";
    private static final String HUAWEI_SPLASH_CLASS_NAME = ".huawei.HwSplashAdAdapter";
    private static final String HUAWEI_NATIVEAD_CLASS_NAME = ".huawei.HwNativeAdAdapter";
    private static final String HUAWEI_BANNER_CLASS_NAME = ".huawei.HwBannerAdapter";

    private static final String MIMO_VIDEO_CLASS_NAME = ".mimo.MiRewardAdAdapter";
    private static final String MIMO_INTERSTITIAL_CLASS_NAME = ".mimo.MiInterstitialAdapter";
    private static final String MIMO_SPLASH_CLASS_NAME = ".mimo.MiSplashAdAdapter";
    private static final String MIMO_NATIVE_CLASS_NAME = ".mimo.MiNativeAdAdapter";
    private static final String MIMO_BANNER_CLASS_NAME = ".mimo.MiBannerAdAdapter";

    /**
     * Adscope has no rewarded and no banner suffix, so ad types 1 and 7 leave the name null.
     */
    private static final String ADSCOPE_INTERSTITIAL_CLASS_NAME = ".adscope.AdScopeInterstitialAdapter";
    private static final String ADSCOPE_SPLASH_CLASS_NAME = ".adscope.AdScopeSplashAdAdapter";
    private static final String ADSCOPE_NATIVE_CLASS_NAME = ".adscope.AdScopeNativeAdAdapter";

    private static final String QUMENG_VIDEO_CLASS_NAME = ".qumeng.QMRewardVideoAdapter";
    private static final String QUMENG_INTERSTITIAL_CLASS_NAME = ".qumeng.QMInterstitialAdapter";
    private static final String QUMENG_SPLASH_CLASS_NAME = ".qumeng.QMSplashAdAdapter";
    private static final String QUMENG_NATIVE_CLASS_NAME = ".qumeng.QMNativeAdAdapter";
    private static final String QUMENG_BANNER_CLASS_NAME = ".qumeng.QMBannerAdapter";

    /**
     * TapTap is one of the platforms with a full set of render-type 1 variants (NS, NI, NB)
     * alongside the plain suffixes.
     */
    private static final String TAPTAP_VIDEO_CLASS_NAME = ".taptap.TpRewardVideoAdapter";
    private static final String TAPTAP_INTERSTITIAL_CLASS_NAME = ".taptap.TpInterstitialAdapter";
    private static final String TAPTAP_SPLASH_CLASS_NAME = ".taptap.TpSplashAdapter";
    private static final String TAPTAP_NATIVE_CLASS_NAME = ".taptap.TpNativeAdAdapter";
    private static final String TAPTAP_BANNER_CLASS_NAME = ".taptap.TpBannerAdapter";
    private static final String TAPTAP_NS_CLASS_NAME = ".taptap.TpNSAdapter";
    private static final String TAPTAP_NI_CLASS_NAME = ".taptap.TpNIAdapter";
    private static final String TAPTAP_BANNER_NATIVE_CLASS_NAME = ".taptap.TpNBAdapter";

    private static final String PANGLE_VIDEO_CLASS_NAME = ".pangle.PagRewardVideoAdapter";
    private static final String PANGLE_INTERSTITIAL_CLASS_NAME = ".pangle.PagInterstitialAdapter";
    private static final String PANGLE_SPLASH_CLASS_NAME = ".pangle.PagSplashAdAdapter";
    private static final String PANGLE_NATIVE_CLASS_NAME = ".pangle.PagNativeAdAdapter";
    private static final String PANGLE_BANNER_CLASS_NAME = ".pangle.PagBannerAdapter";

    /**
     * The Max adapters share the applovin package with the plain AppLovin ones. The Max part of
     * the class name is the only thing that keeps them apart.
     */
    private static final String APPLOVIN_MAX_VIDEO_CLASS_NAME = ".applovin.AppLovinMaxRewardAdapter";
    private static final String APPLOVIN_MAX_INTERSTITIAL_CLASS_NAME = ".applovin.AppLovinMaxInterstitialAdapter";
    private static final String APPLOVIN_MAX_BANNER_CLASS_NAME = ".applovin.AppLovinMaxBannerAdapter";

    private static final String MEISHU_VIDEO_CLASS_NAME = ".meishu.MsRewardVideoAdapter";
    private static final String MEISHU_INTERSTITIAL_CLASS_NAME = ".meishu.MsInterstitialAdapter";
    private static final String MEISHU_SPLASH_CLASS_NAME = ".meishu.MsSplashAdAdapter";
    private static final String MEISHU_NATIVE_CLASS_NAME = ".meishu.MsNativeAdAdapter";
    private static final String MEISHU_BANNER_CLASS_NAME = ".meishu.MsBannerAdapter";

    private static final String HONOR_VIDEO_CLASS_NAME = ".honor.RyRewardVideoAdapter";
    private static final String HONOR_INTERSTITIAL_CLASS_NAME = ".honor.RyInterstitialAdapter";
    private static final String HONOR_SPLASH_CLASS_NAME = ".honor.RySplashAdAdapter";
    private static final String HONOR_NATIVE_CLASS_NAME = ".honor.RyNativeAdAdapter";
    private static final String HONOR_BANNER_CLASS_NAME = ".honor.RyBannerAdapter";

    private static final String INMOBI_VIDEO_CLASS_NAME = ".inmobi.ImRewardVideoAdapter";
    private static final String INMOBI_INTERSTITIAL_CLASS_NAME = ".inmobi.ImInterstitialAdapter";
    private static final String INMOBI_BANNER_CLASS_NAME = ".inmobi.ImBannerAdapter";

    /**
     * Billowlink has no banner suffix, so ad type 7 leaves the name null.
     */
    private static final String BILLOWLINK_VIDEO_CLASS_NAME = ".billowlink.BillowRewardAdapter";
    private static final String BILLOWLINK_INTERSTITIAL_CLASS_NAME = ".billowlink.BillowInterstitialAdapter";
    private static final String BILLOWLINK_SPLASH_CLASS_NAME = ".billowlink.BillowSplashAdapter";
    private static final String BILLOWLINK_NATIVE_CLASS_NAME = ".billowlink.BillowNativeAdapter";


    private static final String OCTOPUS_VIDEO_CLASS_NAME = ".octopus.OctopusRewardVideoAdapter";
    private static final String OCTOPUS_INTERSTITIAL_CLASS_NAME = ".octopus.OctopusInterstitialAdapter";
    private static final String OCTOPUS_SPLASH_CLASS_NAME = ".octopus.OctopusSplashAdAdapter";
    private static final String OCTOPUS_NATIVE_CLASS_NAME = ".octopus.OctopusNativeAdAdapter";
    private static final String OCTOPUS_BANNER_CLASS_NAME = ".octopus.OctopusBannerAdapter";

    private static final String BAYES_VIDEO_CLASS_NAME = ".bayes.BayesRewardVideoAdapter";
    private static final String BAYES_INTERSTITIAL_CLASS_NAME = ".bayes.BayesInterstitialAdapter";
    private static final String BAYES_SPLASH_CLASS_NAME = ".bayes.BayesSplashAdAdapter";
    private static final String BAYES_NATIVE_CLASS_NAME = ".bayes.BayesNativeAdAdapter";
    private static final String BAYES_BANNER_CLASS_NAME = ".bayes.BayesBannerAdapter";

    /**
     * Only two Beizi adapters exist, so every MTBEIZI format is mapped to either the splash or the
     * native class, or to nothing.
     */
    private static final String MTBEIZI_SPLASH_CLASS_NAME = ".mtbeizi.BeiziSplashAdAdapter";
    private static final String MTBEIZI_NATIVE_CLASS_NAME = ".mtbeizi.BeiziNativeAdAdapter";

    /**
     * The mtkuaishou suffixes mirror the kuaishou ones one for one, including the missing plain
     * banner.
     */
    private static final String MTKUAISHOU_VIDEO_CLASS_NAME = ".mtkuaishou.KuaiShouRewardVideoAdapter";
    private static final String MTKUAISHOU_INTERSTITIAL_CLASS_NAME = ".mtkuaishou.KuaiShouInterstitialAdapter";
    private static final String MTKUAISHOU_NI_CLASS_NAME = ".mtkuaishou.KuaiShouNIAdapter";
    private static final String MTKUAISHOU_SPLASH_CLASS_NAME = ".mtkuaishou.KuaiShouSplashAdAdapter";
    private static final String MTKUAISHOU_NATIVEAD_CLASS_NAME = ".mtkuaishou.KuaiShouNativeAdAdapter";
    private static final String MTKUAISHOU_BANNER_NATIVE_CLASS_NAME = ".mtkuaishou.KuaiShouNBAdapter";
    private static final String MTKUAISHOU_NS_CLASS_NAME = ".mtkuaishou.KuaiShouNSAdapter";

    /**
     * The mtgdt suffixes mirror all eight GDT suffixes one for one under the mtgdt package.
     */
    private static final String MTGDT_VIDEO_CLASS_NAME = ".mtgdt.GDTRewardVideoAdapter";
    private static final String MTGDT_INTERSTITIAL_CLASS_NAME = ".mtgdt.GDTInterstitialAdapter";
    private static final String MTGDT_NI_CLASS_NAME = ".mtgdt.GDTNIAdapter";
    private static final String MTGDT_SPLASH_CLASS_NAME = ".mtgdt.GDTSplashAdAdapter";
    private static final String MTGDT_BANNER_NATIVE_CLASS_NAME = ".mtgdt.GDTNBAdapter";
    private static final String MTGDT_BANNER_CLASS_NAME = ".mtgdt.GDTBannerAdapter";
    private static final String MTGDT_NATIVEAD_CLASS_NAME = ".mtgdt.GDTNativeAdAdapter";
    private static final String MTGDT_NS_CLASS_NAME = ".mtgdt.GDTNSAdapter";

    /**
     * Returns a fixed literal. Nothing in this class reads it, so its value affects only callers
     * elsewhere.
     */
    public static int getVersionCode() {
        return 171;
    }

    /**
     * Also a fixed literal that nothing in this class reads.
     */
    public static int getConfigVersion() {
        return 2;
    }

    /**
     * Returns the proxy class name for a platform id, or null for any id not listed. CHANNEL_12,
     * CHANNEL_15 and CHANNEL_18 have a platform code below but no proxy here, so they also get
     * null. Example: with this class at com.quatatix.vivatb.utils.AdapterClassNames, id 1 gives
     * com.quatatix.mtg.MintegralAdapterProxy.
     */
    public static String getAdapterProxyClassName(int platformId) {
        // Derives the root from this class's runtime name, so the result follows the package this
        // class lives in. Moving it one level deeper, for example to
        // com.quatatix.vivatb.utils.sub, would make the root com.quatatix.vivatb instead of
        // com.quatatix, and every name returned here would change.
        String classNames = AdapterClassNames.class.getName();
        // The dot is escaped because String.split takes a regular expression. A bare "." would
        // match every character and leave an empty array, so the guard below would always return
        // null.
        String splitArr[] = classNames.split("\\.");
        // Returns null when the name has two or fewer dot-separated segments. The current name has
        // five (com, quatatix, vivatb, utils, AdapterClassNames), so this branch is not taken;
        // splitArr is used only for this count.
        if (splitArr.length <= 2) {
            return null;
        }
        // 去掉类名及后两级包名, 得到适配器所在的根包名
        classNames = classNames.substring(0, classNames.lastIndexOf("."));
        // The first strip removes the simple class name. These two strips remove the utils and
        // vivatb levels: com.quatatix.vivatb.utils becomes com.quatatix.
        classNames = classNames.substring(0, classNames.lastIndexOf("."));
        classNames = classNames.substring(0, classNames.lastIndexOf("."));
        // Ids that share a proxy fall through to one return: SIGMOB, 998 and 999; APPLOVIN and
        // APPLOVIN_MAX; ADMOB and ADMOB_SECONDARY; OPPO and OPPO_ALT; VIVO and CHANNEL_24.
        // Example: id 998 gives com.quatatix.sigmob.SigAdapterProxy.
        switch (platformId) {
            case MINTEGRAL:
                return classNames + MINTEGRAL_CLASS_NAME;
            case SIGMOB:
            case SPECIAL_998:
            case SPECIAL_999:
                return classNames + SIGMOB_CLASS_NAME;
            case VUNGLE:
                return classNames + VUNGLE_CLASS_NAME;
            case APPLOVIN:
            case APPLOVIN_MAX:
                return classNames + APPLOVIN_CLASS_NAME;
            case UNITY:
                return classNames + UNITY_CLASS_NAME;
            case IRONSOURCE:
                return classNames + IRONSOURCE_CLASS_NAME;
            case ADMOB:
            case ADMOB_SECONDARY:
                return classNames + ADMOB_CLASS_NAME;
            case TOUTIAO:
                return classNames + TOUTIAO_CLASS_NAME;
            case GDT:
                return classNames + GDT_CLASS_NAME;
            case KUAISHOU:
                return classNames + KUAISHOU_CLASS_NAME;
            case BAIDU:
                return classNames + BAIDU_CLASS_NAME;
            case GROMORE:
                return classNames + GROMORE_CLASS_NAME;
            case OPPO:
            case OPPO_ALT:
                return classNames + OPPO_CLASS_NAME;
            case HUAWEI:
                return classNames + HUAWEI_CLASS_NAME;
            case VIVO:
            case CHANNEL_24:
                return classNames + VIVO_CLASS_NAME;
            case HUAWEI_LITE:
                return classNames + HUAWEI_LITE_CLASS_NAME;
            case MIMO:
                return classNames + MIMO_CLASS_NAME;
            case ADSCOPE:
                return classNames + ADSCOPE_CLASS_NAME;
            case KLEVIN:
                return classNames + KLEVIN_CLASS_NAME;
            case QUMENG:
                return classNames + QUMENG_CLASS_NAME;
            case TAPTAP:
                return classNames + TAPTAP_CLASS_NAME;
            case PANGLE:
                return classNames + PANGLE_CLASS_NAME;
            case MEISHU:
                return classNames + MEISHU_CLASS_NAME;
            case HONOR:
                return classNames + HONOR_CLASS_NAME;
            case INMOBI:
                return classNames + INMOBI_CLASS_NAME;
            case BILLOWLINK:
                return classNames + BILLOWLINK_CLASS_NAME;
            case OCTOPUS:
                return classNames + OCTOPUS_CLASS_NAME;
            case BAYES:
                return classNames + BAYES_CLASS_NAME;
            case MTBEIZI:
                return classNames + MTBEIZI_CLASS_NAME;
            case MT_KUAISHOU:
                return classNames + MTKUAISHOU_CLASS_NAME;
            case MTGDT:
                return classNames + MTGDT_CLASS_NAME;
        }
        // Unlike the two config-based lookups, this method logs nothing, so a caller that passes
        // an unknown id gets only the null.
        return null;
    }

    /**
     * Resolves the per-format adapter for one config. A custom adapter returns its configured name
     * before any derivation. Otherwise the root package is built as in getAdapterProxyClassName,
     * the platform id picks a case, and the ad type (1, 2, 4, 5 or 7, labelled on each branch)
     * picks the suffix. For some platforms the sub type and render type also take part. A
     * combination that matches nothing leaves className null, which is still logged and returned.
     */
    public static String getAdapterClassName(AdConfig2 adConfig) {
        // A null config returns null at once and is not logged, because getPlatformName cannot be
        // read from it.
        if (adConfig == null) {
            return null;
        }
        // Checked before anything else, so a custom config never depends on its platform id or on
        // this class's package, and this path returns without logging.
        if (adConfig.isCustomAdapter()) {
            return adConfig.getCustomAdapterClassName();
        }
        // Repeats the root derivation from getAdapterProxyClassName. A change to how the root is
        // worked out must be made in both places, or proxy names and adapter names will point at
        // different packages.
        String classNames = AdapterClassNames.class.getName();
        String splitArr[] = classNames.split("\\.");
        if (splitArr.length <= 2) {
            return null;
        }

        // 去掉类名及后两级包名, 得到适配器所在的根包名
        classNames = classNames.substring(0, classNames.lastIndexOf("."));
        // With the current class name, the three strips give com.quatatix.vivatb.utils, then
        // com.quatatix.vivatb, then com.quatatix.
        classNames = classNames.substring(0, classNames.lastIndexOf("."));
        classNames = classNames.substring(0, classNames.lastIndexOf("."));

        // The platform id is read once for the switch; the ad, sub and render types are read again
        // at each comparison inside the branches.
        int platformId = adConfig.getPlatformId();
        // Starts null. Each branch assigns it at most once, and the switch has no default, so ids
        // with no case, such as CHANNEL_12, 15 and 18, reach the log and the return as null.
        String className = null;
        switch (platformId) {
            // Mintegral never reads the sub type. Render type 1 picks the NI, NS and NB variants
            // for ad types 4, 2 and 7. Example: ad type 2 with render type 1 gives
            // com.quatatix.mtg.MintegralNSAdapter, and ad type 5 gives MintegralNativeAdAdapter
            // whatever the render type.
            case MINTEGRAL: {
                /*激励视频*/
                if (adConfig.getAdType() == 1) {
                    className = classNames + MINTEGRAL_VIDEO_CLASS_NAME;
                }
                 /*插屏*/
                else if (adConfig.getAdType() == 4) {
                    if (adConfig.getRenderType() == 1) {
                        className = classNames + MINTEGRAL_NI_CLASS_NAME;
                    } else {
                        className = classNames + MINTEGRAL_INTERSTITIAL_CLASS_NAME;
                    }
                }
                /*开屏*/
                else if (adConfig.getAdType() == 2) {
                    if (adConfig.getRenderType() == 1) {
                        className = classNames + MINTEGRAL_NS_CLASS_NAME;
                    } else {
                        className = classNames + MINTEGRAL_SPLASH_CLASS_NAME;
                    }
                }
                /*原生模板*/
                else if (adConfig.getAdType() == 5) {
                    className = classNames + MINTEGRAL_NATIVE_CLASS_NAME;
                }
                /*原生横幅*/
                else if (adConfig.getAdType() == 7) {
                    if (adConfig.getRenderType() == 1) {
                        className = classNames + MINTEGRAL_BANNER_NATIVE_CLASS_NAME;
                    } else {
                        className = classNames + MINTEGRAL_BANNER_CLASS_NAME;
                    }
                }
                break;
            }
            // SIGMOB, 998 and 999 share this case. For ad type 1, the sub type is checked before
            // the rewarded default: 4 follows the interstitial render split, 2 follows the splash
            // render split, and 5 goes to the native adapter. Example: id 999, ad type 1, sub type
            // 2, render type 0 gives com.quatatix.sigmob.SigSplashAdAdapter.
            case SIGMOB:
            case SPECIAL_998:
            case SPECIAL_999: {
                /*激励视频*/
                if (adConfig.getAdType() == 1) {
                    if (adConfig.getSubType() == 4) {
                        if (adConfig.getRenderType() == 1) {
                            className = classNames + SIGMOB_NI_CLASS_NAME;
                        } else {
                            className = classNames + SIGMOB_INTERSTITIAL_CLASS_NAME;
                        }
                    } else if (adConfig.getSubType() == 2) {
                        if (adConfig.getRenderType() == 1) {
                            className = classNames + SIGMOB_NS_CLASS_NAME;
                        } else {
                            className = classNames + SIGMOB_SPLASH_CLASS_NAME;
                        }
                    } else if (adConfig.getSubType() == 5) {
                        className = classNames + SIGMOB_NATIVEAD_CLASS_NAME;
                    } else {
                        // Reached for ad type 1 with any sub type other than 4, 2 or 5, including
                        // when the sub type is unset in whatever form the config reports it.
                        className = classNames + SIGMOB_VIDEO_CLASS_NAME;
                    }
                }
                /*插屏*/
                else if (adConfig.getAdType() == 4) {
                    // Sub type 5 is tested before render type. A config with sub type 5 and render
                    // type 1 therefore gets SigNativeAdAdapter, not SigNIAdapter; reversing these
                    // tests would change that result.
                    if (adConfig.getSubType() == 5) {
                        className = classNames + SIGMOB_NATIVEAD_CLASS_NAME;
                    } else if (adConfig.getRenderType() == 1) {
                        className = classNames + SIGMOB_NI_CLASS_NAME;
                    } else {
                        className = classNames + SIGMOB_INTERSTITIAL_CLASS_NAME;
                    }
                }
                /*开屏*/
                else if (adConfig.getAdType() == 2) {
                    if (adConfig.getSubType() == 5) {
                        className = classNames + SIGMOB_NATIVEAD_CLASS_NAME;
                    } else if (adConfig.getRenderType() == 1) {
                        className = classNames + SIGMOB_NS_CLASS_NAME;
                    } else {
                        className = classNames + SIGMOB_SPLASH_CLASS_NAME;
                    }
                }
                /*原生横幅*/
                else if (adConfig.getAdType() == 7) {
                    // Only render type 1 is mapped. Any other render type leaves className null,
                    // since there is no plain Sigmob banner suffix.
                    if (adConfig.getRenderType() == 1) {
                        className = classNames + SIGMOB_BANNER_NATIVE_CLASS_NAME;
                    }
                }
                /*原生模板*/
                else if (adConfig.getAdType() == 5) {
                    className = classNames + SIGMOB_NATIVEAD_CLASS_NAME;
                }
                break;
            }
            // Toutiao reroutes ad type 1 for sub types 4 and 2 like Sigmob does, but has no sub
            // type 5 branch. Ad type 1 with sub type 5 therefore falls to
            // TouTiaoRewardVideoAdapter, and ad types 2 and 4 never read the sub type.
            case TOUTIAO: {
                /*激励视频*/
                if (adConfig.getAdType() == 1) {
                    if (adConfig.getSubType() == 4) {
                        //头条 4:插屏
                        if (adConfig.getRenderType() == 1) {
                            className = classNames + TOUTIAO_NI_CLASS_NAME;
                        } else {
                            className = classNames + TOUTIAO_INTERSTITIAL_CLASS_NAME;
                        }
                    } else if (adConfig.getSubType() == 2) {
                        //头条 2:开屏
                        if (adConfig.getRenderType() == 1) {
                            className = classNames + TOUTIAO_NS_CLASS_NAME;
                        } else {
                            className = classNames + TOUTIAO_SPLASH_CLASS_NAME;
                        }
                    } else {
                        className = classNames + TOUTIAO_VIDEO_CLASS_NAME;
                    }
                }
                 /*插屏*/
                else if (adConfig.getAdType() == 4) {
                    if (adConfig.getRenderType() == 1) {
                        className = classNames + TOUTIAO_NI_CLASS_NAME;
                    } else {
                        className = classNames + TOUTIAO_INTERSTITIAL_CLASS_NAME;
                    }
                }
                 /*开屏*/
                else if (adConfig.getAdType() == 2) {
                    if (adConfig.getRenderType() == 1) {
                        className = classNames + TOUTIAO_NS_CLASS_NAME;
                    } else {
                        className = classNames + TOUTIAO_SPLASH_CLASS_NAME;
                    }
                }
                /*原生模板*/
                else if (adConfig.getAdType() == 5) {
                    // Native ignores the render type, so render type 1 does not pick a different
                    // class here.
                    className = classNames + TOUTIAO_NATIVEAD_CLASS_NAME;
                }
                /*原生横幅*/
                else if (adConfig.getAdType() == 7) {
                    // Banner covers both render types: render type 1 gives TouTiaoNBAdapter and
                    // any other value gives TouTiaoBannerAdapter.
                    if (adConfig.getRenderType() == 1) {
                        className = classNames + TOUTIAO_BANNER_NATIVE_CLASS_NAME;
                    } else {
                        className = classNames + TOUTIAO_BANNER_CLASS_NAME;
                    }
                }
                break;
            }
            // GDT adds a sub type 5 branch to each of ad types 1, 4 and 2, and it wins over the
            // render split. Example: ad type 1, sub type 5, render type 1 gives
            // com.quatatix.gdt.GDTNativeAdAdapter; the render type is never read on that path.
            case GDT: {
                /*激励视频*/
                if (adConfig.getAdType() == 1) {
                    if (adConfig.getSubType() == 4) {
                        //广点通 4:插屏
                        if (adConfig.getRenderType() == 1) {
                            className = classNames + GDT_NI_CLASS_NAME;
                        } else {
                            className = classNames + GDT_INTERSTITIAL_CLASS_NAME;
                        }
                    } else if (adConfig.getSubType() == 2) {
                        //广点通 2:开屏
                        if (adConfig.getRenderType() == 1) {
                            className = classNames + GDT_NS_CLASS_NAME;
                        } else {
                            className = classNames + GDT_SPLASH_CLASS_NAME;
                        }
                    } else if (adConfig.getSubType() == 5) {
                        //广点通 5:原生
                        className = classNames + GDT_NATIVEAD_CLASS_NAME;
                    } else {
                        className = classNames + GDT_VIDEO_CLASS_NAME;
                    }
                }
                /*插屏*/
                else if (adConfig.getAdType() == 4) {
                    if (adConfig.getSubType() == 5) {
                        //广点通 5:原生
                        className = classNames + GDT_NATIVEAD_CLASS_NAME;
                    } else if (adConfig.getRenderType() == 1) {
                        className = classNames + GDT_NI_CLASS_NAME;
                    } else {
                        className = classNames + GDT_INTERSTITIAL_CLASS_NAME;
                    }
                }
                /*开屏*/
                else if (adConfig.getAdType() == 2) {
                    if (adConfig.getSubType() == 5) {
                        //广点通 5:原生
                        className = classNames + GDT_NATIVEAD_CLASS_NAME;
                    } else if (adConfig.getRenderType() == 1) {
                        className = classNames + GDT_NS_CLASS_NAME;
                    } else {
                        className = classNames + GDT_SPLASH_CLASS_NAME;
                    }
                }
                /*原生横幅*/
                else if (adConfig.getAdType() == 7) {
                    // Unlike Sigmob, Kuaishou and Baidu, GDT maps both render types for banners,
                    // so ad type 7 never leaves the name null here.
                    if (adConfig.getRenderType() == 1) {
                        className = classNames + GDT_BANNER_NATIVE_CLASS_NAME;
                    }else{
                        className = classNames + GDT_BANNER_CLASS_NAME;
                    }

                }
                /*原生模板*/
                else if (adConfig.getAdType() == 5) {
                    className = classNames + GDT_NATIVEAD_CLASS_NAME;
                }
                break;
            }
            // OPPO and OPPO_ALT share this case. Only the ad type decides the class; sub type and
            // render type are never read, and ad types outside 1, 2, 4, 5 and 7 leave null.
            case OPPO:
            case OPPO_ALT: {
                /*激励视频*/
                if (adConfig.getAdType() == 1) {
                    className = classNames + OPPO_VIDEO_CLASS_NAME;
                }
                /*插屏*/
                else if (adConfig.getAdType() == 4) {
                    className = classNames + OPPO_INTERSTITIAL_CLASS_NAME;
                }
                /*开屏*/
                else if (adConfig.getAdType() == 2) {
                    className = classNames + OPPO_SPLASH_CLASS_NAME;
                }
                /*原生模板*/
                else if (adConfig.getAdType() == 5) {
                    className = classNames + OPPO_NATIVEAD_CLASS_NAME;
                }
                /*原生横幅*/
                else if (adConfig.getAdType() == 7) {
                    className = classNames + OPPO_BANNER_CLASS_NAME;
                }
                break;

            }
            // Huawei picks its class by ad type alone: five formats, no render or sub type
            // variants.
            case HUAWEI: {
                /*激励视频*/
                if (adConfig.getAdType() == 1) {
                    className = classNames + HUAWEI_VIDEO_CLASS_NAME;
                }
                /*插屏*/
                else if (adConfig.getAdType() == 4) {
                    className = classNames + HUAWEI_INTERSTITIAL_CLASS_NAME;
                }
                /*开屏*/
                else if (adConfig.getAdType() == 2) {
                    className = classNames + HUAWEI_SPLASH_CLASS_NAME;
                }
                /*原生模板*/
                else if (adConfig.getAdType() == 5) {
                    className = classNames + HUAWEI_NATIVEAD_CLASS_NAME;
                }
                /*原生横幅*/
                else if (adConfig.getAdType() == 7) {
                    className = classNames + HUAWEI_BANNER_CLASS_NAME;
                }

                break;
            }
            // VIVO and CHANNEL_24 share this case and pick by ad type alone. Example: id 24 with
            // ad type 7 gives com.quatatix.vivo.ViBannerAdAdapter.
            case VIVO:
            case CHANNEL_24: {
                /*激励视频*/
                if (adConfig.getAdType() == 1) {
                    className = classNames + VIVO_VIDEO_CLASS_NAME;
                }
                /*插屏*/
                else if (adConfig.getAdType() == 4) {
                    className = classNames + VIVO_INTERSTITIAL_CLASS_NAME;
                }
                /*开屏*/
                else if (adConfig.getAdType() == 2) {
                    className = classNames + VIVO_SPLASH_CLASS_NAME;
                }
                /*原生模板*/
                else if (adConfig.getAdType() == 5) {
                    className = classNames + VIVO_NATIVEAD_CLASS_NAME;
                }
                /*原生横幅*/
                else if (adConfig.getAdType() == 7) {
                    className = classNames + VIVO_BANNER_CLASS_NAME;
                }
                break;
            }
            // Mirrors the HUAWEI case with the huaweilite suffixes. Both cases must be kept in
            // step by hand if a format is added to one of them.
            case HUAWEI_LITE: {
                /*激励视频*/
                if (adConfig.getAdType() == 1) {
                    className = classNames + HUAWEI_LITE_VIDEO_CLASS_NAME;
                }
                /*插屏*/
                else if (adConfig.getAdType() == 4) {
                    className = classNames + HUAWEI_LITE_INTERSTITIAL_CLASS_NAME;
                }
                /*开屏*/
                else if (adConfig.getAdType() == 2) {
                    className = classNames + HUAWEI_LITE_SPLASH_CLASS_NAME;
                }
                /*原生模板*/
                else if (adConfig.getAdType() == 5) {
                    className = classNames + HUAWEI_LITE_NATIVEAD_CLASS_NAME;
                }
                /*原生横幅*/
                else if (adConfig.getAdType() == 7) {
                    className = classNames + HUAWEI_LITE_BANNER_CLASS_NAME;
                }

                break;
            }
            // Picks by ad type alone across the same five formats as Huawei and Vivo.
            case MIMO: {
                /*激励视频*/
                if (adConfig.getAdType() == 1) {
                    className = classNames + MIMO_VIDEO_CLASS_NAME;
                }
                /*插屏*/
                else if (adConfig.getAdType() == 4) {
                    className = classNames + MIMO_INTERSTITIAL_CLASS_NAME;
                }
                /*开屏*/
                else if (adConfig.getAdType() == 2) {
                    className = classNames + MIMO_SPLASH_CLASS_NAME;
                }
                /*原生模板*/
                else if (adConfig.getAdType() == 5) {
                    className = classNames + MIMO_NATIVE_CLASS_NAME;
                }
                /*原生横幅*/
                else if (adConfig.getAdType() == 7) {
                    className = classNames + MIMO_BANNER_CLASS_NAME;
                }
                break;
            }
            // No rewarded (1) or banner (7) branch, so those ad types leave null for Adscope.
            case ADSCOPE: {
                /*插屏*/
                if (adConfig.getAdType() == 4) {
                    className = classNames + ADSCOPE_INTERSTITIAL_CLASS_NAME;
                }
                /*开屏*/
                else if (adConfig.getAdType() == 2) {
                    className = classNames + ADSCOPE_SPLASH_CLASS_NAME;
                }
                /*原生模板*/
                else if (adConfig.getAdType() == 5) {
                    className = classNames + ADSCOPE_NATIVE_CLASS_NAME;
                }
                break;
            }
            // Reroutes ad type 1 by sub type with no render split: 4 gives QMInterstitialAdapter,
            // 2 gives QMSplashAdAdapter, and anything else gives QMRewardVideoAdapter. The render
            // type is never read for this platform.
            case QUMENG: {
                /*激励视频*/
                if (adConfig.getAdType() == 1) {
                    if (adConfig.getSubType() == 4) {
                        className = classNames + QUMENG_INTERSTITIAL_CLASS_NAME;
                    } else if (adConfig.getSubType() == 2) {
                        className = classNames + QUMENG_SPLASH_CLASS_NAME;
                    } else {
                        className = classNames + QUMENG_VIDEO_CLASS_NAME;
                    }
                }
                /*插屏*/
                else if (adConfig.getAdType() == 4) {
                    className = classNames + QUMENG_INTERSTITIAL_CLASS_NAME;
                }
                /*开屏*/
                else if (adConfig.getAdType() == 2) {
                    className = classNames + QUMENG_SPLASH_CLASS_NAME;
                }
                /*原生模板*/
                else if (adConfig.getAdType() == 5) {
                    className = classNames + QUMENG_NATIVE_CLASS_NAME;
                }
                /*原生横幅*/
                else if (adConfig.getAdType() == 7) {
                    className = classNames + QUMENG_BANNER_CLASS_NAME;
                }
                break;
            }
            // TapTap reads the render type for ad types 7, 2 and 4 but never reads the sub type,
            // so ad type 1 always gives TpRewardVideoAdapter. The branches come in a different
            // order here, which does not matter because each tests a different ad type.
            case TAPTAP: {
                /*激励视频*/
                if (adConfig.getAdType() == 1) {
                    className = classNames + TAPTAP_VIDEO_CLASS_NAME;
                }
                /*原生横幅*/
                else if (adConfig.getAdType() == 7) {
                    if (adConfig.getRenderType() == 1) {
                        className = classNames + TAPTAP_BANNER_NATIVE_CLASS_NAME;
                    } else {
                        className = classNames + TAPTAP_BANNER_CLASS_NAME;
                    }
                }
                /*开屏*/
                else if (adConfig.getAdType() == 2) {
                    if (adConfig.getRenderType() == 1) {
                        className = classNames + TAPTAP_NS_CLASS_NAME;
                    } else {
                        className = classNames + TAPTAP_SPLASH_CLASS_NAME;
                    }
                }
                /*插屏*/
                else if (adConfig.getAdType() == 4) {
                    if (adConfig.getRenderType() == 1) {
                        className = classNames + TAPTAP_NI_CLASS_NAME;
                    } else {
                        className = classNames + TAPTAP_INTERSTITIAL_CLASS_NAME;
                    }
                }
                /*原生模板*/
                else if (adConfig.getAdType() == 5) {
                    className = classNames + TAPTAP_NATIVE_CLASS_NAME;
                }
                break;
            }
            // Pangle picks by ad type alone, so two configs that differ only in sub or render type
            // get the same class.
            case PANGLE: {
                /*激励视频*/
                if (adConfig.getAdType() == 1) {
                    className = classNames + PANGLE_VIDEO_CLASS_NAME;
                }
                /*插屏*/
                else if (adConfig.getAdType() == 4) {
                    className = classNames + PANGLE_INTERSTITIAL_CLASS_NAME;
                }
                /*开屏*/
                else if (adConfig.getAdType() == 2) {
                    className = classNames + PANGLE_SPLASH_CLASS_NAME;
                }
                /*原生模板*/
                else if (adConfig.getAdType() == 5) {
                    className = classNames + PANGLE_NATIVE_CLASS_NAME;
                }
                /*原生横幅*/
                else if (adConfig.getAdType() == 7) {
                    className = classNames + PANGLE_BANNER_CLASS_NAME;
                }
                break;
            }
            // Only ad types 1, 4 and 2 are mapped; native (5) and banner (7) configs for this
            // platform resolve to null.
            case KLEVIN: {
                /*激励视频*/
                if (adConfig.getAdType() == 1) {
                    className = classNames + KLEVIN_VIDEO_CLASS_NAME;
                }
                /*插屏*/
                else if (adConfig.getAdType() == 4) {
                    className = classNames + KLEVIN_INTERSTITIAL_CLASS_NAME;
                }
                /*开屏*/
                else if (adConfig.getAdType() == 2) {
                    className = classNames + KLEVIN_SPLASH_CLASS_NAME;
                }
                break;
            }
            // Same sub type rerouting as Toutiao, with no sub type 5 branch, so ad type 1 with sub
            // type 5 gives KuaiShouRewardVideoAdapter.
            case KUAISHOU: {
                /*激励视频*/
                if (adConfig.getAdType() == 1) {
                    if (adConfig.getSubType() == 4) {
                        //快手 4:插屏
                        if (adConfig.getRenderType() == 1) {
                            className = classNames + KUAISHOU_NI_CLASS_NAME;
                        } else {
                            className = classNames + KUAISHOU_INTERSTITIAL_CLASS_NAME;
                        }
                    } else if (adConfig.getSubType() == 2) {
                        //快手 2:开屏
                        if (adConfig.getRenderType() == 1) {
                            className = classNames + KUAISHOU_NS_CLASS_NAME;
                        } else {
                            className = classNames + KUAISHOU_SPLASH_CLASS_NAME;
                        }
                    } else {
                        className = classNames + KUAISHOU_VIDEO_CLASS_NAME;
                    }
                }
                /*插屏*/
                else if (adConfig.getAdType() == 4) {
                    //快手 4:插屏
                    if (adConfig.getRenderType() == 1) {
                        className = classNames + KUAISHOU_NI_CLASS_NAME;
                    } else {
                        className = classNames + KUAISHOU_INTERSTITIAL_CLASS_NAME;
                    }
                }
                /*开屏*/
                else if (adConfig.getAdType() == 2) {
                    if (adConfig.getRenderType() == 1) {
                        className = classNames + KUAISHOU_NS_CLASS_NAME;
                    } else {
                        className = classNames + KUAISHOU_SPLASH_CLASS_NAME;
                    }
                }
                /*原生模板*/
                else if (adConfig.getAdType() == 5) {
                    className = classNames + KUAISHOU_NATIVEAD_CLASS_NAME;
                }
                /*原生横幅*/
                else if (adConfig.getAdType() == 7) {
                    // A render type other than 1 leaves null, since Kuaishou has no plain banner
                    // suffix.
                    if (adConfig.getRenderType() == 1) {
                        className = classNames + KUAISHOU_BANNER_NATIVE_CLASS_NAME;
                    }
                }
                break;
            }
            // Same structure as the KUAISHOU case. Example: ad type 4 with render type 1 gives
            // com.quatatix.baidu.BdNIAdapter, and ad type 1 with sub type 2 and render type 0
            // gives BdSplashAdAdapter.
            case BAIDU: {
                /*激励视频*/
                if (adConfig.getAdType() == 1) {
                    if (adConfig.getSubType() == 4) {
                        //百度 4:插屏
                        if (adConfig.getRenderType() == 1) {
                            className = classNames + BAIDU_NI_CLASS_NAME;
                        } else {
                            className = classNames + BAIDU_INTERSTITIAL_CLASS_NAME;
                        }
                    } else if (adConfig.getSubType() == 2) {
                        //百度 2:开屏
                        if (adConfig.getRenderType() == 1) {
                            className = classNames + BAIDU_NS_CLASS_NAME;
                        } else {
                            className = classNames + BAIDU_SPLASH_CLASS_NAME;
                        }
                    } else {
                        className = classNames + BAIDU_VIDEO_CLASS_NAME;
                    }
                }
                /*插屏*/
                else if (adConfig.getAdType() == 4) {
                    //百度 4:插屏
                    if (adConfig.getRenderType() == 1) {
                        className = classNames + BAIDU_NI_CLASS_NAME;
                    } else {
                        className = classNames + BAIDU_INTERSTITIAL_CLASS_NAME;
                    }
                }
                /*开屏*/
                else if (adConfig.getAdType() == 2) {
                    if (adConfig.getRenderType() == 1) {
                        className = classNames + BAIDU_NS_CLASS_NAME;
                    } else {
                        className = classNames + BAIDU_SPLASH_CLASS_NAME;
                    }
                }
                /*原生模板*/
                else if (adConfig.getAdType() == 5) {
                    className = classNames + BAIDU_NATIVEAD_CLASS_NAME;
                }
                /*原生横幅*/
                else if (adConfig.getAdType() == 7) {
                    // As with Kuaishou, only render type 1 gets a banner class; other render types
                    // leave null.
                    if (adConfig.getRenderType() == 1) {
                        className = classNames + BAIDU_BANNER_NATIVE_CLASS_NAME;
                    }
                }
                break;
            }
            // Same rerouting as Baidu for ad type 1, but the banner branch covers both render
            // types, choosing GroNBAdapter or GroBannerAdapter.
            case GROMORE: {
                /*激励视频*/
                if (adConfig.getAdType() == 1) {
                    if (adConfig.getSubType() == 4) {
                        //Gromore 4:插屏
                        if (adConfig.getRenderType() == 1) {
                            className = classNames + GROMORE_NI_CLASS_NAME;
                        } else {
                            className = classNames + GROMORE_INTERSTITIAL_CLASS_NAME;
                        }
                    } else if (adConfig.getSubType() == 2) {
                        //Gromore 2:开屏
                        if (adConfig.getRenderType() == 1) {
                            className = classNames + GROMORE_NS_CLASS_NAME;
                        } else {
                            className = classNames + GROMORE_SPLASH_CLASS_NAME;
                        }
                    } else {
                        className = classNames + GROMORE_VIDEO_CLASS_NAME;
                    }
                }
                /*插屏*/
                else if (adConfig.getAdType() == 4) {
                    //Gromore 4:插屏
                    if (adConfig.getRenderType() == 1) {
                        className = classNames + GROMORE_NI_CLASS_NAME;
                    } else {
                        className = classNames + GROMORE_INTERSTITIAL_CLASS_NAME;
                    }

                }
                /*开屏*/
                else if (adConfig.getAdType() == 2) {
                    if (adConfig.getRenderType() == 1) {
                        className = classNames + GROMORE_NS_CLASS_NAME;
                    } else {
                        className = classNames + GROMORE_SPLASH_CLASS_NAME;
                    }

                }
                /*原生模板*/
                else if (adConfig.getAdType() == 5) {
                    className = classNames + GROMORE_NATIVEAD_CLASS_NAME;

                }
                /*原生横幅*/
                else if (adConfig.getAdType() == 7) {
                    if (adConfig.getRenderType() == 1) {
                        className = classNames + GROMORE_BANNER_NATIVE_CLASS_NAME;
                    } else {
                        className = classNames + GROMORE_BANNER_CLASS_NAME;
                    }

                }
                break;
            }
            // The overseas platforms here (vungle, applovin, unity, ironsource, admob and max)
            // ignore subType and renderType and have no splash or native branch.
            case VUNGLE: {
                /*激励视频*/
                if (adConfig.getAdType() == 1) {
                    // Vungle reads only the ad type; a config with ad type 2 or 5 ends with a null
                    // name.
                    className = classNames + VUNGLE_VIDEO_CLASS_NAME;
                }
                /*插屏*/
                else if (adConfig.getAdType() == 4) {
                    className = classNames + VUNGLE_INTERSTITIAL_CLASS_NAME;
                }
                /*原生横幅*/
                else if (adConfig.getAdType() == 7) {
                    className = classNames + VUNGLE_BANNER_CLASS_NAME;
                }
                break;
            }
            case APPLOVIN: {
                /*激励视频*/
                if (adConfig.getAdType() == 1) {
                    className = classNames + APPLOVIN_VIDEO_CLASS_NAME;
                }
                /*插屏*/
                else if (adConfig.getAdType() == 4) {
                    className = classNames + APPLOVIN_INTERSTITIAL_CLASS_NAME;
                }
                /*原生横幅*/
                else if (adConfig.getAdType() == 7) {
                    className = classNames + APPLOVIN_BANNER_CLASS_NAME;
                }
                break;
            }
            case UNITY: {
                /*激励视频*/
                if (adConfig.getAdType() == 1) {
                    className = classNames + UNITY_VIDEO_CLASS_NAME;
                }
                /*插屏*/
                else if (adConfig.getAdType() == 4) {
                    className = classNames + UNITY_INTERSTITIAL_CLASS_NAME;
                }
                /*原生横幅*/
                else if (adConfig.getAdType() == 7) {
                    className = classNames + UNITY_BANNER_CLASS_NAME;
                }
                break;
            }
            // IronSource has no banner branch either, so ad type 7 also yields null, as do 2 and
            // 5.
            case IRONSOURCE: {
                /*激励视频*/
                if (adConfig.getAdType() == 1) {
                    className = classNames + IRONSOURCE_VIDEO_CLASS_NAME;
                }
                /*插屏*/
                else if (adConfig.getAdType() == 4) {
                    className = classNames + IRONSOURCE_INTERSTITIAL_CLASS_NAME;
                }
                break;
            }
            case ADMOB: {
                /*激励视频*/
                if (adConfig.getAdType() == 1) {
                    className = classNames + ADMOB_VIDEO_CLASS_NAME;
                }
                /*插屏*/
                else if (adConfig.getAdType() == 4) {
                    className = classNames + ADMOB_INTERSTITIAL_CLASS_NAME;
                }
                /*原生横幅*/
                else if (adConfig.getAdType() == 7) {
                    className = classNames + ADMOB_BANNER_CLASS_NAME;
                }
                break;
            }
            // A separate case from APPLOVIN here, unlike in getAdapterProxyClassName. Ad type 1
            // gives com.quatatix.applovin.AppLovinMaxRewardAdapter, while APPLOVIN gives
            // AppLovinRewardAdapter.
            case APPLOVIN_MAX: {
                /*激励视频*/
                if (adConfig.getAdType() == 1) {
                    className = classNames + APPLOVIN_MAX_VIDEO_CLASS_NAME;
                }
                /*插屏*/
                else if (adConfig.getAdType() == 4) {
                    className = classNames + APPLOVIN_MAX_INTERSTITIAL_CLASS_NAME;
                }
                /*原生横幅*/
                else if (adConfig.getAdType() == 7) {
                    className = classNames + APPLOVIN_MAX_BANNER_CLASS_NAME;
                }
                break;
            }
            // Repeats the ADMOB case line for line. If one of the two changes, the other must
            // change too, or id 33 will stop resolving to the same adapters as id 11.
            case ADMOB_SECONDARY: {
                /*激励视频*/
                if (adConfig.getAdType() == 1) {
                    className = classNames + ADMOB_VIDEO_CLASS_NAME;
                }
                /*插屏*/
                else if (adConfig.getAdType() == 4) {
                    className = classNames + ADMOB_INTERSTITIAL_CLASS_NAME;
                }
                /*原生横幅*/
                else if (adConfig.getAdType() == 7) {
                    className = classNames + ADMOB_BANNER_CLASS_NAME;
                }
                break;
            }

            // Meishu picks by ad type alone across all five formats.
            case MEISHU: {
                /*激励视频*/
                if (adConfig.getAdType() == 1) {
                    className = classNames + MEISHU_VIDEO_CLASS_NAME;
                }
                /*插屏*/
                else if (adConfig.getAdType() == 4) {
                    className = classNames + MEISHU_INTERSTITIAL_CLASS_NAME;
                }
                /*开屏*/
                else if (adConfig.getAdType() == 2) {
                    className = classNames + MEISHU_SPLASH_CLASS_NAME;
                }
                /*原生*/
                else if (adConfig.getAdType() == 5) {
                    className = classNames + MEISHU_NATIVE_CLASS_NAME;
                }
                /*原生横幅*/
                else if (adConfig.getAdType() == 7) {
                    className = classNames + MEISHU_BANNER_CLASS_NAME;
                }
                break;
            }
            // Honor also picks by ad type alone across all five formats.
            case HONOR: {
                /*激励视频*/
                if (adConfig.getAdType() == 1) {
                    className = classNames + HONOR_VIDEO_CLASS_NAME;
                }
                /*插屏*/
                else if (adConfig.getAdType() == 4) {
                    className = classNames + HONOR_INTERSTITIAL_CLASS_NAME;
                }
                /*开屏*/
                else if (adConfig.getAdType() == 2) {
                    className = classNames + HONOR_SPLASH_CLASS_NAME;
                }
                /*原生*/
                else if (adConfig.getAdType() == 5) {
                    className = classNames + HONOR_NATIVE_CLASS_NAME;
                }
                /*原生横幅*/
                else if (adConfig.getAdType() == 7) {
                    className = classNames + HONOR_BANNER_CLASS_NAME;
                }
                break;
            }

            // InMobi has no splash (2) or native (5) branch; those ad types leave null.
            case INMOBI: {
                /*激励视频*/
                if (adConfig.getAdType() == 1) {
                    className = classNames + INMOBI_VIDEO_CLASS_NAME;
                }
                /*插屏*/
                else if (adConfig.getAdType() == 4) {
                    className = classNames + INMOBI_INTERSTITIAL_CLASS_NAME;
                }
                /*原生横幅*/
                else if (adConfig.getAdType() == 7) {
                    className = classNames + INMOBI_BANNER_CLASS_NAME;
                }
                break;
            }
            // Billowlink has no banner branch, so ad type 7 leaves null.
            case BILLOWLINK: {
                /*激励视频*/
                if (adConfig.getAdType() == 1) {
                    className = classNames + BILLOWLINK_VIDEO_CLASS_NAME;
                }
                /*插屏*/
                else if (adConfig.getAdType() == 4) {
                    className = classNames + BILLOWLINK_INTERSTITIAL_CLASS_NAME;
                }
                /*开屏*/
                else if (adConfig.getAdType() == 2) {
                    className = classNames + BILLOWLINK_SPLASH_CLASS_NAME;
                }
                /*原生*/
                else if (adConfig.getAdType() == 5) {
                    className = classNames + BILLOWLINK_NATIVE_CLASS_NAME;
                }
                break;
            }
            // Same sub type rerouting as Qumeng, without a render split: ad type 1 with sub type 4
            // gives OctopusInterstitialAdapter, and with sub type 2 it gives
            // OctopusSplashAdAdapter.
            case OCTOPUS: {
                /*激励视频*/
                if (adConfig.getAdType() == 1) {
                    if (adConfig.getSubType() == 4) {
                        className = classNames + OCTOPUS_INTERSTITIAL_CLASS_NAME;
                    } else if (adConfig.getSubType() == 2) {
                        className = classNames + OCTOPUS_SPLASH_CLASS_NAME;
                    } else {
                        className = classNames + OCTOPUS_VIDEO_CLASS_NAME;
                    }
                }
                /*插屏*/
                else if (adConfig.getAdType() == 4) {
                    className = classNames + OCTOPUS_INTERSTITIAL_CLASS_NAME;
                }
                /*开屏*/
                else if (adConfig.getAdType() == 2) {
                    className = classNames + OCTOPUS_SPLASH_CLASS_NAME;
                }
                /*原生*/
                else if (adConfig.getAdType() == 5) {
                    className = classNames + OCTOPUS_NATIVE_CLASS_NAME;
                }
                /*原生横幅*/
                else if (adConfig.getAdType() == 7) {
                    className = classNames + OCTOPUS_BANNER_CLASS_NAME;
                }
                break;
            }
            // Bayes follows the Octopus pattern exactly, with the bayes suffixes in place of the
            // octopus ones.
            case BAYES: {
                /*激励视频*/
                if (adConfig.getAdType() == 1) {
                    if (adConfig.getSubType() == 4) {
                        className = classNames + BAYES_INTERSTITIAL_CLASS_NAME;
                    } else if (adConfig.getSubType() == 2) {
                        className = classNames + BAYES_SPLASH_CLASS_NAME;
                    } else {
                        className = classNames + BAYES_VIDEO_CLASS_NAME;
                    }
                }
                /*插屏*/
                else if (adConfig.getAdType() == 4) {
                    className = classNames + BAYES_INTERSTITIAL_CLASS_NAME;
                }
                /*开屏*/
                else if (adConfig.getAdType() == 2) {
                    className = classNames + BAYES_SPLASH_CLASS_NAME;
                }
                /*原生*/
                else if (adConfig.getAdType() == 5) {
                    className = classNames + BAYES_NATIVE_CLASS_NAME;
                }
                /*原生横幅*/
                else if (adConfig.getAdType() == 7) {
                    className = classNames + BAYES_BANNER_CLASS_NAME;
                }
                break;
            }
            // With only two adapters, each branch picks splash or native. Sub type 5 sends ad
            // types 1, 2 and 4 to the native adapter. Ad type 2 falls back to splash, but ad type
            // 4 with any other sub type, and ad type 1 with sub types other than 5 or 2, leave
            // null. Ad type 7 is not mapped.
            case MTBEIZI: {
                /*开屏*/
                if (adConfig.getAdType() == 2) {
                    if (adConfig.getSubType() == 5) {
                        className = classNames + MTBEIZI_NATIVE_CLASS_NAME;
                    } else {
                        className = classNames + MTBEIZI_SPLASH_CLASS_NAME;
                    }
                }
                /*原生*/
                else if (adConfig.getAdType() == 5) {
                    className = classNames + MTBEIZI_NATIVE_CLASS_NAME;
                } else if (adConfig.getAdType() == 4) {
                    if (adConfig.getSubType() == 5) {
                        className = classNames + MTBEIZI_NATIVE_CLASS_NAME;
                    }
                } else if (adConfig.getAdType() == 1) {
                    // Sub type 4 is not handled here, unlike most platforms, so ad type 1 with sub
                    // type 4 leaves null for MTBEIZI.
                    if (adConfig.getSubType() == 5) {
                        className = classNames + MTBEIZI_NATIVE_CLASS_NAME;
                    } else if (adConfig.getSubType() == 2) {
                        className = classNames + MTBEIZI_SPLASH_CLASS_NAME;
                    }
                }
                break;
            }
            // Mirrors the KUAISHOU case branch for branch with the mtkuaishou suffixes, including
            // the null result for banners whose render type is not 1.
            case MT_KUAISHOU: {
                /*激励视频*/
                if (adConfig.getAdType() == 1) {
                    if (adConfig.getSubType() == 4) {
                        //快手 4:插屏
                        if (adConfig.getRenderType() == 1) {
                            className = classNames + MTKUAISHOU_NI_CLASS_NAME;
                        } else {
                            className = classNames + MTKUAISHOU_INTERSTITIAL_CLASS_NAME;
                        }
                    } else if (adConfig.getSubType() == 2) {
                        //快手 2:开屏
                        if (adConfig.getRenderType() == 1) {
                            className = classNames + MTKUAISHOU_NS_CLASS_NAME;
                        } else {
                            className = classNames + MTKUAISHOU_SPLASH_CLASS_NAME;
                        }
                    } else {
                        className = classNames + MTKUAISHOU_VIDEO_CLASS_NAME;
                    }
                }
                /*插屏*/
                else if (adConfig.getAdType() == 4) {
                    //快手 4:插屏
                    if (adConfig.getRenderType() == 1) {
                        className = classNames + MTKUAISHOU_NI_CLASS_NAME;
                    } else {
                        className = classNames + MTKUAISHOU_INTERSTITIAL_CLASS_NAME;
                    }
                }
                /*开屏*/
                else if (adConfig.getAdType() == 2) {
                    if (adConfig.getRenderType() == 1) {
                        className = classNames + MTKUAISHOU_NS_CLASS_NAME;
                    } else {
                        className = classNames + MTKUAISHOU_SPLASH_CLASS_NAME;
                    }
                }
                /*原生模板*/
                else if (adConfig.getAdType() == 5) {
                    className = classNames + MTKUAISHOU_NATIVEAD_CLASS_NAME;
                }
                /*原生横幅*/
                else if (adConfig.getAdType() == 7) {
                    if (adConfig.getRenderType() == 1) {
                        className = classNames + MTKUAISHOU_BANNER_NATIVE_CLASS_NAME;
                    }
                }
                break;
            }
            // Mirrors the GDT case branch for branch with the mtgdt suffixes. Sub type 5 wins over
            // the render split in ad types 1, 4 and 2, and banners cover both render types.
            case MTGDT: {
                /*激励视频*/
                if (adConfig.getAdType() == 1) {
                    if (adConfig.getSubType() == 4) {
                        //广点通 4:插屏
                        if (adConfig.getRenderType() == 1) {
                            className = classNames + MTGDT_NI_CLASS_NAME;
                        } else {
                            className = classNames + MTGDT_INTERSTITIAL_CLASS_NAME;
                        }
                    } else if (adConfig.getSubType() == 2) {
                        //广点通 2:开屏
                        if (adConfig.getRenderType() == 1) {
                            className = classNames + MTGDT_NS_CLASS_NAME;
                        } else {
                            className = classNames + MTGDT_SPLASH_CLASS_NAME;
                        }
                    } else if (adConfig.getSubType() == 5) {
                        //广点通 5:原生
                        className = classNames + MTGDT_NATIVEAD_CLASS_NAME;
                    } else {
                        className = classNames + MTGDT_VIDEO_CLASS_NAME;
                    }
                }
                /*插屏*/
                else if (adConfig.getAdType() == 4) {
                    if (adConfig.getSubType() == 5) {
                        //广点通 5:原生
                        className = classNames + MTGDT_NATIVEAD_CLASS_NAME;
                    } else if (adConfig.getRenderType() == 1) {
                        className = classNames + MTGDT_NI_CLASS_NAME;
                    } else {
                        className = classNames + MTGDT_INTERSTITIAL_CLASS_NAME;
                    }
                }
                /*开屏*/
                else if (adConfig.getAdType() == 2) {
                    if (adConfig.getSubType() == 5) {
                        //广点通 5:原生
                        className = classNames + MTGDT_NATIVEAD_CLASS_NAME;
                    } else if (adConfig.getRenderType() == 1) {
                        className = classNames + MTGDT_NS_CLASS_NAME;
                    } else {
                        className = classNames + MTGDT_SPLASH_CLASS_NAME;
                    }
                }
                /*原生模板*/
                else if (adConfig.getAdType() == 5) {
                    className = classNames + MTGDT_NATIVEAD_CLASS_NAME;
                }
                /*原生横幅*/
                else if (adConfig.getAdType() == 7) {
                    if (adConfig.getRenderType() == 1) {
                        className = classNames + MTGDT_BANNER_NATIVE_CLASS_NAME;
                    } else {
                        className = classNames + MTGDT_BANNER_CLASS_NAME;
                    }
                }
                break;
            }
        }
        // Logs every non-custom lookup that reached the switch, including a null result, which
        // string concatenation prints as "null". A missing mapping therefore shows up in the log
        // as a null class name.
        WMLogUtil.i(WMLogUtil.TAG, "find " + adConfig.getPlatformName() + " adapter class name " + className);
        return className;
    }

    /**
     * Every listed id returns 39000 and any other id returns -1. The four case groups are separate
     * but return the same value, so moving an id between groups changes nothing. OCTOPUS (41) and
     * BAYES (42) are not listed, so they get -1 even though both resolve to proxy and adapter
     * names.
     */
    public static int getPlatformCode(int platformId) {
        switch (platformId) {
            case TOUTIAO:
            case GDT:
            case KUAISHOU:
            case KLEVIN: {
                return 39000;
            }
            case BAIDU:
            case GROMORE:
            case OPPO:
            case OPPO_ALT:
            case CHANNEL_24:
            case HUAWEI_LITE:
            case HUAWEI:
            case VIVO:
            case MIMO:
            case ADSCOPE:
            case QUMENG:
            case TAPTAP:
            case PANGLE:
            case APPLOVIN_MAX:
            case MTBEIZI:
            case MTGDT:
            case MT_KUAISHOU: {
                return 39000;
            }

            case MEISHU:
            case HONOR:
            case INMOBI:
            case BILLOWLINK:
            case ADMOB_SECONDARY: {
                return 39000;
            }

            case SIGMOB:
            case ADMOB:
            case MINTEGRAL:
            case VUNGLE:
            case APPLOVIN:
            case UNITY:
            case IRONSOURCE:
            case CHANNEL_12:
            case CHANNEL_15:
            case CHANNEL_18:
            case SPECIAL_998:
            case SPECIAL_999: {
                return 39000;
            }
            default:
                // Also reached for ids no constant declares, such as 2 or 40.
                return -1;
        }
    }

    /**
     * The init class of a built-in adapter is the platform's proxy, so it depends only on the
     * platform id and ignores the ad, sub and render types. A custom config returns
     * getCustomAdapterInitClassName() instead, without logging, and a null config gives null.
     */
    public static String getAdapterInitClassName(AdConfig2 adConfig) {
        if (adConfig == null) {
            return null;
        }
        if (adConfig.isCustomAdapter()) {
            return adConfig.getCustomAdapterInitClassName();
        }
        // Delegates to getAdapterProxyClassName, which does its own package derivation and returns
        // null for CHANNEL_12, 15, 18 and ids with no case. That null is logged below and
        // returned.
        String className = getAdapterProxyClassName(adConfig.getPlatformId());
        WMLogUtil.i(WMLogUtil.TAG, "find " + adConfig.getPlatformName() + " adapter init class name " + className);
        return className;
    }

    /**
     * True only for 16 and 46. The two ids resolve to different packages (gdt and mtgdt) but are
     * treated here as one channel.
     */
    public static boolean isGdtChannel(int adPlatformId) {
        return adPlatformId == GDT || adPlatformId == MTGDT;
    }

    /**
     * True only for 19 and 45, which likewise resolve to separate kuaishou and mtkuaishou
     * packages.
     */
    public static boolean isKuaishouChannel(int adPlatformId) {
        return adPlatformId == KUAISHOU || adPlatformId == MT_KUAISHOU;
    }
}
