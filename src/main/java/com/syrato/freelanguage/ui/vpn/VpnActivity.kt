/*
 * Runs a VPN connect and disconnect screen with animations and ads. A tap either asks to start the
 * VPN through the StartService launcher or stops the service. Connecting picks a server from
 * stored or bundled JSON and waits for an interstitial ad to load. Stopping also waits for that
 * ad. When the ad is dismissed or fails, or if none is ready, ResultActivity opens with an outcome
 * chosen from the shared vpnState. The companion vpnState is written by the service connection
 * callbacks and read by toggling, the initial UI and result routing. Several coroutines poll every
 * 10 ms until the activity is resumed and no start screen is flagged before acting. A native ad is
 * refreshed into ad_wrapper on each resume.
 */
package com.syrato.freelanguage.ui.vpn

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Bundle
import android.os.RemoteException
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import ad.AdLoader
import app.ad.nativead.AdmobNativeAd
import app.ad.nativead.NativeAdBase
import app.ad.nativead.NativeAdCallback
import app.ad.nativead.NativeAdLoader
import app.util.AppLogger
import ad.fullscreen.BaseFullScreenAd
import ad.fullscreen.FullScreenAdListener
import ad.fullscreen.FullScreenAdLoader
import butterknife.BindView
import butterknife.ButterKnife
import com.airbnb.lottie.LottieAnimationView
import com.syrato.freelanguage.R
import com.syrato.freelanguage.TApp
import com.syrato.freelanguage.ui.BaseActivity
import com.syrato.freelanguage.ui.MainActivity
import com.syrato.freelanguage.ui.ResultActivity
import app.vpn.core.profile.ServerInfo
import app.vpn.core.contract.StartService
import app.vpn.core.VpnRepository
import app.vpn.core.service.VpnServiceBinder
import app.vpn.core.service.VpnServiceConnection
import app.vpn.core.state.VpnState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray

class VpnActivity : BaseActivity() {
    companion object {
        /**
         * Kept in the companion so it outlives one activity instance. Only the service connection
         * callbacks here set it; it decides between connect and disconnect, the initial UI and
         * which result opens.
         */
        var vpnState: VpnState = VpnState.Idle
    }

    @BindView(R.id.connect_anim)
    lateinit var connectAnim: LottieAnimationView
    @BindView(R.id.disconnecting)
    lateinit var disconnecting: ImageView
    @BindView(R.id.vpn_status)
    lateinit var vpnStatus: ImageView
    @BindView(R.id.vpn_connect)
    lateinit var vpnConnect: TextView
    @BindView(R.id.ad_wrapper)
    lateinit var adWrapper: FrameLayout

    /**
     * True from the start of openVpn or stopVPN until vpnResultActivity or onPause clears it;
     * while true, toggleVpn ignores taps.
     */
    private var transitioning = false
    /**
     * This starts from the active network, then follows the callback; toggleVpn refuses to act while it
     * is false.
     */
    private var networkAvailable = false
    /**
     * The connect or stop coroutine, cancelled before each new toggle and when the screen pauses
     * mid-transition.
     */
    private var vpnJob: Job? = null
    /**
     * True only while an interstitial is on screen, so the onPause caused by the ad covering the
     * activity does not abort the transition.
     */
    private var adShowing = false
    private lateinit var connectivityManager: ConnectivityManager
    private var interstitialAd: BaseFullScreenAd? = null
    /**
     * Volatile because showAdEvent reads and clears it on the IO dispatcher while the show
     * callback replaces it.
     */
    @Volatile
    private var nativeAd: NativeAdBase? = null
    private lateinit var connect: ActivityResultLauncher<Void?>
    /**
     * Cancelled and replaced on each showAdEvent, so only one native ad wait runs at a time.
     */
    private var adJob: Job? = null

    private val vpnServiceConnection = VpnServiceConnection(true)

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            networkAvailable = true
        }

        override fun onLost(network: Network) {
            networkAvailable = false
        }
    }

    /**
     * Turns the disconnecting image once per second, repeating until either UI update method
     * cancels it.
     */
    private val rotateAnimator = ValueAnimator.ofFloat(0f, 360f).apply {
        repeatCount = ValueAnimator.INFINITE
        duration = 1000
        interpolator = LinearInterpolator()
        addUpdateListener { animator -> disconnecting.rotation = animator.animatedValue as Float }
    }

    /**
     * Progress over six seconds, matching the timeout in openVpn; after 3 seconds the label reads
     * the connecting text plus 50%.
     */
    private val progressAnimator: ValueAnimator = ValueAnimator.ofInt(0, 100).apply {
        duration = 6000
        interpolator = LinearInterpolator()
        addUpdateListener { animator ->
            val progress = animator.animatedValue as Int
            vpnConnect.text = getString(R.string.connecting) + " $progress%"
            // Reaching 100 switches to the connected look whatever vpnState holds.
            // updateConnectedUi(true) cancels this animator, which fires onAnimationEnd and
            // repeats the same update.
            if (progress == 100) {
                updateConnectedUi(true)
            }
        }
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {
                updateConnectedUi(true)
            }

            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
        })
    }

    /**
     * Reads the stored server list, or the bundled raw list when the stored value is blank or
     * fails to parse, fills a named ServerInfo and saves it through VpnRepository.
     */
    private fun selectServer() {
        var json = TApp.sp.getString("vpn_servers", "") ?: ""
        val info = ServerInfo().apply { name = "Translate All Free" }
        if (json.isBlank()) {
            // No remote server list stored yet, use the bundled one
            json = resources.openRawResource(R.raw.local_server).bufferedReader().use { it.readText() }
        }
        // Any exception, such as malformed JSON, an empty array making the modulus zero, or a
        // non-numeric port, triggers a retry with the bundled list; an exception there propagates.
        try {
            parseServerJson(json, info)
        } catch (e: Exception) {
           val json = resources.openRawResource(R.raw.local_server).bufferedReader().use { it.readText() }
            parseServerJson(json, info)
        }
        AppLogger.logVerbose("SelectServer", "Server remote: $info")
        VpnRepository.saveServer(info)
    }


    /**
     * Fills the given ServerInfo in place, so the name set by the caller is kept.
     */
    private fun parseServerJson(json: String, info: ServerInfo) {
        val servers = JSONArray(json)
        // Pick a server entry based on the current time
        val index = (System.currentTimeMillis() % servers.length()).toInt()
        val jObj = servers.getJSONObject(index)
        val method = jObj.optString("vpn_en")
        // optString returns an empty string for a missing key, so a missing port throws
        // NumberFormatException here.
        val port = jObj.optString("vpn_port").toInt()
        val password = jObj.optString("vpn_password")
        val ip = jObj.optString("ip").trim()

        info.apply {
            this.ip = ip
            this.port = port
            this.method = method
            this.password = password
        }
    }

    /**
     * Shows a ready interstitial, or goes straight to the result when none is valid; dismissal and
     * show failure both lead to the result. If isIpAllowed is false it returns before
     * vpnResultActivity, so transitioning stays true until onPause.
     */
    private fun showInterstitialAd() {
        if (!TApp.tApp.isIpAllowed) return

        interstitialAd = FullScreenAdLoader.connectedLoader.validCurrentAd
        if (interstitialAd == null) {
            vpnResultActivity()
        } else {
            // Set before show, so the onPause from the ad covering the screen keeps the
            // transition.
            adShowing = true
            interstitialAd?.show(this, object : FullScreenAdListener() {
                override fun onDismissed() {
                    vpnResultActivity()
                    adShowing = false
                }

                override fun onShowFailed(errorCode: Int, errorMessage: String) {
                    vpnResultActivity()
                    adShowing = false
                }
            })
        }
    }

    /**
     * Runs on resume only while startAdEnabled is true. A shown native ad turns it off and a click
     * on that ad turns it back on.
     */
    private fun showAdEvent() {
        if (!TApp.startAdEnabled) return
        adJob?.cancel()
        adJob = lifecycleScope.launch(Dispatchers.IO) {
            // Polls every 10 ms until the activity is resumed and no start screen is flagged as
            // showing.
            while (lifecycle.currentState != Lifecycle.State.RESUMED || TApp.startActivityShown) {
                delay(10)
            }

            coroutineScope {
                // Joining the request job lets the limit check below see the load result; a null
                // job skips the wait.
                NativeAdLoader.homeLoader
                    .requestAd()?.join()
                // At the ad limit, the current native ad is removed from the layout on the main
                // thread and released.
                if (AdLoader.isArriveLimit) {
                    if (nativeAd != null) lifecycleScope.launch {
                        adWrapper.removeAllViews()
                    }
                    nativeAd?.release()
                    nativeAd = null
                } else {
                    // Passes the loaded ad, or null when none is valid, which showNativeAd
                    // ignores.
                    showNativeAd(NativeAdLoader.homeLoader.currentAdIfValid())

                }
            }

        }
    }

    /**
     * Skips null and the ad already shown. A successful show releases the previous ad, keeps the
     * new one and requests the next; an error only requests a new one.
     */
    private fun showNativeAd(ad: NativeAdBase?) {
        if (ad != null && ad != nativeAd) {
            // AdMob ads use their own layout; every other type uses the pangle layout.
            val layoutId =
                if (ad is AdmobNativeAd) R.layout.native_ad_admob else R.layout.native_ad_pangle
            ad.show(adWrapper, layoutId, object : NativeAdCallback() {
                override fun onShown() {
                    nativeAd?.release()
                    nativeAd = ad
                    TApp.startAdEnabled = false
                    NativeAdLoader.homeLoader.requestAd()
                }

                override fun onError(errorCode: Int, errorMessage: String) {
                    NativeAdLoader.homeLoader.requestAd()
                }

                override fun onClick() {
                    TApp.startAdEnabled = true
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vpn)
        // Binding must come first, since both init calls reach the bound views.
        ButterKnife.bind(this)
        initClickListeners()
        initVpnService()
    }

    private fun initVpnService() {
        TApp.startAdEnabled = true
        connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.requestNetwork(NetworkRequest.Builder().build(), networkCallback)
        networkAvailable = connectivityManager.activeNetwork != null

        // Must be registered during onCreate; the callback runs openVpn only when the contract's
        // result is false.
        connect = registerForActivityResult(StartService()) {
            if (!it) openVpn()
        }

        registerServiceCallbacks()

        // AutoStart runs after the launcher and network state exist, because toggleVpn needs both.
        if (intent.getBooleanExtra("AutoStart", false)) toggleVpn()
    }

    /**
     * Keeps vpnState in step with the service: the service's state on connect, each reported
     * change, and Idle on disconnect or a RemoteException.
     */
    private fun registerServiceCallbacks() {
        vpnServiceConnection.connect(this, object : VpnServiceConnection.Listener {
            override fun onServiceDisconnected() {
                vpnState = VpnState.Idle
            }

            override fun onBinderDied() {
                vpnServiceConnection.disconnect(this@VpnActivity)
            }

            override fun onStateChanged(state: VpnState, profile: String?, error: String?) {
                vpnState = state
            }

            override fun onServiceConnected(service: VpnServiceBinder) {
                vpnState = try {
                    // The service reports an ordinal that is mapped back through
                    // VpnState.values().
                    VpnState.values()[service.getState()]
                } catch (e: RemoteException) {
                    VpnState.Idle
                }
            }
        })
    }

    private fun initClickListeners() {
        findViewById<ImageView>(R.id.back).setOnClickListener { closeVpnScreen() }
        vpnConnect.setOnClickListener { toggleVpn() }
        // Restores the connected look when the screen opens while the VPN is already connected.
        if (vpnState.isConnected) updateConnectedUi(true)
    }

    private fun closeVpnScreen() {
        // Opens MainActivity first when it is not visible, then finishes.
        if (!TApp.mainActivityVisible) startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun toggleVpn() {
        if (transitioning) return
        TApp.firebase.logEvent("safe_click_times", null)
        if (!networkAvailable) {
            toastMessage("No network available")
            return
        }
        vpnJob?.cancel()
        // Disconnect stops at once; connect goes through the launcher, whose result leads to
        // openVpn.
        if (vpnState.isConnected) stopVPN() else connect.launch(null)
    }

    /**
     * Clears transitioning, then waits for a resumed screen with no start screen flagged. It
     * records success or failure by vpnState and opens ResultActivity, with result_type false on
     * failure. UI updates are posted to Main because this runs on IO.
     */
    private fun vpnResultActivity() {
        transitioning = false
        lifecycleScope.launch(Dispatchers.IO) {
            while (lifecycle.currentState != Lifecycle.State.RESUMED || TApp.startActivityShown) {
                delay(10)
            }

            if (vpnState.isConnected) {
                launch(Dispatchers.Main) { progressAnimator.cancel() }
                VpnRepository.recordSuccess()
                TApp.firebase.logEvent("safe_succ_times", null)
                startActivity(Intent(this@VpnActivity, ResultActivity::class.java))
            } else {
                launch(Dispatchers.Main) { updateDisconnectingUi(true) }
                VpnRepository.recordFailure()
                val intent = Intent(this@VpnActivity, ResultActivity::class.java)
                intent.putExtra("result_type", false)
                startActivity(intent)
            }
        }
    }

    /**
     * The timeout block waits for its children, so it lasts at least one second and at most six,
     * covering server selection and the interstitial load. A null load job leaves the block early,
     * but the one-second delay still runs out.
     */
    private fun openVpn() {
        transitioning = true
        updateConnectedUi(false)
        vpnJob = lifecycleScope.launch {
            withTimeoutOrNull(6000) {
                launch { delay(1000) }
                launch { selectServer() }
                FullScreenAdLoader.connectedLoader.loadAd()?.join() ?: return@withTimeoutOrNull
            }
            // Waits for a resumed screen with no start screen flagged before showing the
            // interstitial or result.
            while (lifecycle.currentState != Lifecycle.State.RESUMED || TApp.startActivityShown) {
                delay(10)
            }
            showInterstitialAd()
        }
    }

    /**
     * Stops the service right away, starts the spinner and runs the same ad wait as openVpn with a
     * five-second limit and no server step.
     */
    private fun stopVPN() {
        transitioning = true
        VpnRepository.stopService()
        updateDisconnectingUi(false)
        vpnJob = lifecycleScope.launch {
            withTimeoutOrNull(5000) {
                launch { delay(1000) }
                FullScreenAdLoader.connectedLoader.loadAd()?.join() ?: return@withTimeoutOrNull
            }
            while (lifecycle.currentState != Lifecycle.State.RESUMED || TApp.startActivityShown) {
                delay(10)
            }
            showInterstitialAd()
        }
    }

    /**
     * True shows the idle look and stops all animations; false starts the spinner and label for a
     * disconnect in progress.
     */
    private fun updateDisconnectingUi(showDisconnecting: Boolean) {
        if (showDisconnecting) {
            connectAnim.cancelAnimation()
            rotateAnimator.cancel()
            progressAnimator.cancel()
            vpnStatus.setImageResource(R.mipmap.vpn_disconnect)
            vpnConnect.text = getString(R.string.smart_fast_servers)
            disconnecting.visibility = View.INVISIBLE
        } else {
            rotateAnimator.start()
            disconnecting.visibility = View.VISIBLE
            vpnConnect.text = getString(R.string.disconnecting)
        }
    }

    /**
     * True shows the connected look and stops all animations; false starts the Lottie and progress
     * animation for a connect in progress.
     */
    private fun updateConnectedUi(connected: Boolean) {
        if (connected) {
            connectAnim.cancelAnimation()
            rotateAnimator.cancel()
            progressAnimator.cancel()
            disconnecting.visibility = View.INVISIBLE
            connectAnim.visibility = View.INVISIBLE
            vpnStatus.visibility = View.VISIBLE
            vpnStatus.setImageResource(R.mipmap.vpn_connected)
            vpnConnect.text = getString(R.string.disconnect)
        } else {
            connectAnim.playAnimation()
            connectAnim.visibility = View.VISIBLE
            vpnStatus.visibility = View.INVISIBLE
            vpnConnect.text = getString(R.string.disconnect)
            progressAnimator.start()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        interstitialAd?.release()
        interstitialAd = null
        nativeAd?.release()
        nativeAd = null
        // The launcher, the network callback and the service connection were registered in
        // onCreate, so they are unregistered with the activity.
        connect.unregister()
        connectivityManager.unregisterNetworkCallback(networkCallback)
        vpnServiceConnection.disconnect(this)
        // Re-enabled so the next VpnActivity shows a native ad again.
        TApp.startAdEnabled = true
    }

    override fun onBackPressed() {
        // Same as closeVpnScreen: MainActivity opens first when not visible.
        if (!TApp.mainActivityVisible) startActivity(Intent(this, MainActivity::class.java))
        super.onBackPressed()

    }


    /**
     * Each exit that finishes the activity updates MainActivity's counters before the activity
     * closes.
     */
    override fun finish() {
        MainActivity.returnCount++
        MainActivity.navigatingInApp = true
        super.finish()
    }

    override fun onPause() {
        super.onPause()
        // Leaving mid-transition for anything other than an interstitial cancels the job, so that
        // attempt never opens the result screen, and the UI snaps to the current vpnState.
        if (transitioning && !adShowing) {
            transitioning = false
            vpnJob?.cancel()
            if (VpnActivity.vpnState.isConnected) updateConnectedUi(true) else updateDisconnectingUi(
                true
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume refreshes the native ad and requests an ad from the result screen's loader.
        showAdEvent()
        NativeAdLoader.resultLoader.requestAd()
    }
}
