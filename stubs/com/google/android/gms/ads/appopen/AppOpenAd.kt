// Stand-in for Google Mobile Ads' app-open ads (see ../Ads.kt).
package com.google.android.gms.ads.appopen

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenStandInAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.answerLoad

class AppOpenAd private constructor() : FullScreenStandInAd() {
    abstract class AppOpenAdLoadCallback {
        open fun onAdLoaded(ad: AppOpenAd) {}
        open fun onAdFailedToLoad(error: LoadAdError) {}
    }

    companion object {
        const val APP_OPEN_AD_ORIENTATION_PORTRAIT = 1

        /**
         * Ignores context, request and orientation, which the real SDK uses to request the ad.
         */
        fun load(context: Context, adUnitId: String, request: AdRequest, orientation: Int, callback: AppOpenAdLoadCallback) {
            answerLoad(adUnitId, callback::onAdFailedToLoad) { callback.onAdLoaded(AppOpenAd()) }
        }
    }
}
