/*
 * Receives the result of a feed ad load request. On success it stores the first loaded ad and the
 * load time on the given PangleNativeAd, then reports true through the callback. A load error or
 * an empty list reports false instead, and each outcome is logged.
 */
package app.ad.nativead

import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTFeedAd

import app.util.AppLogger

class FeedLoadListener(private val success: ((result: Boolean) -> Unit), private val ad: PangleNativeAd) :
    TTAdNative.FeedAdListener {
    override fun onError(code: Int, message: String?) {
        success.invoke(false)
        AppLogger.logDebug(
            "Translate_Ad_Pangle_Native",
            "${ad.location} load failed, msg: $message, code: $code"
        )
    }

    override fun onFeedAdLoad(ads: MutableList<TTFeedAd>?) {
        if (ads.isNullOrEmpty()) {
            success.invoke(false)
            AppLogger.logDebug(
                "Translate_Ad_Pangle_Native",
                "${ad.location} load failed, msg: no ads loaded"
            )
            return
        }
        // Only the first ad of the list is kept and any others are dropped.
        ad.feedAd = ads[0]
        ad.lastLoadTime = System.currentTimeMillis()
        success.invoke(true)
        AppLogger.logDebug(
            "Translate_Ad_Pangle_Native",
            "${ad.location} load success"
        )
    }
}
