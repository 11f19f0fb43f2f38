package ad.fullscreen

import android.app.Activity
import app.util.AppLogger
import com.syrato.freelanguage.TApp
import e.i.b.d.a.f_2
import e.i.b.d.a.j_2
import e.i.b.d.a.k_2
import e.i.b.d.a.w.a

class AdmobAppOpenAd(private val adId: String, private val location: String) :
    BaseFullScreenAd(location) {

    /**
     * Null until a load succeeds. isReady() depends only on this field, and release() clears it.
     */
    private var appOpenAd: a? = null

    override fun release() {
        appOpenAd = null
    }

    override fun isReady(): Boolean {
        return appOpenAd != null
    }

    override fun load(success: (Boolean) -> Unit) {
        val loadCallback = AdmobOpenLoadCallback(success)
        try {
            // The load result reaches success through AdmobOpenLoadCallback. If this call throws,
            // false is reported here instead.
            a.a(
                TApp.appInstance, adId, f_2.a().c(),
                1, loadCallback
            )
        } catch (e: Exception) {
            success.invoke(false)
            AppLogger.logDebug("Translate_Ad_Admob_Open", "$location load failed, exception: ${e.message}")
            e.printStackTrace()
        }
    }

    override fun display(activity: Activity) {
        appOpenAd?.b(object : j_2() {
            override fun b() {
                internalCallback.onDismissed()
            }

            override fun c(error: e.i.b.d.a.a) {
                internalCallback.onShowFailed(error.a(), error.c())
            }

            override fun e() {
                internalCallback.onShown()
            }
        })
        // Does nothing when no ad has loaded, and no failure is reported in that case.
        appOpenAd?.c(activity)
    }

    inner class AdmobOpenLoadCallback(private val success: (Boolean) -> Unit) :
        a.a_2() {
        override fun a(error: k_2) {
            success.invoke(false)
            AppLogger.logDebug("Translate_Ad_Admob_Open", "$location load failed, msg: ${error.c()}, code: ${error.a()}")
        }

        override fun b(ad: a) {
            // The load time is stamped before the ad is stored and success fires, so callers
            // reacting to success see the fresh time.
            this@AdmobAppOpenAd.loadTimeMillis = System.currentTimeMillis()
            this@AdmobAppOpenAd.appOpenAd = ad
            success.invoke(true)
            AppLogger.logDebug("Translate_Ad_Admob_Open", "$location load success")
        }

    }

}
