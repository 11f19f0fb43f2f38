// Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), which no registry here serves: a
// plain stand-in with only the members the app calls. No ad network is asked; a load answers on
// the main looper with a stand-in ad, and a blank code id fails.
package com.bytedance.sdk.openadsdk

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup

private val mainHandler = Handler(Looper.getMainLooper())

object TTAdSdk {
    private var config: TTAdConfig? = null

    fun init(context: Context, config: TTAdConfig) {
        this.config = config
    }

    fun getAdManager() = TTAdManager()
}

class TTAdManager {
    fun createAdNative(context: Context) = TTAdNative(context)
}

class TTAdConfig private constructor(val appId: String) {
    class Builder {
        private var appId = ""
        fun appId(appId: String) = apply { this.appId = appId }
        fun supportMultiProcess(support: Boolean) = this
        fun coppa(coppa: Int) = this
        fun build() = TTAdConfig(appId)
    }
}

class AdSlot private constructor(val codeId: String) {
    class Builder {
        private var codeId = ""
        fun setCodeId(codeId: String) = apply { this.codeId = codeId }
        fun build() = AdSlot(codeId)
    }
}

class TTAdNative(private val context: Context) {
    interface FullScreenVideoAdListener {
        fun onError(code: Int, message: String?)
        fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd?)
        fun onFullScreenVideoCached()
    }

    interface FeedAdListener {
        fun onError(code: Int, message: String?)
        fun onFeedAdLoad(ads: MutableList<TTFeedAd>?)
    }

    fun loadFullScreenVideoAd(slot: AdSlot, listener: FullScreenVideoAdListener) {
        mainHandler.post {
            if (slot.codeId.isBlank()) {
                listener.onError(40006, "code id is invalid")
            } else {
                listener.onFullScreenVideoAdLoad(TTFullScreenVideoAd())
                listener.onFullScreenVideoCached()
            }
        }
    }

    fun loadFeedAd(slot: AdSlot, listener: FeedAdListener) {
        mainHandler.post {
            if (slot.codeId.isBlank()) listener.onError(40006, "code id is invalid")
            else listener.onFeedAdLoad(mutableListOf(TTFeedAd(context)))
        }
    }
}

class TTFullScreenVideoAd internal constructor() {
    interface FullScreenVideoAdInteractionListener {
        fun onAdShow()
        fun onAdVideoBarClick()
        fun onAdClose()
        fun onVideoComplete()
        fun onSkippedVideo()
    }

    private var listener: FullScreenVideoAdInteractionListener? = null

    fun setFullScreenVideoAdInteractionListener(listener: FullScreenVideoAdInteractionListener) {
        this.listener = listener
    }

    /**
     * Reports show, video complete and close in one posted step and starts no activity, unlike the
     * Pangle SDK, which plays the video in its own activity first.
     */
    fun showFullScreenVideoAd(activity: Activity) {
        mainHandler.post {
            listener?.onAdShow()
            listener?.onVideoComplete()
            listener?.onAdClose()
        }
    }
}

class TTImage(val imageUrl: String, val isValid: Boolean)

interface TTNativeAd {
    interface AdInteractionListener {
        fun onAdClicked(view: View?, ad: TTNativeAd?)
        fun onAdCreativeClick(view: View?, ad: TTNativeAd?)
        fun onAdShow(ad: TTNativeAd?)
    }
}

/** A stand-in feed ad: plain texts, no images, no video. */
class TTFeedAd internal constructor(context: Context) : TTNativeAd {
    val title: String = "Stand-in ad"
    val description: String = "An ad would be shown here."
    val buttonText: String? = "Open"
    val icon: TTImage? = null
    val imageList: List<TTImage?>? = null
    val imageMode: Int = 2
    val adLogoView: View? = null
    val adView: View = View(context)

    /** Registering the views shows the ad; a tap on the click view is an ad click. */
    fun registerViewForInteraction(container: ViewGroup, clickView: View, listener: TTNativeAd.AdInteractionListener) {
        clickView.setOnClickListener { listener.onAdCreativeClick(it, this) }
        container.post { listener.onAdShow(this) }
    }
}
