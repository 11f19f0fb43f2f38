// Stand-in for the VPN engine's start-up (com.launcher.core), which is not to be had here: a plain
// stand-in that records the application and the activity the engine's notification would open.
package com.launcher.core

import android.app.Activity
import android.app.Application
import kotlin.reflect.KClass

object Start {
    var application: Application? = null
        private set
    var activityClass: KClass<out Activity>? = null
        private set

    fun register(app: Application, activityClass: KClass<out Activity>) {
        application = app
        this.activityClass = activityClass
    }
}
