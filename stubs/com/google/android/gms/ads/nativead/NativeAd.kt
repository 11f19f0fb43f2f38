// Stand-in for Google Mobile Ads' native ads (see ../Ads.kt): plain texts, no images.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.gms.ads.AdListener

interface MediaContent

class NativeAd internal constructor(private val adListener: AdListener?) {
    class Image(val drawable: Drawable?)

    /**
     * These are fixed texts, where the SDK's come from the served ad.
     */
    val headline: String = "Stand-in ad"
    val body: String = "An ad would be shown here."
    val callToAction: String? = "Open"
    val icon: Image? = null
    val mediaContent: MediaContent? = null
    var destroyed = false
        private set

    fun destroy() {
        destroyed = true
    }

    internal fun reportImpression() = adListener?.onAdImpression()
    internal fun reportClick() = adListener?.onAdClicked()
}

/** The root of a native ad's layout; registering the ad reports its impression. */
class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    var callToActionView: View? = null
    var mediaView: MediaView? = null

    fun setNativeAd(ad: NativeAd) {
        callToActionView?.setOnClickListener { ad.reportClick() }
        post { ad.reportImpression() }
    }
}

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    /**
     * Both setters are empty here, while the SDK's MediaView displays the media and applies the
     * scale type.
     */
    fun setMediaContent(content: MediaContent) {}
    fun setImageScaleType(scaleType: ImageView.ScaleType) {}
}
