/*
 * Shared base for native ads. Subclasses supply loading, availability, rendering and release,
 * while the base gates both load and show on AdLoader.isArriveLimit and runs doLoad and doShow on
 * the main dispatcher. listener is the single sink that subclasses call for ad events: it logs
 * each event, updates persistent click and show counters, and forwards the event to the callback
 * from the latest show(). lastLoadTime drives isExpired(), and shown marks the ad as used.
 */
package app.ad.nativead

import android.view.ViewGroup
import ad.AdLoader
import app.util.AppLogger
import com.syrato.freelanguage.TApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

abstract class NativeAdBase(private val location: String) {

    val listener = object : NativeAdCallback() {
        override fun onClick() {
            // The count is read with a default of 0, incremented and written back, so the first
            // click stores 1.
            val clickTime = TApp.sp.getInt("click_time", 0) + 1
            AppLogger.logInfo("Translate_Ad", "$location click, count $clickTime")
            TApp.sp.edit().putInt("click_time", clickTime).apply()
            this@NativeAdBase.callback?.onClick()
        }

        override fun onDismiss() {
            AppLogger.logInfo("Translate_Ad", "$location dismiss")
            this@NativeAdBase.callback?.onDismiss()
        }

        override fun onError(errorCode: Int, message: String) {
            AppLogger.logDebug("Translate_Ad", "$location show error $message, code $errorCode")
            this@NativeAdBase.callback?.onError(errorCode, message)
        }

        override fun onShown() {
            val showTime = TApp.sp.getInt("show_time", 0) + 1
            AppLogger.logInfo("Translate_Ad", "$location showed, count $showTime")
            TApp.sp.edit().putInt("show_time", showTime).apply()
            this@NativeAdBase.callback?.onShown()
        }

    }
    /**
     * Subclasses set this when a load succeeds. A value of 0 means never loaded, which isExpired()
     * treats as not expired.
     */
    var lastLoadTime = 0L
    var shown = false
    /**
     * Replaced on every show(), so events reach only the most recent caller. Null until show() is
     * first called.
     */
    private var callback: NativeAdCallback? = null

    abstract fun release()

    abstract fun isAvailable(): Boolean

    abstract fun doLoad(success: (Boolean) -> Unit)

    abstract fun doShow(adWrapper: ViewGroup, layoutId: Int)

    fun isExpired(): Boolean {
        if (lastLoadTime == 0L) return false
        // a loaded ad counts as stale one hour after loading
        return System.currentTimeMillis() - lastLoadTime >= 1 * 3600 * 1000
    }

    fun loadAd(success: (Boolean) -> Unit) {
        if (AdLoader.isArriveLimit) {
            AppLogger.logVerbose("Translate_Ad", "$location load failed arrive limit")
            success.invoke(false)
            return
        }
        // doLoad runs later on the main dispatcher, so loadAd returns before any result. The
        // subclass calls success afterwards.
        GlobalScope.launch(Dispatchers.Main) {
            doLoad(success)
        }
    }

    fun show(adWrapper: ViewGroup, layoutId: Int, callback: NativeAdCallback) {
        this.callback = callback
        if (AdLoader.isArriveLimit) {
            listener.onError(-1, "Arrive limit")
        } else if (!isAvailable()) {
            listener.onError(-1, "Ad is not available")
        } else {
            try {
                GlobalScope.launch(Dispatchers.Main) {
                    doShow(adWrapper, layoutId)
                }
            } catch (e: Exception) {
                listener.onError(-1, "Show error: ${e.message}")
            }
        }
        // Set whichever branch ran, including both error branches.
        shown = true
    }

}
