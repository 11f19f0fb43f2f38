// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which this build cannot get: a
// plain stand-in with only the members the app calls. No ad network is asked; a load answers on
// the main looper with a stand-in ad, and an ad unit id that is blank fails as an invalid request.
package com.google.android.gms.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object MobileAds {
    private var configuration: RequestConfiguration? = null

    fun setRequestConfiguration(configuration: RequestConfiguration) {
        this.configuration = configuration
    }

    fun initialize(context: Context) {}
}

class RequestConfiguration(val testDeviceIds: List<String>) {
    class Builder {
        private var ids: List<String> = emptyList()
        fun setTestDeviceIds(ids: List<String>) = apply { this.ids = ids }
        fun build() = RequestConfiguration(ids)
    }
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}

abstract class AdListener {
    open fun onAdClicked() {}
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
    open fun onAdImpression() {}
}

/** The activity a full-screen ad is shown in; the stand-in never starts it. */
class AdActivity : Activity()

class AdLoader private constructor(
    private val adUnitId: String,
    private val adListener: AdListener?,
    private val nativeAdListener: ((com.google.android.gms.ads.nativead.NativeAd) -> Unit)?
) {
    var isLoading = false
        private set

    fun loadAd(request: AdRequest) {
        isLoading = true
        answerLoad(adUnitId, {
            isLoading = false
            adListener?.onAdFailedToLoad(it)
        }) {
            isLoading = false
            nativeAdListener?.invoke(com.google.android.gms.ads.nativead.NativeAd(adListener))
        }
    }

    class Builder(context: Context, private val adUnitId: String) {
        private var adListener: AdListener? = null
        private var nativeAdListener: ((com.google.android.gms.ads.nativead.NativeAd) -> Unit)? = null

        fun withAdListener(listener: AdListener) = apply { adListener = listener }
        fun forNativeAd(listener: (com.google.android.gms.ads.nativead.NativeAd) -> Unit) =
            apply { nativeAdListener = listener }

        fun build() = AdLoader(adUnitId, adListener, nativeAdListener)
    }
}

internal val mainHandler = Handler(Looper.getMainLooper())

/** Answers a load on the main looper: blank ids fail with ERROR_CODE_INVALID_REQUEST (1). */
internal fun answerLoad(adUnitId: String, failed: (LoadAdError) -> Unit, loaded: () -> Unit) {
    mainHandler.post {
        if (adUnitId.isBlank()) failed(LoadAdError(1, "Invalid ad unit id")) else loaded()
    }
}

/** An ad loaded by the stand-in, shown at most once. */
abstract class FullScreenStandInAd {
    private var callback: FullScreenContentCallback? = null
    private var used = false

    fun setFullScreenContentCallback(callback: FullScreenContentCallback?) {
        this.callback = callback
    }

    fun show(activity: Activity) {
        if (used) {
            mainHandler.post { callback?.onAdFailedToShowFullScreenContent(AdError(3, "The ad has already been shown")) }
        } else {
            used = true
            // reports shown, then dismissed, on the main looper
            mainHandler.post {
                callback?.onAdShowedFullScreenContent()
                callback?.onAdDismissedFullScreenContent()
            }
        }
    }
}
