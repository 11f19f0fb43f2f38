/*
 * Tests the full-screen and native ad loaders, using AppTest's home() and settle() helpers and
 * Host's looper loop. Each helper builds a loader for the placement "ad_test", gives it items,
 * starts a load and runs the looper until the returned job completes, then reads the ad the loader
 * counts as valid. The tests check source order and fallback, expiry after an hour, that a show
 * consumes the ad and counts in show_time, and the daily show and click limits kept in TApp.sp.
 */
package com.syrato.freelanguage

import ad.fullscreen.AdmobAppOpenAd
import ad.fullscreen.AdmobInterstitialAd
import ad.fullscreen.BaseFullScreenAd
import ad.fullscreen.FullScreenAdListener
import ad.fullscreen.FullScreenAdLoader
import ad.fullscreen.PangleInterstitialAd
import app.ad.nativead.AdmobNativeAd
import app.ad.nativead.NativeAdBase
import app.ad.nativead.NativeAdLoader
import app.ad.nativead.PangleNativeAd
import com.syrato.freelanguage.data.AdItem
import com.syrato.freelanguage.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdsTest : AppTest() {
    /**
     * Every item has weight 1, and the format defaults to interstitial.
     */
    private fun item(source: String, id: String, format: String = "interstitial") = AdItem(source, 1, format, id)

    private fun fullScreenLoader(vararg items: AdItem) = FullScreenAdLoader("ad_test").apply {
        setAdItems(items.toList())
        // A null job means no load was started, so there is nothing to wait for.
        loadAd()?.let { job -> assertTrue(Host.runUntil { job.isCompleted }) }
    }

    private fun fullScreen(vararg items: AdItem): BaseFullScreenAd? = fullScreenLoader(*items).validCurrentAd

    private fun nativeLoader(vararg items: AdItem) = NativeAdLoader("ad_test").apply {
        setAdItems(items.toList())
        requestAd()?.let { job -> assertTrue(Host.runUntil { job.isCompleted }) }
    }

    private fun native(vararg items: AdItem): NativeAdBase? = nativeLoader(*items).currentAdIfValid()

    @Test
    fun sourcesAreTriedInOrderAndTheFirstThatLoadsIsKept() {
        // An empty id is passed over, so the pangle item loads first and the later admob item is
        // never used.
        assertTrue(fullScreen(item("admob", ""), item("pangle", "p"), item("admob", "a")) is PangleInterstitialAd)
        // An unknown source name falls back to an AdMob interstitial.
        assertTrue(fullScreen(item("other", "x"), item("pangle", "p")) is AdmobInterstitialAd)
        // The format "open" gives an app-open ad instead of an interstitial.
        assertTrue(fullScreen(item("admob", "o", "open")) is AdmobAppOpenAd)
        // When every id is empty, no ad loads and the result is null.
        assertNull(fullScreen(item("admob", ""), item("pangle", "")))
        // Native loads follow the same rules: an empty id is skipped and an unknown source is
        // treated as AdMob.
        assertTrue(native(item("pangle", ""), item("admob", "n")) is AdmobNativeAd)
        assertTrue(native(item("pangle", "n")) is PangleNativeAd)
        assertTrue(native(item("other", "n")) is AdmobNativeAd)
    }

    @Test
    fun aShownOrHourOldAdIsNotReusedAndEachShowCounts() {
        val loader = fullScreenLoader(item("admob", "a"))
        // Moving the load time back by 3,600,000 ms (one hour) makes the ad too old to count as
        // valid.
        loader.validCurrentAd!!.loadTimeMillis -= 3_600_000
        assertNull(loader.validCurrentAd)
        loader.loadAd()?.let { job -> assertTrue(Host.runUntil { job.isCompleted }) }
        val screen = home()
        val shows = TApp.sp.getInt("show_time", 0)
        // Showing consumes the ad, so it no longer counts as valid afterwards.
        loader.validCurrentAd!!.show(screen)
        assertNull(loader.validCurrentAd)
        // The show counter is read only after the looper has run, because the increment lands
        // after show returns.
        settle()
        assertEquals(shows + 1, TApp.sp.getInt("show_time", 0))

        val natives = nativeLoader(item("admob", "n"))
        natives.currentAdIfValid()!!.lastLoadTime -= 3_600_000
        assertNull(natives.currentAdIfValid())
    }

    @Test
    fun dailyLimitsStopLoadsAndShows() {
        val loaded = fullScreenLoader(item("admob", "a")).validCurrentAd!!
        // 30 shows reach the impression limit, so neither loader yields an ad.
        TApp.sp.edit().putInt("show_time", 30).apply() // ad_imp_times of the bundled config
        assertNull(fullScreen(item("admob", "a")))
        assertNull(native(item("admob", "n")))
        // With shows back at 0, 5 clicks reach the click limit on their own.
        TApp.sp.edit().putInt("show_time", 0).putInt("click_time", 5).apply() // ad_click_times
        assertNull(fullScreen(item("admob", "a")))
        var failure = ""
        // An ad loaded before the limit was reached still refuses to show and reports its reason
        // through onShowFailed.
        loaded.show(home(), object : FullScreenAdListener() {
            override fun onShowFailed(code: Int, message: String) { failure = message }
            override fun onDismissed() {}
        })
        assertEquals("Arrive limit", failure)
        // 4 clicks is one under the limit, so loads succeed again.
        TApp.sp.edit().putInt("click_time", 4).apply()
        assertTrue(fullScreen(item("admob", "a")) != null)
    }
}
