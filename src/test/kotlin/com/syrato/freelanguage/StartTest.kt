package com.syrato.freelanguage

import android.view.View
import com.syrato.freelanguage.host.Host
import com.syrato.freelanguage.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun launcherReachesTheHomeScreen() {
        Host.start()
        assertTrue(Host.runUntil { Host.top is MainActivity })
        val home = Host.top
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.translate).visibility)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.camera).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.vpn).visibility)
    }
}
