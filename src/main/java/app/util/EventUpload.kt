/*
 * Logs an app_open event without parameters through the shared TApp.firebase instance.
 */
package app.util

import com.syrato.freelanguage.TApp

object EventUpload {
    fun loadOpenEvent() {
        TApp.firebase.logEvent("app_open", null)
    }
}
