/*
 * Shows a connected or disconnected result screen and, on each resume, may place a native ad in
 * adWrapper. onResume calls showAdEvent, whose coroutine waits for the right moment and then calls
 * resolveAd. resolveAd either clears the current ad once AdLoader.isArriveLimit is set, or passes
 * the result loader's current ad to showNativeAd. nativeAd is the ad on screen and is replaced
 * only when a new one reports onShown. TApp.startAdEnabled gates the whole path: it is cleared
 * after a show and set again by a click or by onDestroy.
 */
package com.syrato.freelanguage.ui

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import ad.AdLoader
import app.ad.nativead.AdmobNativeAd
import app.ad.nativead.NativeAdBase
import app.ad.nativead.NativeAdCallback
import app.ad.nativead.NativeAdLoader
import butterknife.BindView
import butterknife.ButterKnife
import com.syrato.freelanguage.R
import com.syrato.freelanguage.TApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ResultActivity : BaseActivity() {

    @Volatile
    private var nativeAd: NativeAdBase? = null
    /**
     * Lets a later showAdEvent cancel the previous poller.
     */
    private var adJob: Job? = null

    @BindView(R.id.result_status)
    lateinit var resultStatus: ImageView
    @BindView(R.id.result_bg)
    lateinit var resultBg: ImageView
    @BindView(R.id.title)
    lateinit var title: TextView
    @BindView(R.id.description)
    lateinit var description: TextView
    @BindView(R.id.ad_wrapper)
    lateinit var adWrapper: FrameLayout

    private fun onBackClicked(view: View) {
        finish()
    }

    fun setupResultView() {
        findViewById<ImageView>(R.id.back).setOnClickListener { v ->
            onBackClicked(
                v
            )
        }
        // Update UI based on connection status from intent if needed
        val isConnected = intent.getBooleanExtra("result_type", true)
        if (!isConnected) {
            resultBg.setImageResource(R.mipmap.result_disconnect_bg)
            resultStatus.setImageResource(R.mipmap.result_disconnected)
            title.text = getString(R.string.disconnected)
            description.text = getString(R.string.vpn_disconnected)
        }
    }

    fun showAdEvent() {
        // Nothing is polled or shown unless TApp.startAdEnabled is true.
        if (!TApp.startAdEnabled) return
        // onResume calls this every time, so cancelling first keeps at most one poller per
        // activity.
        adJob?.cancel()
        // Polls every 10 ms until the screen is resumed and the start activity is not shown
        adJob = lifecycleScope.launch(Dispatchers.IO) {
            while (true) {
                if (this@ResultActivity.lifecycle.currentState == Lifecycle.State.RESUMED && !TApp.startActivityShown) {
                    coroutineScope { resolveAd() }
                    return@launch
                }
                delay(10)
            }
        }
    }

    private suspend fun resolveAd() {
        // Suspends until the returned request job finishes; if requestAd returns null, the code
        // goes on at once with whatever the loader holds.
        NativeAdLoader.resultLoader.requestAd()?.join()
        if (AdLoader.isArriveLimit) {
            // Launched on lifecycleScope so the view change runs on the main thread, not on the IO
            // dispatcher that resolveAd runs on.
            if (nativeAd != null) lifecycleScope.launch { adWrapper.removeAllViews() }
            nativeAd?.release()
            nativeAd = null
        } else showNativeAd(NativeAdLoader.resultLoader.currentAdIfValid())
    }

    private fun showNativeAd(ad: NativeAdBase?) {
        if (!TApp.tApp.isIpAllowed) return
        if (ad == null) return
        if (ad == nativeAd) return

        val layoutId: Int = if (ad is AdmobNativeAd) {
            R.layout.native_ad_admob
        } else {
            R.layout.native_ad_pangle
        }

        ad.show(adWrapper, layoutId, object : NativeAdCallback() {
            override fun onClick() {
                // Lets the next onResume load a fresh ad after the user returns from the clicked
                // one.
                TApp.startAdEnabled = true
            }

            override fun onError(code: Int, message: String) {

                NativeAdLoader.homeLoader.requestAd()
            }

            override fun onShown() {
                nativeAd?.release()
                nativeAd = ad
                TApp.startAdEnabled = false
                NativeAdLoader.homeLoader.requestAd()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)
        ButterKnife.bind(this)
        setupResultView()
    }

    override fun onDestroy() {
        super.onDestroy()
        nativeAd?.release()
        nativeAd = null
        // Restored so the next screen may show its native ad again.
        TApp.startAdEnabled = true
    }

    override fun onResume() {
        super.onResume()
        showAdEvent()
    }
}
