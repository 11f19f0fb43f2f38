/*
 * Holds at most one loaded full-screen ad per placement name. loadAd walks the placement's ad
 * items in order on a GlobalScope coroutine. For each item it builds an AdMob or Pangle wrapper
 * and suspends until its load callback answers, stopping at the first success, which becomes
 * currentAd. Callers read validCurrentAd, which discards an ad that was shown or has expired, so
 * the next loadAd fetches a new one. The companion keeps one loader per placement, and
 * updateAdInfo pushes new AdInfo settings into all of them.
 */
package ad.fullscreen

import ad.AdLoader
import android.annotation.SuppressLint
import app.util.AppLogger
import com.syrato.freelanguage.TApp
import com.syrato.freelanguage.data.AdInfo
import com.syrato.freelanguage.data.AdItem
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

@SuppressLint("StaticFieldLeak")
class FullScreenAdLoader(private val location: String) : AdLoader() {
    /**
     * Format "open" picks the app-open wrapper, and any other format gets an interstitial.
     */
    private fun createAdmobAd(item: AdItem): BaseFullScreenAd =
        when (item.format) {
            "open" -> AdmobAppOpenAd(item.id, location)
            else -> AdmobInterstitialAd(item.id, location)
        }

    private fun createPangleAd(item: AdItem): BaseFullScreenAd {
        return when (item.format) {
            "interstitial" -> {
                PangleInterstitialAd(item.id, location)
            }
            else -> PangleInterstitialAd(item.id, location)
        }
    }

    // Written by the load coroutine, read on the main thread.
    @Volatile
    private var currentAd: BaseFullScreenAd? = null

    /**
     * Reading this getter has side effects: it clears a shown ad and releases then clears an
     * expired one, so the check in loadAd also cleans up.
     */
    val validCurrentAd: BaseFullScreenAd?
        get() {
            if (currentAd?.shown == true) {
                currentAd = null
            }
            if (currentAd?.isExpired() == true) {
                currentAd?.release()
                currentAd = null
            }
            return currentAd
        }

    fun loadAd() : Job? {
        // 是否开启连接广告
        if (!TApp.tApp.isIpAllowed && location == "ad_connected") {
            return null;
        }

        // Returning the running job avoids a second walk over the items running in parallel.
        if (job?.isActive == true) {
            return job
        }

        if (validCurrentAd != null) {
            return null
        }

        if (adItems().isEmpty()) {
            return null;
        }

        job = GlobalScope.launch {
            // Iterating a copy means later changes to the loader's item list do not affect this
            // walk.
            val adItemsCopy = ArrayList(adItems())
            adItemsCopy.forEach {
                val ad = if (it.source_name == "admob") {
                    createAdmobAd(it)
                } else if (it.source_name == "pangle") {
                    createPangleAd(it)
                } else {
                    createAdmobAd(it)
                }

                // Each source's callback must fire exactly once. Resuming twice throws, and never
                // resuming leaves job active, so later loadAd calls just return it.
                val success = suspendCoroutine<Boolean>  { cont ->
                    AppLogger.logVerbose("Translate_Ad", "$location start load, ${it.id}, ${it.weights}")
                    ad.loadAd {
                        cont.resume(it)
                    }
                }

                // On failure the loop moves to the next item, and if every item fails, currentAd
                // stays null when the job ends.
                if (success) {
                    currentAd = ad
                    return@launch;
                }
            }
        }

        return job
    }

    companion object {
        val startLoader =
            FullScreenAdLoader("ad_start")
        val connectedLoader =
            FullScreenAdLoader("ad_connected")
        val translatedLoader =
            FullScreenAdLoader("ad_translated")
        val ocrLoader =
            FullScreenAdLoader("ad_ocr")
        // 返回操作
        val backLoader =
            FullScreenAdLoader("ad_back")

        var cachedAdInfo: AdInfo? = null

        fun updateAdInfo(info: AdInfo?) {
            cachedAdInfo = info
            // A null info passes null items to every loader and 0 to both counters.
            startLoader.setAdItems(info?.ad_start?.ad_sources)
            connectedLoader.setAdItems(info?.ad_connected?.ad_sources)
            translatedLoader.setAdItems(info?.ad_translated?.ad_sources)
            ocrLoader.setAdItems(info?.ad_ocr?.ad_sources)
            // 返回使用翻译的广告
            backLoader.setAdItems(info?.ad_translated?.ad_sources)

            AdLoader.setImpTimes(info?.ad_imp_times ?: 0)
            AdLoader.setClickTimes(info?.ad_click_times ?: 0)
        }
    }
}
