/*
 * Drives the settings screen through Robolectric: each test goes home, taps the settings entry and
 * then checks the intents its rows start, the toasts shown when no app answers them, and the
 * privacy screen's web pages. Intents that leave the app are read back from Host.external after
 * each tap. An app that answers an intent is faked by registering a resolve entry with the shadow
 * package manager before the tap.
 */
package com.syrato.freelanguage

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.syrato.freelanguage.host.Host
import com.syrato.freelanguage.ui.MainActivity
import com.syrato.freelanguage.ui.PrivacyActivity
import com.syrato.freelanguage.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {
    /**
     * home() must come first, since the shadow is taken from the top screen's application; the
     * check stays on for the rest of the test, so every later start needs an answer registered
     * with answer().
     */
    private fun settings(): SettingsActivity {
        home()
        shadowOf(Host.top.application).checkActivities(true) // an intent nothing answers fails, as on a device
        return tapTo(R.id.settings)
    }

    /**
     * Registers an activity of other.app as resolving the intent, so a start of an equal intent
     * passes the activity check instead of failing.
     */
    private fun answer(intent: Intent) = shadowOf(Host.top.packageManager).addResolveInfoForIntent(intent,
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "other.app"; name = "other.app.Main" } })

    /**
     * Clearing first keeps intents from earlier taps out of the answer; the result is null when
     * the tap recorded nothing, as when its start failed.
     */
    private fun tapForIntent(id: Int): Intent? {
        Host.external.clear()
        Host.top.view(id).performClick()
        settle()
        return Host.external.lastOrNull()
    }

    @Test
    fun shareFeedbackUpdatePrivacyAndBack() {
        val screen = settings()
        // The chooser itself is what gets started, so the chooser, not the inner ACTION_SEND, must
        // be answered.
        answer(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain"), "Share Translate All Free"))
        val share = tapForIntent(R.id.share)!!
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        @Suppress("DEPRECATION")
        val send = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", send.type)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=" + screen.packageName))

        answer(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")))
        val mail = tapForIntent(R.id.feedback)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])

        // The update row aims at the market link and pins the Play Store package, which the
        // recorded intent must carry.
        answer(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${screen.packageName}")).setPackage("com.android.vending"))
        assertEquals("com.android.vending", tapForIntent(R.id.update)!!.`package`)

        // Back on privacy returns to settings and back on settings returns home, so each back
        // button finishes only its own screen.
        tapTo<PrivacyActivity>(R.id.privacy).view(R.id.back).performClick()
        assertTrue(Host.runUntil { Host.top is SettingsActivity })
        screen.view(R.id.back).performClick()
        assertTrue(Host.runUntil { Host.top is MainActivity })
    }

    @Test
    fun withoutAppsToAnswerTheFallbacksShow() {
        val screen = settings()
        // Nothing is answered yet, so the mail start fails and the screen shows a toast instead of
        // recording an intent.
        assertEquals(null, tapForIntent(R.id.feedback))
        assertEquals("Can not find the email application.", ShadowToast.getTextOfLatestToast())

        assertEquals(null, tapForIntent(R.id.update))
        assertEquals("Please open the google store to update the app", ShadowToast.getTextOfLatestToast())
        // With only the https listing answered, the update row falls back to it when the market
        // intent fails, rather than stopping at the toast.
        answer(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${screen.packageName}")))
        assertEquals("https", tapForIntent(R.id.update)!!.data!!.scheme)
    }

    @Test
    fun privacyPagesLoadInTheirWebView() {
        settings()
        val privacy = tapTo<PrivacyActivity>(R.id.privacy)
        val web = privacy.view(R.id.web) as WebView
        assertTrue(shadowOf(web).lastLoadedUrl.endsWith("/privacy/"))
        // The terms button stays hidden until the web client reports the page finished; the shadow
        // WebView loads nothing, so the test calls onPageFinished itself.
        assertEquals(View.GONE, privacy.view(R.id.terms).visibility)
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        assertEquals(View.VISIBLE, privacy.view(R.id.terms).visibility)

        // The terms and privacy buttons switch the same WebView between the two pages, and the URL
        // path tells which one is shown.
        privacy.view(R.id.terms).performClick()
        assertTrue(shadowOf(web).lastLoadedUrl.endsWith("/terms/"))
        privacy.view(R.id.privacy).performClick()
        assertTrue(shadowOf(web).lastLoadedUrl.endsWith("/privacy/"))

        // A hand-built main-frame GET request stands for a tapped link, since the shadow never
        // creates one.
        val link = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://legal-pages.example/contact/")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // True means the client handled the link itself, here by loading it into the same WebView
        // instead of leaving the app.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link))
        assertEquals("https://legal-pages.example/contact/", shadowOf(web).lastLoadedUrl)
    }
}
