package com.syrato.freelanguage

import android.app.Activity
import android.view.View
import com.syrato.freelanguage.host.Host
import com.syrato.freelanguage.ui.MainActivity
import org.junit.Assert.assertTrue

/** A test that runs the app: its activities end with the test, as with the app's process. */
abstract class AppTest {
    @org.junit.After
    fun endProcess() = Host.stop()
}

/** Starts the app from its launcher and waits for the home screen. */
fun home(): MainActivity {
    Host.start()
    assertTrue(Host.runUntil { Host.top is MainActivity })
    return Host.top as MainActivity
}

/** Taps the view with [id] on the top screen and waits until a screen of type [T] is on top. */
inline fun <reified T : Activity> tapTo(id: Int): T {
    Host.top.findViewById<View>(id).performClick()
    assertTrue(Host.runUntil { Host.top is T })
    return Host.top as T
}

fun Activity.view(id: Int): View = findViewById(id)

fun settle() = Host.runUntil(1) { false }

/** Points the Remote Config stand-in at a backend file holding [json]; [clearRemoteConfig] undoes it. */
fun remoteConfig(json: String) {
    val file = java.io.File.createTempFile("remote-config", ".json").apply { writeText(json) }
    System.setProperty("remoteconfig.file", file.path)
}

fun clearRemoteConfig() {
    System.clearProperty("remoteconfig.file")
}
