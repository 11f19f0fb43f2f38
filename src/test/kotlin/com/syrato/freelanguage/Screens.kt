package com.syrato.freelanguage

import android.app.Activity
import android.view.View
import com.syrato.freelanguage.host.Host
import com.syrato.freelanguage.ui.MainActivity
import org.junit.Assert.assertTrue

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
