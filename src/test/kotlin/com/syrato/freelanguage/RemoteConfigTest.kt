/*
 * Tests TApp.fetchRemoteConfig against values set through AppTest's remoteConfig helper. A fetch
 * gives ad sources to the shared loaders, stores values in TApp.sp and sets static fields on
 * TranslateActivity and MainActivity; reset clears the config and puts those fields back after
 * each test.
 */
package com.syrato.freelanguage

import ad.fullscreen.FullScreenAdLoader
import app.ad.nativead.NativeAdLoader
import com.syrato.freelanguage.ui.MainActivity
import com.syrato.freelanguage.ui.translate.TranslateActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest : AppTest() {
    @After
    fun reset() {
        clearRemoteConfig()
        // what these fetches set in memory would start afresh with the next process
        TranslateActivity.translateInterval = 2
        MainActivity.adFrequency = 0
    }

    private fun fetch() {
        TApp.tApp.fetchRemoteConfig()
        // settle lets the fetch callbacks run before anything is checked.
        settle()
    }

    @Test
    fun fetchAppliesAndStoresTheValues() {
        // ad_start gets an empty source list, and ad_home one pangle native source with id h.
        val content = """{"ad_start": {"ad_sources": []}, "ad_home": {"ad_sources": [{"source_name": "pangle", "weights": 1, "format": "native", "id": "h"}]}, "ad_imp_times": 3, "ad_click_times": 1}"""
        remoteConfig("""{"translate_ad_control": {"content": $content}, "translate_interval": "3", "vpn_servers": "",
            "vpn_switch": "1", "reffer": "1", "ip_c": "open", "frequency": -5}""")
        // The empty vpn_servers value in the fetch leaves this stored "[]" unchanged.
        TApp.sp.edit().putString("vpn_servers", "[]").apply()
        // isIpAllowed is false before the fetch and true after ip_c "open" is applied.
        assertFalse(TApp.tApp.isIpAllowed)
        fetch()
        assertEquals(listOf("h"), NativeAdLoader.homeLoader.adItems().map { it.id })
        assertTrue(FullScreenAdLoader.startLoader.adItems().isEmpty())
        // The content is stored re-serialised, so it is compared through JSONObject's toString.
        assertEquals(JSONObject(content).toString(), TApp.sp.getString("translate_ad_control", null))
        // translate_interval arrives as the string "3" and is stored and set as an int.
        assertEquals(3, TranslateActivity.translateInterval)
        assertEquals(3, TApp.sp.getInt("translate_interval", 0))
        assertEquals("[]", TApp.sp.getString("vpn_servers", null))
        assertEquals("1", TApp.sp.getString("vpn_switch", null))
        assertTrue(TApp.tApp.isIpAllowed)
        // reffer is stored under fb_referrer.
        assertEquals("1", TApp.sp.getString("fb_referrer", null))
        // A frequency of -5 is stored and applied as 0.
        assertEquals(0L, TApp.sp.getLong("frequency", -1))
        assertEquals(0L, MainActivity.adFrequency)
    }

    @Test
    fun aMalformedAdConfigOrNoBackendChangesNothing() {
        val stored = TApp.sp.getString("translate_ad_control", null)
        // A non-JSON ad config is ignored: the start loader keeps local-start-open first and the
        // stored value is unchanged, while frequency 2 from the same fetch still applies.
        remoteConfig("""{"translate_ad_control": "{not json", "frequency": 2}""")
        fetch()
        assertEquals("local-start-open", FullScreenAdLoader.startLoader.adItems()[0].id)
        assertEquals(stored, TApp.sp.getString("translate_ad_control", null))
        assertEquals(2L, MainActivity.adFrequency)

        // With no backend config the fetch fails and logs that under Translate_RemoteConfig, and
        // the stored frequency of 9 is kept.
        clearRemoteConfig()
        TApp.sp.edit().putLong("frequency", 9).apply()
        fetch()
        assertTrue(ShadowLog.getLogsForTag("Translate_RemoteConfig").any { it.msg == "Config params updated failed" })
        assertEquals(9L, TApp.sp.getLong("frequency", -1))
    }
}
