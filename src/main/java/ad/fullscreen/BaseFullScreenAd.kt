/*
 * Base for one full-screen ad from any network. Subclasses supply load, isReady, display and
 * release, and this class wraps load and show with the AdLoader limit check and main-thread
 * dispatch through GlobalScope. Subclasses call the shared internalCallback from their SDK
 * listeners. It logs each event, counts impressions and relays to the listener that the latest
 * show call stored.
 */
package ad.fullscreen

import ad.AdLoader
import android.app.Activity
import app.util.AppLogger
import com.syrato.freelanguage.TApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

abstract class BaseFullScreenAd(private val location: String) {
    /**
     * This is set only by show and never reset, so a single call uses up the ad for
     * FullScreenAdLoader.validCurrentAd.
     */
    var shown = false
        private set
    /**
     * Zero means not loaded. For example, an ad loaded at 1,000,000 ms counts as expired once the
     * clock reads 4,600,000 ms.
     */
    var loadTimeMillis: Long = 0
    private var showCallback: FullScreenAdListener? = null

    // A loaded ad is considered stale one hour after it was loaded
    fun isExpired(): Boolean {
        return loadTimeMillis != 0L && System.currentTimeMillis() - loadTimeMillis >= 3_600_000L
    }

    fun loadAd(success: (Boolean) -> Unit) {
        if (AdLoader.isArriveLimit) {
            AppLogger.logVerbose("Translate_Ad", location + " load failed arrive limit")
            success.invoke(false)
        } else {
            GlobalScope.launch(Dispatchers.Main) {
                load(success)
            }
        }
    }

    abstract fun load(success: (Boolean) -> Unit)

    fun show(activity: Activity, callback: FullScreenAdListener? = null) {
        // The listener is stored before the checks, so the immediate failures below also reach the
        // caller.
        showCallback = callback
        if (AdLoader.isArriveLimit) {
            internalCallback.onShowFailed(-1, "Arrive limit")
        } else if (!isReady()) {
            internalCallback.onShowFailed(-1, "Ad is not available")
        } else {
            try {
                GlobalScope.launch(Dispatchers.Main) {
                    display(activity)
                }
            } catch (e: Exception) {
                internalCallback.onShowFailed(-1, "Show error: ${e.message}")
            }
        }
        // This is set on every path, failures included, so the loader drops this ad and loads a
        // new one.
        shown = true
    }

    abstract fun isReady(): Boolean
    abstract fun display(activity: Activity)
    abstract fun release()

    val internalCallback = object : FullScreenAdListener() {
        override fun onShown() {
            // "show_time" is a running count in shared preferences, starting from 0 and rising by
            // one on each onShown.
            val oldTime = TApp.sp.getInt("show_time", 0)
            AppLogger.logInfo("Translate_Ad", "$location showed, count ${oldTime + 1}")
            TApp.sp.edit().putInt("show_time", oldTime + 1).apply()
            showCallback?.onShown()
        }

        override fun onShowFailed(code: Int, message: String) {
            AppLogger.logDebug("Translate_Ad", "$location show failed, $message, $code")
            showCallback?.onShowFailed(code, message)
        }

        override fun onDismissed() {
            AppLogger.logInfo("Translate_Ad", "$location dismiss")
            showCallback?.onDismissed()
        }
    }
}
