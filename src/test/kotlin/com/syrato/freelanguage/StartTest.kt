/*
 * Checks the app's launch path and what it keeps in shared preferences: the first start stores the
 * bundled ad setup and a default language, and the start ad leads once to the home screen. Back
 * ads follow the remote-config frequency, daily counters reset on a new date, and a return from
 * the background shows the splash again only after a long enough absence. Counters such as
 * show_time are read straight from TApp.sp, and time away is driven with Host.leave, Host.comeBack
 * and real sleeps.
 */
package com.syrato.freelanguage

import ad.fullscreen.FullScreenAdLoader
import android.Manifest
import android.view.View
import android.widget.FrameLayout
import com.syrato.freelanguage.host.Host
import com.syrato.freelanguage.ui.MainActivity
import com.syrato.freelanguage.ui.SettingsActivity
import com.syrato.freelanguage.ui.StartActivity
import com.syrato.freelanguage.ui.translate.CameraActivity
import com.syrato.freelanguage.ui.translate.TranslateActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun launcherShowsTheStartAdAndReachesTheHomeScreenOnce() {
        val start = Host.start() as StartActivity
        // On a first start the bundled raw ad file is stored as text under translate_ad_control
        // and parsed into the loader's cache, whose start placement lists local-start-open first.
        assertEquals(start.resources.openRawResource(R.raw.local_ad_release).bufferedReader().readText(),
            TApp.sp.getString("translate_ad_control", null))
        assertEquals("local-start-open", FullScreenAdLoader.cachedAdInfo!!.ad_start!!.ad_sources!![0].id)
        // With nothing stored, the source language defaults to en.
        assertEquals("en", TApp.sp.getString("origin_country", null))
        assertTrue(Host.runUntil { Host.top is MainActivity })
        // The start screen is gone once home is on top; settling afterwards shows no second launch
        // finishes the home screen.
        assertTrue(start.isDestroyed)
        settle()
        assertTrue(Host.top is MainActivity && !(Host.top.isFinishing))
        // the start ad and the home native ad were shown; the back ad is preloaded
        assertEquals(2, TApp.sp.getInt("show_time", 0))
        assertEquals(1, (Host.top.view(R.id.ad_wrapper) as FrameLayout).childCount)
        assertNotNull(FullScreenAdLoader.backLoader.validCurrentAd)
        // With no remote config the VPN entry stays hidden; VpnTest shows it through ip_c.
        assertEquals(View.GONE, Host.top.view(R.id.vpn).visibility)
    }

    @Test
    fun homeEntriesOpenTheirScreensAndTheBackAdFollowsTheFrequency() {
        // remoteConfig sets a system property, so it is cleared in finally or it would leak into
        // later tests in the same process.
        remoteConfig("""{"frequency": 1}""")
        try {
            home()
            tapTo<SettingsActivity>(R.id.settings).finish()
            assertTrue(Host.runUntil { Host.top is MainActivity })
            // Read after the settings round trip, so only the two translate returns are measured.
            val shows = TApp.sp.getInt("show_time", 0)
            tapTo<TranslateActivity>(R.id.translate).finish()
            assertTrue(Host.runUntil { Host.top is MainActivity })
            settle()
            assertEquals(shows, TApp.sp.getInt("show_time", 0)) // 1st return: 1 % 2 != 0
            tapTo<TranslateActivity>(R.id.translate).finish()
            assertTrue(Host.runUntil { Host.top is MainActivity })
            settle()
            assertEquals(shows + 1, TApp.sp.getInt("show_time", 0)) // 2nd return shows the back ad
        } finally {
            clearRemoteConfig()
        }
    }

    @Test
    fun dailyCountersResetOnANewDayOnly() {
        // Built in yyyy-MM-dd, the form the app stores, so the two can be compared as text.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        // A past date with non-zero counters stands for an earlier day's use; commit writes at
        // once so onCreate reads it.
        TApp.sp.edit().putString("last_open_app_time", "2020-01-01").putInt("show_time", 7).putInt("click_time", 3).commit()
        TApp.tApp.onCreate() // the next start of the app
        assertEquals(0, TApp.sp.getInt("show_time", -1))
        assertEquals(0, TApp.sp.getInt("click_time", -1))
        assertEquals(today, TApp.sp.getString("last_open_app_time", null))
        // A restart on the same day: show_time 7 survives because the stored date now equals
        // today.
        TApp.sp.edit().putInt("show_time", 7).commit()
        TApp.tApp.onCreate()
        assertEquals(7, TApp.sp.getInt("show_time", -1))
    }

    @Test
    fun theReturnSplashFollowsThreeSecondsAwayButNotWhileAPictureIsChosen() {
        val app = home().application
        val splash = { shadowOf(app).peekNextStartedActivity()?.component?.className == StartActivity::class.java.name }
        // Thread.sleep passes real time, so the absence is measured by the wall clock: 500 ms
        // stays under three seconds and 3500 ms goes over.
        Host.leave()
        Thread.sleep(500)
        Host.comeBack()
        assertFalse(splash())

        Host.leave()
        Thread.sleep(3500)
        Host.comeBack()
        assertTrue(splash())
        // The splash then ends by itself, leaving home on top with no further splash queued.
        assertTrue(Host.runUntil { Host.top is MainActivity && !splash() })

        // Granting CAMERA lets the camera screen open without a prompt; after the picture tap,
        // even a 3.5 s absence brings no splash.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        tapTo<CameraActivity>(R.id.camera).view(R.id.picture).performClick()
        settle()
        Host.leave()
        Thread.sleep(3500)
        Host.comeBack()
        assertFalse(splash())
    }
}
