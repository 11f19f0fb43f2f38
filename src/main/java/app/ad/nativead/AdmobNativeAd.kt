/*
 * Loads one Google Mobile Ads native ad and renders it into a container supplied by the caller.
 * doLoad() builds an AdLoader whose forNativeAd block stores the ad, stamps lastLoadTime and
 * reports true. AdmobNativeListener reports load failure and forwards click, close and impression
 * events to the base class's listener. isAvailable() requires the loader to have finished and an
 * ad to be present. doShow() then inflates the given layout as a NativeAdView, binds the ad's
 * assets to fixed view ids and replaces the container's children with it.
 */
package app.ad.nativead

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.util.AppLogger
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView
import com.syrato.freelanguage.R
import com.syrato.freelanguage.TApp
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd

class AdmobNativeAd(private val adId: String, private val location: String) :
    NativeAdBase(location) {
    /**
     * Set only by the load block in doLoad. release() calls destroy() on it and then clears it.
     */
    private var nativeAd: NativeAd? = null
    /**
     * Kept so that isAvailable() can check isLoading. Each doLoad() call replaces it.
     */
    private var adLoader: AdLoader? = null

    /**
     * An inner class, so it can reach the enclosing ad's listener and location. Each doLoad() call
     * creates one instance, holding that call's success callback.
     */
    inner class AdmobNativeListener(private val success: (Boolean) -> Unit) :
        AdListener() {

        override fun onAdClicked() {
            listener.onClick()
        }

        override fun onAdClosed() {
            listener.onDismiss()
        }

        /**
         * Load failure reports false here. Success is reported from the forNativeAd block in doLoad.
         */
        override fun onAdFailedToLoad(error: LoadAdError) {
            success.invoke(false)
            AppLogger.logDebug("Translate_Ad_Admob_Native", "$location load failed, msg: ${error.message}, code: ${error.code}")
        }

        override fun onAdImpression() {
            listener.onShown()
        }
    }

    override fun release() {
        nativeAd?.destroy()
        nativeAd = null
    }

    override fun isAvailable(): Boolean {
        // adLoader?.isLoading == false evaluates to false when adLoader is null, so an ad that was
        // never loaded counts as unavailable.
        return adLoader?.isLoading == false && nativeAd != null
    }

    override fun doLoad(success: (Boolean) -> Unit) {
        val loadListener = AdmobNativeListener(success)
        adLoader = AdLoader.Builder(TApp.tApp, adId)
            .withAdListener(loadListener)
            .forNativeAd {
                lastLoadTime = System.currentTimeMillis()
                nativeAd = it
                success.invoke(true)
                AppLogger.logDebug("Translate_Ad_Admob_Native", "$location load success")
            }
            .build()
        try {
            adLoader?.loadAd(AdRequest.Builder().build())
        } catch (e: Exception) {
            // If loadAd() throws, false is reported directly.
            success.invoke(false)
            AppLogger.logDebug("Translate_Ad_Admob_Native", "$location load failed, exception: ${e.message}")
            e.printStackTrace()
        }
    }

    override fun doShow(adWrapper: ViewGroup, layoutId: Int) {
        val context = adWrapper.context
        val ad = nativeAd
        if (ad != null) {
            // The layout's root must be a NativeAdView or the cast throws. Inflating with
            // attachToRoot false means the view joins the container only after its assets are
            // bound.
            val adView = LayoutInflater.from(context).inflate(layoutId, adWrapper, false) as NativeAdView
            val action = adView.findViewById<TextView>(R.id.action)
            val actionText = ad.callToAction
            // A null or empty call-to-action hides the button with INVISIBLE, which keeps its
            // space, and leaves it unregistered as callToActionView.
            if (actionText.isNullOrEmpty()) {
                action.visibility = View.INVISIBLE
            } else {
                action.visibility = View.VISIBLE
                action.text = ad.callToAction
                adView.callToActionView = action
            }
            adView.findViewById<ImageView>(R.id.iv_icon).apply {
                ad.icon?.drawable?.let { setImageDrawable(it) }
            }
            adView.findViewById<TextView>(R.id.title).apply {
                text = ad.headline
            }
            adView.findViewById<TextView>(R.id.content).apply {
                text = ad.body
            }
            // The layout may lack this view. findViewById then returns null, and mediaView is set
            // to null.
            adView.findViewById<MediaView>(R.id.iv_image)?.apply {
                ad.mediaContent?.let { setMediaContent(it) }
                setImageScaleType(ImageView.ScaleType.CENTER_CROP)
            }.let {
                adView.mediaView = it
            }
            // The ad is attached only after all asset views have been assigned on the
            // NativeAdView.
            adView.setNativeAd(ad)
            adWrapper.visibility = View.VISIBLE
            // Any earlier ad view is removed, so the container holds only this one.
            adWrapper.removeAllViews()
            adWrapper.addView(adView)
        }
    }

}
