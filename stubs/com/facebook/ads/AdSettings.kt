// Stand-in for Facebook Audience Network (com.facebook.ads), whose dependencies do not resolve
// here: a plain stand-in that records its settings. The app calls nothing more of it.
package com.facebook.ads

import android.app.Activity
import android.content.Context

object AdSettings {
    enum class IntegrationErrorMode { INTEGRATION_ERROR_CRASH_DEBUG_MODE, INTEGRATION_ERROR_CALLBACK_MODE }

    private val testDevices = mutableSetOf<String>()
    private var integrationErrorMode = IntegrationErrorMode.INTEGRATION_ERROR_CALLBACK_MODE

    fun addTestDevice(deviceId: String) {
        testDevices.add(deviceId)
    }

    fun setIntegrationErrorMode(mode: IntegrationErrorMode) {
        integrationErrorMode = mode
    }
}

object AudienceNetworkAds {
    fun initialize(context: Context) {}
}

/** The activity Audience Network shows its ads in; the stand-in never starts it. */
class AudienceNetworkActivity : Activity()
