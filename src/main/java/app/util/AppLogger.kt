/*
 * Forwards a tag and message to android.util.Log at the verbose, debug or info level.
 */
package app.util

import android.util.Log

object AppLogger {
    fun logVerbose(tag: String, message: String) {
        Log.v(tag, message)
    }

    fun logDebug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun logInfo(tag: String, message: String) {
        Log.i(tag, message)
    }
}
