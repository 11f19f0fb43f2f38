/*
 * Wraps one AdMob interstitial for BaseFullScreenAd. load requests an ad with the application
 * context and keeps it when the request succeeds, so isReady reports whether an ad is held.
 * display attaches a content callback that forwards shown, failed and dismissed events to the base
 * class's internalCallback, then shows the ad. BaseFullScreenAd.loadAd and show check the limit
 * and run these calls on the main thread, and release drops the held ad so isReady turns false.
 */
package ad.fullscreen

import android.app.Activity
import app.util.AppLogger
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.syrato.freelanguage.TApp

class AdmobInterstitialAd constructor(private val adId: String,
                                      private val location: String) :
    BaseFullScreenAd(location) {
    private var admobAd: InterstitialAd? = null

    override fun load(success: (Boolean) -> Unit) {
        val loadCallback = object : InterstitialAdLoadCallback() {
            // A failed load leaves admobAd as it was, so only success changes isReady.
            override fun onAdFailedToLoad(error: LoadAdError) {
                success.invoke(false)
                AppLogger.logDebug("Translate_Ad_Admob_Interstitial", "$location load failed, msg: ${error.message}, code: ${error.code}")
            }

            override fun onAdLoaded(ad: InterstitialAd) {
                // This time starts the one-hour expiry in BaseFullScreenAd.isExpired; it stays 0
                // until a load succeeds.
                loadTimeMillis = System.currentTimeMillis()
                admobAd = ad
                success.invoke(true)
                AppLogger.logDebug("Translate_Ad_Admob_Interstitial", "$location load success")
            }
        }
        try {
            InterstitialAd.load(TApp.tApp, adId, AdRequest.Builder().build(), loadCallback)
        } catch (e: Exception) {
            success.invoke(false)
            AppLogger.logDebug("Translate_Ad_Admob_Interstitial", "$location load failed, exception: ${e.message}")
            e.printStackTrace()
        }
    }

    override fun isReady(): Boolean {
        return admobAd != null
    }

    override fun display(activity: Activity) {
        // The callback is set before show, so the shown event reaches internalCallback, which
        // counts impressions and relays to the caller's listener.
        admobAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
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
        admobAd?.show(activity)
    }

    override fun release() {
        admobAd = null
    }
}
