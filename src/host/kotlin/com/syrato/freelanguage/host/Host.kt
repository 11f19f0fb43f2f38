package com.syrato.freelanguage.host

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * The Android host's part under Robolectric: starts the manifest's launcher activity, opens each
 * activity of this app that a screen starts, and closes each one that finishes, as the system does.
 * Intents for other apps (pickers, mail, store, consent) are kept in [external].
 */
object Host {
    private val stack = ArrayList<ActivityController<out Activity>>()
    val external = ArrayList<Intent>()
    val top: Activity get() = stack.last().get()

    fun start(): Activity {
        stack.clear()
        external.clear()
        val app = RuntimeEnvironment.getApplication()
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        return top
    }

    /**
     * Ends the run as the app's process ends: every open activity is destroyed, and the work it
     * left on the main looper is run out, so that no loader waits on a looper that is gone.
     */
    fun stop() {
        stack.toList().asReversed().forEach(::close)
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    fun open(intent: Intent) {
        val below = stack.lastOrNull()
        if (below != null && state(below) == Lifecycle.State.RESUMED) below.pause()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        stack.add(Robolectric.buildActivity(type, intent).setup())
        if (below != null && state(below) == Lifecycle.State.STARTED) below.stop()
    }

    /** The user leaves the app (home button): the screen on top is paused and stopped. */
    fun leave() {
        stack.last().pause().stop()
    }

    /** The user comes back to the app: the screen on top starts again. */
    fun comeBack() {
        stack.last().restart().resume()
    }

    /** Runs the main looper, letting background work go on, until [done] holds or time runs out. */
    fun runUntil(seconds: Long = 20, done: () -> Boolean): Boolean {
        val app = RuntimeEnvironment.getApplication()
        val end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            while (true) {
                val intent = shadowOf(app).nextStartedActivity ?: break
                if (intent.component?.packageName == app.packageName) open(intent) else external.add(intent)
            }
            stack.filter { it.get().isFinishing }.forEach(::close)
            if (done()) return true
            if (System.nanoTime() > end) return false
            Thread.sleep(5)
        }
    }

    private fun close(controller: ActivityController<out Activity>) {
        val wasTop = controller == stack.last()
        if (state(controller) == Lifecycle.State.RESUMED) controller.pause()
        stack.remove(controller)
        if (wasTop) stack.lastOrNull()?.let { if (state(it) == Lifecycle.State.CREATED) it.restart().resume() else it.resume() }
        if (state(controller) == Lifecycle.State.STARTED) controller.stop()
        controller.destroy()
    }

    private fun state(controller: ActivityController<out Activity>) =
        (controller.get() as LifecycleOwner).lifecycle.currentState
}
