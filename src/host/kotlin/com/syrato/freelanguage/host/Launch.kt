/*
 * Starts the app through Host at a 360x780dp screen with native graphics, runs the looper until
 * MainActivity is on top, and lets it settle for two more seconds. It then prints the visible
 * texts and clickable controls and draws the window into a PNG. Host.start must come first,
 * because Host.top and runUntil read the activity stack it fills, and Host.stop ends the run.
 */
package com.syrato.freelanguage.host

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syrato.freelanguage.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README): launches the app as Android does, waits until the splash has
 * handed over to the home screen, prints what that screen shows and saves target/home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
class Launch {
    @Test
    fun start() {
        Host.start()
        // Waits up to the default 20 seconds; check throws with this message if the splash never
        // hands over.
        check(Host.runUntil { Host.top is MainActivity }) { "the home screen did not open" }
        // The condition never holds, so this always runs the full two seconds, which lets posted
        // work reach the screen before the capture.
        Host.runUntil(2) { false }
        val root = Host.top.window.decorView
        println("Home screen (${Host.top.javaClass.simpleName}):")
        describe(root)
        // The bitmap takes the decor view's laid-out size; createBitmap throws if the width or
        // height is zero.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/home.png")
        Host.stop()
    }

    /**
     * Walks the tree depth first and skips a view that is not shown, together with all its
     * children; a control is printed only when its id resolves to a resource name and it has a
     * click listener.
     */
    private fun describe(view: View) {
        if (!view.isShown) return
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        if (view is TextView && view.text.isNotEmpty()) println("  text \"${view.text}\"")
        if (id != null && view.hasOnClickListeners()) println("  control $id (${view.javaClass.simpleName})")
        if (view is ViewGroup) for (i in 0 until view.childCount) describe(view.getChildAt(i))
    }
}
