/*
 * Wraps a Google Mobile Ads app-open ad behind the BaseFullScreenAd contract. load() requests a
 * portrait ad with the app context and reports the result once through the success callback. A
 * loaded ad is kept in appOpenAd, which isReady() checks. display() should follow a successful
 * load: it attaches a FullScreenContentCallback that forwards dismiss, show-failure and shown
 * events to internalCallback, then shows the ad on the given activity. release() only drops the
 * reference.
 */
package ad.fullscreen

import android.app.Activity
import app.util.AppLogger
import com.syrato.freelanguage.TApp
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

class AdmobAppOpenAd(private val adId: String, private val location: String) :
    BaseFullScreenAd(location) {

    /**
     * Null until onAdLoaded stores an ad. release() sets it back to null, which makes isReady()
     * return false.
     */
    private var appOpenAd: AppOpenAd? = null

    override fun release() {
        appOpenAd = null
    }

    override fun isReady(): Boolean {
        return appOpenAd != null
    }

    override fun load(success: (Boolean) -> Unit) {
        val loadCallback = AdmobOpenLoadCallback(success)
        try {
            AppOpenAd.load(
                TApp.tApp, adId, AdRequest.Builder().build(),
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback
            )
        } catch (e: Exception) {
            // A synchronous exception from AppOpenAd.load() is reported as false here.
            // Asynchronous load failures arrive in onAdFailedToLoad instead.
            success.invoke(false)
            AppLogger.logDebug("Translate_Ad_Admob_Open", "$location load failed, exception: ${e.message}")
            e.printStackTrace()
        }
    }

    override fun display(activity: Activity) {
        // When appOpenAd is null, both safe calls are skipped, so nothing is shown and
        // internalCallback receives no event.
        appOpenAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                internalCallback.onDismissed()
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                internalCallback.onShowFailed(error.code, error.message)
            }

            override fun onAdShowedFullScreenContent() {
                internalCallback.onShown()
            }
        })
        appOpenAd?.show(activity)
    }

    inner class AdmobOpenLoadCallback(private val success: (Boolean) -> Unit) :
        AppOpenAd.AppOpenAdLoadCallback() {
        override fun onAdFailedToLoad(error: LoadAdError) {
            success.invoke(false)
            AppLogger.logDebug("Translate_Ad_Admob_Open", "$location load failed, msg: ${error.message}, code: ${error.code}")
        }

        override fun onAdLoaded(ad: AppOpenAd) {
            // The load time goes into the base-class field before the ad is stored and
            // success(true) is reported.
            this@AdmobAppOpenAd.loadTimeMillis = System.currentTimeMillis()
            this@AdmobAppOpenAd.appOpenAd = ad
            success.invoke(true)
            AppLogger.logDebug("Translate_Ad_Admob_Open", "$location load success")
        }

    }

}
