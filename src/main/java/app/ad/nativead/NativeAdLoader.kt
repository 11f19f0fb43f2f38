package app.ad.nativead

import ad.AdLoader
import app.util.AppLogger
import com.syrato.freelanguage.TApp
import com.syrato.freelanguage.data.AdInfo
import com.syrato.freelanguage.data.AdItem
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class NativeAdLoader(private val location: String) : AdLoader() {

    /**
     * The two loaders are shared, one per location. When info is null, both get null sources and
     * both limits become 0.
     */
    companion object {
        var currentInfo: AdInfo? = null
        fun update(info: AdInfo?) {
            currentInfo = info
            homeLoader.setAdItems(info?.ad_home?.ad_sources)
            resultLoader.setAdItems(info?.ad_result?.ad_sources)
            AdLoader.setImpTimes(info?.ad_imp_times ?: 0)
            AdLoader.setClickTimes(info?.ad_click_times ?: 0)
        }

        val homeLoader = NativeAdLoader("ad_home")
        val resultLoader = NativeAdLoader("ad_result")
    }

    // Written by the load coroutine, read on the main thread.
    @Volatile
    private var currentAd: NativeAdBase? = null

    private fun newAdmobAd(data: AdItem): NativeAdBase {
        return AdmobNativeAd(data.id, location)
    }

    private fun newPangleAd(data: AdItem): NativeAdBase {
        return PangleNativeAd(data.id, location)
    }

    fun currentAdIfValid(): NativeAdBase? {
        // An ad that was shown or is over an hour old is dropped, never reused. A shown ad belongs to
        // the screen that shows it; an expired one is released here.
        if (currentAd?.shown == true) {
            currentAd = null
        }
        if (currentAd?.isExpired() == true) {
            currentAd?.release()
            currentAd = null
        }
        return currentAd
    }

    fun requestAd(): Job? {
        // ad_result loads only when isIpAllowed is true. ad_home ignores that check.
        if (!TApp.tApp.isIpAllowed && location == "ad_result") {
            return null
        }
        val loadJob = job
        // Returning the active job lets concurrent callers wait on one load instead of starting a
        // second.
        if (loadJob?.isActive == true) {
            return loadJob // still has job active
        } else if (currentAdIfValid() != null) {
            return null // still has ad to use, no need to load
        } else if (adItems().isEmpty()) {
            return null // no ad sources to load from
        }
        // try the sources in order until one of them loads an ad
        job = GlobalScope.launch {
            // Iterates a copy, so setAdItems() during loading does not change this list.
            ArrayList(adItems()).forEach { ad ->
                (if (ad.source_name == "admob") {
                    newAdmobAd(ad)
                } else if (ad.source_name == "pangle") {
                    newPangleAd(ad)
                } else {
                    newAdmobAd(ad)
                }).also {
                    AppLogger.logVerbose("Translate_Ad", "$location start load, ${ad.id}, ${ad.weights}")
                    // Sources are tried one at a time. The next one starts only after this one
                    // reports failure.
                    val success = suspendCoroutine<Boolean> { cont ->
                        it.loadAd {
                            cont.resume(it)
                        }
                    }
                    if (success) {
                        currentAd = it
                        // The first success wins and later sources are skipped. If all fail,
                        // currentAd stays as it was.
                        return@launch
                    }
                }
            }
        }
        return job
    }

}
