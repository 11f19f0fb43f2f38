package com.syrato.freelanguage

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.vpn.core.VpnRepository
import app.vpn.core.state.VpnState
import com.syrato.freelanguage.host.Host
import com.syrato.freelanguage.ui.ResultActivity
import com.syrato.freelanguage.ui.vpn.VpnActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnTest : AppTest() {
    @After
    fun reset() {
        clearRemoteConfig()
        ShadowVpnService.reset()
        VpnRepository.stopService() // the tunnel outlives the app's process: take it down
    }

    private fun vpnScreen(): VpnActivity {
        ShadowVpnService.setPrepareResult(null) // VPN consent granted
        // ip_c open with reffer 0 makes home show the VPN entry, which is asserted before the tap.
        remoteConfig("""{"ip_c": "open", "reffer": "0"}""")
        val home = home()
        assertEquals(View.VISIBLE, home.view(R.id.vpn).visibility)
        return tapTo(R.id.vpn)
    }

    private val VpnActivity.label get() = (view(R.id.vpn_connect) as TextView).text.toString()

    /**
     * Reads a TextView of whichever screen is on top, which after a connect is the result screen.
     */
    private fun text(id: Int) = (Host.top.view(id) as TextView).text.toString()

    private fun VpnActivity.connect(): ResultActivity {
        view(R.id.vpn_connect).performClick()
        assertTrue(Host.runUntil { label.startsWith("Connecting ") || Host.top is ResultActivity })
        assertTrue(Host.runUntil { Host.top is ResultActivity })
        return Host.top as ResultActivity
    }

    @Test
    fun connectsAndDisconnects() {
        val vpn = vpnScreen()
        val result = vpn.connect()
        // With no stored server list, the bundled list supplies 127.0.0.1.
        assertEquals(VpnState.Connected, VpnActivity.vpnState)
        assertEquals("127.0.0.1", VpnRepository.server!!.ip)
        assertEquals(result.getString(R.string.connected), text(R.id.title))
        result.view(R.id.back).performClick()
        assertTrue(Host.runUntil { Host.top is VpnActivity })
        assertEquals(vpn.getString(R.string.disconnect), vpn.label)

        // While connected the same button disconnects: the label turns to disconnecting before the
        // result screen appears.
        vpn.view(R.id.vpn_connect).performClick()
        assertEquals(vpn.getString(R.string.disconnecting), vpn.label)
        assertTrue(Host.runUntil { Host.top is ResultActivity })
        assertEquals(VpnState.Stopped, VpnActivity.vpnState)
        assertEquals(vpn.getString(R.string.disconnected), text(R.id.title))
        assertEquals(vpn.getString(R.string.vpn_disconnected), text(R.id.description))

        // a closed VPN screen leaves no network callback or service listener behind
        val connectivity = vpn.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Host.stop ends every activity, so their teardown must unregister both the network
        // callback and the engine listener.
        Host.stop()
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
        assertTrue(VpnRepository.listeners.isEmpty())
    }

    @Test
    fun resultScreenShowsItsNativeAdWhenAdsAreOn() {
        val vpn = vpnScreen()
        val wrapper = vpn.view(R.id.ad_wrapper) as FrameLayout
        // The VPN screen's native ad is added to ad_wrapper once its load is answered on the main
        // looper.
        assertTrue(Host.runUntil { wrapper.childCount == 1 })
        // a click on the screen's native ad turns ads on again for the next screen
        vpn.view(R.id.action).performClick()
        // One click on the ad raises the daily click_time counter from 0 to 1.
        assertEquals(1, TApp.sp.getInt("click_time", 0))
        val result = vpn.connect()
        assertTrue(Host.runUntil { (result.view(R.id.ad_wrapper) as FrameLayout).childCount == 1 })
    }

    @Test
    fun storedOrBundledServerList() {
        val vpn = vpnScreen()
        // A stored list with ip, vpn_port, vpn_en and vpn_password is used over the bundled one,
        // and vpn_port becomes the server's port.
        TApp.sp.edit().putString("vpn_servers", """[{"ip": "127.0.0.2", "vpn_port": 8389, "vpn_en": "aes-256-gcm", "vpn_password": "p"}]""").apply()
        vpn.connect()
        assertEquals("127.0.0.2", VpnRepository.server!!.ip)
        assertEquals(8389, VpnRepository.server!!.port)
        Host.top.finish()
        assertTrue(Host.runUntil { Host.top is VpnActivity })
        // Back on the VPN screen while still connected, the button disconnects and leads to the
        // result screen again.
        vpn.view(R.id.vpn_connect).performClick()
        assertTrue(Host.runUntil { Host.top is ResultActivity })

        Host.top.finish()
        assertTrue(Host.runUntil { Host.top is VpnActivity })
        // An entry holding only an ip is not used: the next connect falls back to the bundled
        // 127.0.0.1.
        TApp.sp.edit().putString("vpn_servers", """[{"ip": "127.0.0.3"}]""").apply()
        vpn.connect()
        assertEquals("127.0.0.1", VpnRepository.server!!.ip)
    }

    @Test
    fun noNetworkOrRefusedConsentConnectsNothing() {
        val vpn = vpnScreen()
        val connectivity = vpn.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Reporting the network lost to every registered callback makes the screen refuse to
        // connect and show a toast.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        vpn.view(R.id.vpn_connect).performClick()
        settle()
        assertEquals("No network available", ShadowToast.getTextOfLatestToast())
        assertFalse(Host.top is ResultActivity)

        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        // A non-null prepare result means consent is needed, so the consent intent is started and
        // recorded in Host.external.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.action.CONSENT"))
        vpn.view(R.id.vpn_connect).performClick()
        assertTrue(Host.runUntil { Host.external.any { it.action == "android.net.vpn.action.CONSENT" } })
        // A cancelled consent makes the start contract return true without starting the engine, so
        // neither a result screen nor a connection follows.
        shadowOf(vpn).receiveResult(Host.external.last(), Activity.RESULT_CANCELED, null)
        settle()
        assertFalse(Host.top is ResultActivity)
        assertFalse(VpnActivity.vpnState.isConnected)
    }

    @Test
    fun promoDialogOpensTheVpnScreenThatConnectsByItself() {
        // vpn_switch 1, added to the config that shows the VPN entry, makes home offer the
        // ShowVpnDialog promo.
        remoteConfig("""{"ip_c": "open", "reffer": "0", "vpn_switch": "1"}""")
        TApp.blackListEnabled = false // as a stored black_list false gives
        ShadowVpnService.setPrepareResult(null)
        val home = home()
        assertTrue(Host.runUntil { home.supportFragmentManager.findFragmentByTag("ShowVpnDialog") != null })
        val dialog = home.supportFragmentManager.findFragmentByTag("ShowVpnDialog")!!
        // OK opens the VPN screen, which connects without a tap and goes on to the result screen.
        dialog.requireView().findViewById<View>(R.id.ok).performClick()
        assertTrue(Host.runUntil { Host.top is ResultActivity })
        assertEquals(VpnState.Connected, VpnActivity.vpnState)
    }
}
