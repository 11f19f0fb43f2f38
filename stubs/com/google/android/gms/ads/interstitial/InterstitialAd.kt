// Stand-in for Google Mobile Ads' interstitial ads (see ../Ads.kt).
package com.google.android.gms.ads.interstitial

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenStandInAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.answerLoad

class InterstitialAd private constructor() : FullScreenStandInAd() {
    companion object {
        /**
         * Context and request go unused here, while the real SDK requests the ad with them.
         */
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            answerLoad(adUnitId, callback::onAdFailedToLoad) { callback.onAdLoaded(InterstitialAd()) }
        }
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}
