/*
 * Drives the home screen. Its entry buttons open the settings, camera, VPN and translate screens;
 * the camera screen opens only after the permission is granted, and most buttons first start a
 * preload on a full-screen ad loader. Each resume cancels and relaunches two coroutines on the
 * lifecycle scope. One waits until the screen is resumed and the start screen is gone, then
 * renders the home native ad, or clears it once the ad limit is reached. The other may show the
 * back interstitial, gated by the companion fields returnCount, adFrequency and navigatingInApp.
 * onDestroy releases both held ads.
 */
package com.syrato.freelanguage.ui

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import butterknife.BindView
import butterknife.ButterKnife
import com.syrato.freelanguage.R
import com.syrato.freelanguage.TApp
import com.syrato.freelanguage.ui.translate.CameraActivity
import com.syrato.freelanguage.ui.translate.TranslateActivity
import com.syrato.freelanguage.ui.vpn.VpnActivity
import ad.fullscreen.BaseFullScreenAd
import ad.fullscreen.FullScreenAdLoader
import app.ad.nativead.AdmobNativeAd
import app.ad.nativead.NativeAdBase
import app.ad.nativead.NativeAdCallback
import app.ad.nativead.NativeAdLoader
import app.ui.dialog.VpnDialog
import app.util.PermissionLiveData
import ad.AdLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : BaseActivity() {

    @BindView(R.id.ad_wrapper)
    lateinit var adWrapper: FrameLayout

    companion object {
        /**
         * Reset to 0 each time this screen is created; showBackAdEvent tests it against
         * adFrequency.
         */
        var returnCount: Long = 0
        /**
         * Set true by the VPN and translate clicks and cleared in onStop; the interstitial check
         * requires it to be true.
         */
        var navigatingInApp = false
        /**
         * Read once, when the companion is first initialized; the default of 0 makes returnCount %
         * 1 == 0, so the count test always passes.
         */
        var adFrequency: Long = TApp.sp.getLong("frequency", 0)
    }


    private var nativeAdJob: Job? = null

    private var nativeAd: NativeAdBase? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        ButterKnife.bind(this)
        setupClickListeners()
        showVpnDialogIfNeeded()
    }

    /**
     * Assigned in setupClickListeners during onCreate, which always precedes the onResume that
     * toggles it.
     */
    private lateinit var vpnButton: View

    private fun setupClickListeners() {
        findViewById<ImageView>(R.id.settings).setOnClickListener {
            // The settings, camera and VPN clicks each start a backLoader load; the translate
            // click does not.
            FullScreenAdLoader.backLoader.loadAd()
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        findViewById<FrameLayout>(R.id.camera).setOnClickListener {
            FullScreenAdLoader.backLoader.loadAd()
            requestCameraPermission()
        }

        vpnButton = findViewById<FrameLayout>(R.id.vpn).apply {
            setOnClickListener {
                FullScreenAdLoader.backLoader.loadAd()
                navigatingInApp = true
                TApp.firebase.logEvent("home_vpn_click", null)
                startActivity(Intent(this@MainActivity, VpnActivity::class.java))
            }
        }

        findViewById<FrameLayout>(R.id.translate).setOnClickListener {
            TApp.firebase.logEvent("home_text_click", null)
            navigatingInApp = true
            startActivity(Intent(this, TranslateActivity::class.java))
        }
    }


    private fun showVpnDialogIfNeeded() {

        // A missing dialog flag counts as true and a missing switch as "0", so the dialog needs
        // the switch stored as "1" and ads allowed.
        val isDialog =TApp.sp.getBoolean("show_vpn_dialog",true)
        val vpnSwitch =TApp.sp.getString("vpn_switch","0")
        if (isDialog && vpnSwitch=="1" && TApp.tApp.isAdAllowed) {
            VpnDialog().show(supportFragmentManager, "ShowVpnDialog")
        }

        // Enables the first native ad attempt; a shown native ad turns this off and a click on it
        // turns it back on.
        TApp.startAdEnabled = true
        // Only request code 1000, stored by requestCameraPermission, leads to the camera screen,
        // which opens with no transition animation.
        permissionHelper.observe(this) { granted ->
            if (pendingRequestCode == 1000 && granted) {
                startActivity(Intent(this, CameraActivity::class.java))
                overridePendingTransition(0, 0)
            }
        }

        returnCount = 0
    }
    private var backAdJob: Job? = null
    private var interstitialAd: BaseFullScreenAd? = null
    override fun onDestroy() {
        super.onDestroy()
        interstitialAd?.release()
        interstitialAd = null
        nativeAd?.release()
        nativeAd = null

    }
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results go to the helper, whose observer registered in showVpnDialogIfNeeded reacts to a
        // grant.
        permissionHelper.onPermissionsResult(permissions, grantResults, this)
    }

    override fun onResume() {
        super.onResume()
        showNativeAdEvent()
        showBackAdEvent()

        // The VPN entry is visible only while isIpAllowed holds, and this is re-checked on every
        // resume.
        vpnButton.visibility = if (TApp.tApp.isIpAllowed) View.VISIBLE else View.GONE
    }

    override fun onStop() {
        super.onStop()
        navigatingInApp = false
    }
    private var pendingRequestCode: Int = 0

    private fun requestCameraPermission() {
        TApp.firebase.logEvent("home_ocr_click", null)
        FullScreenAdLoader.ocrLoader.loadAd()
        // Stored before the request so the permission observer can match this request.
        pendingRequestCode = 1000
        permissionHelper.requestPermissionsIfNeeded(this, arrayOf(Manifest.permission.CAMERA), 1000)
    }
    private val permissionHelper = PermissionLiveData()

    private fun showBackAdEvent() {
        // Cancels a check left from an earlier resume so that at most one runs. With adFrequency
        // 2, the ad shows when returnCount is 0, 3, 6 and so on.
        backAdJob?.cancel()
        backAdJob = lifecycleScope.launch {
            // Show the interstitial only on every (adFrequency + 1)-th count
            if (returnCount % (adFrequency + 1) == 0L && navigatingInApp) {
                // validCurrentAd may be null, in which case nothing shows; keeping the ad lets
                // onDestroy release it.
                interstitialAd = FullScreenAdLoader.backLoader.validCurrentAd
                interstitialAd?.show(this@MainActivity)
            }
        }
    }
    private fun showNativeAdEvent() {
        // Skipped while startAdEnabled is false, that is after a native ad has been shown and
        // before it is clicked.
        if (!TApp.startAdEnabled) return

        nativeAdJob?.cancel()

        nativeAdJob = lifecycleScope.launch(Dispatchers.Main) {
            // Wait until this screen is resumed and the start screen is gone
            while (lifecycle.currentState != Lifecycle.State.RESUMED || TApp.startActivityShown) {
                // Polls every 10 ms until the condition clears or the job is cancelled by the next
                // resume.
                delay(10)
            }
            coroutineScope {
                // Waits for the pending load before deciding. When AdLoader reports the daily
                // limit as reached, the current native ad is removed and released; otherwise the cached
                // ad is rendered.
                NativeAdLoader.homeLoader.requestAd()?.join()

                if (AdLoader.isArriveLimit) {
                    if (nativeAd != null) {
                        // The view removal is queued as its own coroutine, while the release below
                        // happens immediately.
                        lifecycleScope.launch {
                            adWrapper.removeAllViews()
                        }
                    }
                    nativeAd?.release()
                    nativeAd = null
                } else {
                    val ad = NativeAdLoader.homeLoader.currentAdIfValid()
                    renderNativeAd(ad)
                }
            }
        }
    }

    private fun renderNativeAd(ad: NativeAdBase?) {
        ad?.let {
            // An ad equal to the one already displayed is not shown again, so resuming with the
            // same cached ad changes nothing.
            if (it != nativeAd) {
                // AdmobNativeAd uses the AdMob layout; every other ad type uses the other layout.
                val layoutId = if (it is AdmobNativeAd) {
                    R.layout.native_ad_admob
                } else {
                    R.layout.native_ad_pangle
                }
                it.show(
                    adWrapper,
                    layoutId,
                    object : NativeAdCallback() {
                        // Only a successful show releases and replaces the previous ad, then
                        // requests a fresh one for a later resume.
                        override fun onShown() {
                            nativeAd?.release()
                            nativeAd = it
                            TApp.startAdEnabled = false
                            NativeAdLoader.homeLoader.requestAd()
                        }

                        override fun onClick() {
                            TApp.startAdEnabled = true
                        }

                        // On error the current ad is kept and only a new load is requested.
                        override fun onError(errorCode: Int, message: String) {
                            NativeAdLoader.homeLoader.requestAd()
                        }
                    }
                )
            }
        }
    }
}
