/*
 * Tests TApp's install-referrer handling against a store faked in Robolectric. store installs the
 * store package, registers its referrer service for the bind intent and binds a stub that answers
 * with the current referrer text and fixed timestamps. The app stores the answer as JSON under
 * referrer, together with referrer_time, and sets fb_user for some sources. ask clears both
 * values, requests again and returns the flag.
 */
package com.syrato.freelanguage

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.syrato.freelanguage.host.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReferrerTest : AppTest() {
    private var referrer = ""

    /** Plays the store's part: its install referrer service answers with [referrer]. */
    private fun store() {
        val app = RuntimeEnvironment.getApplication()
        // The install, the resolve entry and the bound stub below all use this one component.
        val service = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = service.packageName
            @Suppress("DEPRECATION")
            versionCode = 83_000_000
            applicationInfo = ApplicationInfo().apply { packageName = service.packageName }
        })
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = service.packageName; name = service.className } })
        shadowOf(app).setComponentNameAndServiceForBindService(service, object : IGetInstallReferrerService.Stub() {
            // The stub returns the current referrer text with fixed click and install timestamps
            // of 100 and 200 seconds.
            override fun c(request: Bundle) = Bundle().apply {
                putString("install_referrer", referrer)
                putLong("referrer_click_timestamp_seconds", 100)
                putLong("install_begin_timestamp_seconds", 200)
                putString("install_version", "1.0")
            }
        })
    }

    private fun ask(from: String): Boolean {
        referrer = from
        // Removing referrer and zeroing referrer_time lets the request run again; a time less than
        // 90 days old blocks it, as tested below.
        TApp.sp.edit().remove("referrer").putLong("referrer_time", 0).apply()
        TApp.tApp.requestInstallReferrer()
        // The wait is capped at 3 seconds and its result is ignored, so if nothing gets stored the
        // previous fb_user value is returned.
        Host.runUntil(3) { TApp.sp.contains("referrer") }
        return TApp.sp.getBoolean("fb_user", false)
    }

    @Test
    fun theStoreReferrerIsStoredAtStart() {
        referrer = "utm_source=fb4a"
        store()
        home()
        assertTrue(Host.runUntil { TApp.sp.contains("referrer") })
        val json = JSONObject(TApp.sp.getString("referrer", null)!!)
        // The stored JSON uses its own keys: the referrer text under ankays, the click time under
        // piangle and the install start under kilcket.
        assertEquals("utm_source=fb4a", json.getString("ankays"))
        assertEquals(100, json.getLong("piangle"))
        assertEquals(200, json.getLong("kilcket"))
        assertTrue(TApp.sp.getLong("referrer_time", 0) > 0)
        assertTrue(TApp.fbUser)
    }

    @Test
    fun facebookReferrersMarkFacebookUsersAndNothingIsAskedWithin90Days() {
        store()
        // Upper-case FACEBOOK marks a user, while upper-case FB4A does not, although lower-case
        // fb4a does in the test above.
        assertTrue(ask("utm_source=FACEBOOK_ads"))
        assertFalse(ask("utm_source=google"))
        assertFalse(ask("utm_source=FB4A"))

        referrer = "utm_source=fb4a"
        // 89 days in milliseconds is about 7.69e9, more than an Int can hold, hence the 89L. That
        // time is still inside 90 days, so no request is made and referrer stays absent.
        TApp.sp.edit().remove("referrer").putLong("referrer_time", System.currentTimeMillis() - 89L * 24 * 3600 * 1000).apply()
        TApp.tApp.requestInstallReferrer()
        settle()
        assertFalse(TApp.sp.contains("referrer"))
    }

    @Test
    fun withoutAStoreNothingBreaks() {
        // With no store installed, the request fails without a crash, nothing is stored and
        // fb_user stays false.
        home()
        settle()
        assertFalse(TApp.sp.contains("referrer"))
        assertFalse(TApp.fbUser)
    }
}
