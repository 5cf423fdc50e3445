/*
 * Checks the fixed tables that turn an ad source's platform id, ad type, sub type and render type
 * into adapter, proxy and init class names and a platform code. Unknown ids such as 3 and unmapped
 * combinations give null, or -1 for the code, while a source that names its own adapter class gets
 * that class back.
 */
package com.quatatix.vivatb.utils

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quatatix.vivatb.strategy.AdConfig2
import com.quatatix.vivatb.utils.AdapterClassNames.getAdapterClassName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AdapterClassNamesTest {
    /**
     * A custom source's init class is the adapter name plus ".Init"; the platform name is "p" plus
     * the id.
     */
    private fun config(id: Int, adType: Int = 1, subType: Int = 0, renderType: Int = 0, custom: String? = null) =
        AdConfig2(id, "p$id", adType, subType, renderType, custom, custom?.let { "$it.Init" })

    @Test
    fun proxyAndInitClassNames() {
        assertEquals("com.quatatix.mtg.MintegralAdapterProxy", AdapterClassNames.getAdapterProxyClassName(AdapterClassNames.MINTEGRAL))
        assertEquals("com.quatatix.sigmob.SigAdapterProxy", AdapterClassNames.getAdapterProxyClassName(AdapterClassNames.SPECIAL_999))
        assertEquals("com.quatatix.vivo.ViAdapterProxy", AdapterClassNames.getAdapterProxyClassName(AdapterClassNames.CHANNEL_24))
        // A known platform may still have no proxy class and give null, as an unknown id does.
        assertNull(AdapterClassNames.getAdapterProxyClassName(AdapterClassNames.CHANNEL_12))
        assertNull(AdapterClassNames.getAdapterProxyClassName(3))
        assertEquals("com.quatatix.huaweilite.HwAdapterProxy", AdapterClassNames.getAdapterInitClassName(config(AdapterClassNames.HUAWEI_LITE)))
        // For a custom source the init class it names is returned unchanged.
        assertEquals("my.Adapter.Init", AdapterClassNames.getAdapterInitClassName(config(AdapterClassNames.GDT, custom = "my.Adapter")))
        assertNull(AdapterClassNames.getAdapterInitClassName(null))
    }

    @Test
    fun adapterClassNameByPlatformAndAdType() {
        // Each case pairs a source with the class expected for it; for example MINTEGRAL gives one
        // class for ad type 4 with render type 1 and another for ad type 2, while KUAISHOU with ad
        // type 7 and ADSCOPE with ad type 1 have none.
        val cases = listOf(
            config(AdapterClassNames.MINTEGRAL, adType = 4, renderType = 1) to "com.quatatix.mtg.MintegralNIAdapter",
            config(AdapterClassNames.MINTEGRAL, adType = 2) to "com.quatatix.mtg.MintegralSplashAdAdapter",
            config(AdapterClassNames.SPECIAL_998, adType = 1, subType = 2, renderType = 1) to "com.quatatix.sigmob.SigNSAdapter",
            config(AdapterClassNames.SIGMOB, adType = 4, subType = 5, renderType = 1) to "com.quatatix.sigmob.SigNativeAdAdapter",
            config(AdapterClassNames.TOUTIAO, adType = 1, subType = 5) to "com.quatatix.toutiao.TouTiaoRewardVideoAdapter",
            config(AdapterClassNames.GDT, adType = 7) to "com.quatatix.gdt.GDTBannerAdapter",
            config(AdapterClassNames.MTGDT, adType = 7, renderType = 1) to "com.quatatix.mtgdt.GDTNBAdapter",
            config(AdapterClassNames.CHANNEL_24, adType = 5) to "com.quatatix.vivo.ViNativeAdAdapter",
            config(AdapterClassNames.ADMOB_SECONDARY, adType = 4) to "com.quatatix.admob.AdmobInterstitialAdapter",
            config(AdapterClassNames.VUNGLE, adType = 1) to "com.quatatix.vungle.VungleRewardVideoAdapter",
            config(AdapterClassNames.KUAISHOU, adType = 7) to null,
            config(AdapterClassNames.ADSCOPE, adType = 1) to null,
            config(3, adType = 1) to null,
            config(AdapterClassNames.GDT, custom = "my.Adapter") to "my.Adapter",
        )
        // The message names platform and ad type, so a failing case can be found in the list.
        cases.forEach { (config, expected) ->
            assertEquals("${config.platformId}/${config.adType}", expected, getAdapterClassName(config))
        }
        assertNull(getAdapterClassName(null))
    }

    @Test
    fun platformCodes() {
        // Several platforms share the code 39000; an unknown id gives -1.
        assertEquals(39000, AdapterClassNames.getPlatformCode(AdapterClassNames.GDT))
        assertEquals(39000, AdapterClassNames.getPlatformCode(AdapterClassNames.CHANNEL_12))
        assertEquals(39000, AdapterClassNames.getPlatformCode(AdapterClassNames.SPECIAL_998))
        assertEquals(-1, AdapterClassNames.getPlatformCode(3))
    }
}
