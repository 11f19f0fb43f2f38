/*
 * Wraps one Pangle full-screen video ad for BaseFullScreenAd, in the same way as the AdMob
 * wrapper. load builds an ad slot from the code id, asks a TTAdNative for a full-screen video and
 * keeps the result when it loads. isReady checks whether an ad is held. display attaches an
 * interaction listener that forwards show and close events to internalCallback, then shows the
 * video. release drops the ad.
 */
package ad.fullscreen

import android.app.Activity
import app.util.AppLogger
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.syrato.freelanguage.TApp

class PangleInterstitialAd constructor(private val adId: String,
                                       private val location: String) : BaseFullScreenAd(location) {
    private var pangleAd: TTFullScreenVideoAd? = null

    override fun load(success: (Boolean) -> Unit) {
        // A new TTAdNative is created from the application context on each load.
        val ttAdNative: TTAdNative = TTAdSdk.getAdManager().createAdNative(TApp.tApp)

        val adSlot = AdSlot.Builder()
            .setCodeId(adId)
            .build()
        val ttFullScreenListener: TTAdNative.FullScreenVideoAdListener = object : TTAdNative.FullScreenVideoAdListener {
            override fun onError(code: Int, message: String?) {
                success.invoke(false)
                AppLogger.logDebug("Translate_Ad_Pangle_Interstitial", "$location load failed, msg: ${message}, code: $code")
            }

            // Success is reported from onFullScreenVideoAdLoad, not from this caching event.
            override fun onFullScreenVideoCached() {

            }

            override fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd?) {
                // This time starts the one-hour expiry in BaseFullScreenAd.isExpired.
                loadTimeMillis = System.currentTimeMillis()
                pangleAd = ad;
                success.invoke(true)
                AppLogger.logDebug("Translate_Ad_Pangle_Interstitial", "$location load success")
            }
        }
        try {
            ttAdNative.loadFullScreenVideoAd(adSlot, ttFullScreenListener)
        }
        catch (e: Exception) {
            success.invoke(false)
            AppLogger.logDebug("Translate_Ad_Pangle_Interstitial", "$location load failed, exception: ${e.message}")
            e.printStackTrace()
        }
    }

    override fun isReady(): Boolean {
        return pangleAd != null
    }

    override fun display(activity: Activity) {
        val listener: TTFullScreenVideoAd.FullScreenVideoAdInteractionListener = object :
            TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
            // For this ad type, onShowFailed comes only from the checks in BaseFullScreenAd.show,
            // because this listener has no failure event.
            override fun onAdClose() {
                internalCallback.onDismissed()
            }

            override fun onAdShow() {
                internalCallback.onShown()
            }

            // Clicks, skips and completion are not relayed to internalCallback.
            override fun onAdVideoBarClick() {}

            override fun onSkippedVideo() {}

            override fun onVideoComplete() {}
        }

        pangleAd?.setFullScreenVideoAdInteractionListener(listener)
        pangleAd?.showFullScreenVideoAd(activity)
    }

    override fun release() {
        pangleAd = null
    }
}
