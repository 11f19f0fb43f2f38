/*
 * Sets up the application process: it loads saved preferences, starts the ad SDKs and pushes the
 * stored or bundled ad config into FullScreenAdLoader and NativeAdLoader, then listens to every
 * activity's lifecycle. The lifecycle callbacks keep a list of live activities and a count of
 * started ones. When the count stays at zero for 3 s, a background job finishes ad and splash
 * screens and flags a return, so the next activity start opens StartActivity first. The
 * isAdAllowed and isIpAllowed gates combine a blacklist flag, a referrer string and an IP control
 * string. These are read from SharedPreferences in onCreate and overwritten by
 * requestInstallReferrer and fetchRemoteConfig, which also save what they fetch back into sp.
 */
package com.syrato.freelanguage

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.webkit.WebView
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.activity.TTBaseVideoActivity
import com.bytedance.sdk.openadsdk.activity.TTFullScreenVideoActivity
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkActivity
import com.facebook.ads.AudienceNetworkAds
import com.google.android.gms.ads.AdActivity
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.google.gson.Gson
import com.syrato.freelanguage.data.AdInfo
import com.syrato.freelanguage.data.ReferrerInfo
import com.syrato.freelanguage.ui.MainActivity
import com.syrato.freelanguage.ui.StartActivity
import com.syrato.freelanguage.ui.translate.CameraActivity
import com.syrato.freelanguage.ui.translate.TranslateActivity
import com.syrato.freelanguage.ui.vpn.VpnActivity
import ad.fullscreen.FullScreenAdLoader
import app.ad.nativead.NativeAdLoader
import app.util.AppLogger
import com.launcher.core.Start
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TApp : Application(), Application.ActivityLifecycleCallbacks {

    /**
     * Number of activities between onStart and onStop; the background timer is armed only when it
     * drops to zero or below.
     */
    private var startedCount = 0
    /**
     * Read and then cleared on every onActivityStarted, so a flag set by the timer can open the
     * splash at most once.
     */
    private var returningFromBackground = false
    /**
     * Kept in a field so the setup callback reads installReferrer from the same client that
     * connected.
     */
    private var referrerClient: InstallReferrerClient? = null
    /**
     * Pending 3 s background timer; the next activity start cancels it, so a quick return leaves
     * every screen and flag untouched.
     */
    private var stopJob: Job? = null
    /**
     * Every created and not yet destroyed activity, in creation order, guarded by its own lock
     * because the timer walks it off the main thread. Index 0 is the oldest live activity.
     */
    private val activities = ArrayList<Activity>()

    companion object {

        // Assigned in onCreate before anything else reads it; reading it earlier throws
        // UninitializedPropertyAccessException.
        lateinit var sp: SharedPreferences
        lateinit var tApp: TApp
        // True from MainActivity's creation to its destruction, not while it is on screen.
        var mainActivityVisible = false
            private set
        var startAdEnabled = true
        var interstitialEnabled = true
        // Set when the splash is reopened on return and cleared when a StartActivity is destroyed.
        var startActivityShown = false
        lateinit var firebase: FirebaseAnalytics
        var fbUser: Boolean = false
        var blackListEnabled: Boolean = true
        // Same default as the fallback in onCreate; replaced by the stored value there and by the
        // remote "reffer" key.
        private var fbReferrer = "2"

        private var ipControl = "close"

    }

    /**
     * The blacklist flag wins: while it is true this is false. Otherwise it is true if the
     * referrer marked the user or fbReferrer is exactly "0"; with blackListEnabled=false,
     * fbUser=false and fbReferrer="2" it is false.
     */
    val isAdAllowed: Boolean
        get() {
            if (blackListEnabled) {
                return false
            }
            return fbUser || fbReferrer == "0"
        }

    /**
     * Returns early only when the blacklist is on and ipControl is exactly "close". Otherwise it
     * is false only when fbReferrer is "2" and fbUser is false, so with the defaults (true,
     * "close", "2", false) it is false.
     */
    val isIpAllowed: Boolean
        get() {
            if (blackListEnabled && ipControl == "close") {
                return false
            }
            return fbReferrer != "2" || fbUser
        }

    /**
     * Hands this application and VpnActivity's class to Start.register; onCreate calls it once per
     * process.
     */
    fun startVpnActivity() {
        Start.register(this, VpnActivity::class)
    }


    override fun onCreate() {

        super.onCreate()
        // tApp and sp come first because initAds, initTTAdSdk and recordAppOpen read them;
        // firebase must be set before recordAppOpen uses it.
        tApp = this
        sp = tApp.getSharedPreferences("app_sp", Context.MODE_PRIVATE)
        firebase = FirebaseAnalytics.getInstance(this)
        initAds()
        startVpnActivity()
        registerActivityLifecycleCallbacks(this)
        recordAppOpen()
        // Reset to true on every process start.
        sp.edit().putBoolean("show_vpn_dialog", true).apply()
        // The gate fields are loaded last, so while initAds runs they still hold the companion
        // defaults.
        fbReferrer = sp.getString("fb_referrer", "2") ?: "2"
        ipControl = sp.getString("ip_control", "close") ?: "close"
        fbUser = sp.getBoolean("fb_user", false)
        blackListEnabled = sp.getBoolean("black_list", true)
    }


    /**
     * Prefers the ad config saved in sp. When that is empty, it copies the bundled raw resource
     * into sp. It then parses the saved text into AdInfo and gives the same object to both
     * loaders.
     */
    private fun initAds() {
        initAdSdks()
        initTTAdSdk()
        var translate_ad_control: String = sp.getString("translate_ad_control", "") ?: ""
        if (translate_ad_control.isEmpty()) {
            // Fall back to the ad config bundled with the app
            translate_ad_control = resources.openRawResource(R.raw.local_ad_release)
                .bufferedReader().use { it.readText() }
            sp.edit().putString("translate_ad_control", translate_ad_control).apply()
            AppLogger.logVerbose("Translate_RemoteConfig", "Local $translate_ad_control")
        }
        // Re-read so that both branches use the value as saved; after the fallback this is the
        // resource text, so it is empty only if the resource is.
        val storedAdControl = sp.getString("translate_ad_control", "")
        if (storedAdControl == null || storedAdControl.isEmpty()) {
            FullScreenAdLoader.updateAdInfo(null)
            NativeAdLoader.update(null)
        } else {
            val translateAdBean: AdInfo? = Gson().fromJson(storedAdControl, AdInfo::class.java)
            FullScreenAdLoader.updateAdInfo(translateAdBean)
            NativeAdLoader.update(translateAdBean)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        synchronized(activities) {
            // Opening an AdActivity finishes every older AdActivity still listed, so only the
            // newest one keeps running.
            if (activity is AdActivity) {
                for (prev in activities) {
                    if (prev is AdActivity) {
                        prev.finish()
                    }
                }
            }
            // Added after the loop, so the new activity never finishes itself.
            activities.add(activity)
        }
        if (activity is MainActivity) {
            TApp.mainActivityVisible = true
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        synchronized(activities) {
            // Removal keeps index 0 pointing at a live activity for the splash launch in
            // onActivityStarted.
            activities.remove(activity)
        }
        if (activity is MainActivity) {
            TApp.mainActivityVisible = false
        }
        if (activity is StartActivity) {
            startActivityShown = false
        }
    }

    override fun onActivityStarted(activity: Activity) {
        // Same lock as onActivityStopped and the timer, so the count, the job and the flag change
        // together.
        synchronized(this) {
            startedCount++
            stopJob?.cancel()
            // returningFromBackground is only set by the delayed job in onActivityStopped. So the
            // splash appears only after the app has spent more than 3 s with no started activity.
            // It is skipped when StartActivity itself is starting, or while
            // CameraActivity.isChooseImage() holds.
            if (activity !is StartActivity && returningFromBackground && !CameraActivity.isChooseImage()) {
                try {
                    startActivityShown = true
                    startAdEnabled = true
                    interstitialEnabled = true
                    // Launches through activities[0], the oldest live activity, with the starting
                    // activity as the Intent's context. An empty list throws
                    // IndexOutOfBoundsException, which the catch only logs.
                    activities[0].startActivity(Intent(activity, StartActivity::class.java))
                } catch (e: Exception) {
                    AppLogger.logVerbose("Translate_Activity", "Error Not activity found, $activities")
                }
            }
            returningFromBackground = false
        }
    }


    override fun onActivityResumed(activity: Activity) {

    }

    override fun onActivityPaused(activity: Activity) {

    }

    /**
     * Arms the background timer when no started activities remain.
     */
    override fun onActivityStopped(activity: Activity) {
        synchronized(this) {
            startedCount--
            if (startedCount <= 0) {
                // Any earlier timer is replaced, so at most one runs.
                stopJob?.cancel()
                // After 3 s in the background, mark the app as backgrounded and close ad/splash screens
                stopJob = GlobalScope.launch {
                    delay(3000)
                    // Under the same lock as onActivityStarted, and not once a start has cancelled this job.
                    synchronized(this@TApp) { if (isActive) returningFromBackground = true }
                    // The finish pass has no isActive check: whatever state the job reached, the
                    // listed ad, splash and full-screen video activities are closed.
                    synchronized(activities) {
                        activities.forEach {
                            if (it is AdActivity || it is StartActivity || it is AudienceNetworkActivity || it is TTFullScreenVideoActivity || it is TTBaseVideoActivity) {
                                it.finish()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    /**
     * Runs before onCreate, and the WebView data suffix has to be set before any WebView is used
     * in this process.
     */
    public override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        setWebViewDataSuffix()
    }


    private fun initAdSdks() {
        AdSettings.addTestDevice("YOUR_FB_TEST_DEVICE_ID")
        val configuration =
            RequestConfiguration.Builder().setTestDeviceIds(listOf("YOUR_ADMOB_TEST_DEVICE_ID")).build()
        MobileAds.setRequestConfiguration(configuration)
        MobileAds.initialize(this)

        AdSettings.setIntegrationErrorMode(
            AdSettings.IntegrationErrorMode.INTEGRATION_ERROR_CRASH_DEBUG_MODE
        )
        AudienceNetworkAds.initialize(this)
    }


    private fun setWebViewDataSuffix() {
        // From Android 9, processes of one app cannot share a WebView data directory, so each
        // secondary process gets a suffix named after itself while the main process keeps the
        // default. An exception, such as a WebView already in use, is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = getCurrentProcessName()
            if (packageName != processName) {
                try {
                    WebView.setDataDirectorySuffix(processName)
                } catch (ignored: Exception) {
                }
            }
        }
    }

    /**
     * Finds this pid in runningAppProcesses; if the list is null or has no match, it falls back to
     * the manifest's applicationInfo.processName.
     */
    private fun getCurrentProcessName(): String {
        val pid = Process.myPid()
        val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        activityManager.runningAppProcesses?.forEach {
            if (it.pid == pid) {
                return it.processName
            }
        }
        return applicationInfo.processName
    }

    fun requestInstallReferrer() {
        val referrer_time = sp.getLong("referrer_time", 0)
        // Refresh the install referrer at most every 90 days
        if (System.currentTimeMillis() - referrer_time >= 1000L * 60 * 60 * 24 * 30 * 3) {
            referrerClient = InstallReferrerClient.newBuilder(this).build()
            referrerClient?.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerServiceDisconnected() {

                }

                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    // Only an OK response writes anything; other codes and disconnects leave
                    // referrer_time unchanged, so the next call tries again.
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        val response = referrerClient?.installReferrer
                        response?.apply {
                            val referrerUrl = response.installReferrer
                            val referrerInfo = Gson().toJson(
                                ReferrerInfo(
                                    response.installReferrer,
                                    response.referrerClickTimestampSeconds,
                                    response.installBeginTimestampSeconds,
                                    response.referrerClickTimestampServerSeconds,
                                    response.installBeginTimestampServerSeconds,
                                    response.installVersion
                                )
                            )
                            if (referrerInfo != null && referrerInfo.isNotEmpty()) {
                                // Matches "fb4a" case-sensitively or "Facebook" in any case, e.g.
                                // "utm_source=facebook_ads". The companion field is updated too,
                                // so isAdAllowed and isIpAllowed see it at once.
                                fbUser =
                                    referrerUrl.contains("fb4a") || referrerUrl.contains("Facebook", true)
                                sp.edit().putBoolean("fb_user", fbUser).apply()
                                // The full referrer details are saved as JSON; referrer_time
                                // advances only after a successful read.
                                sp.edit().putString("referrer", referrerInfo)
                                    .putLong("referrer_time", System.currentTimeMillis()).apply()
                            }
                        }
                    }
                }

            })
        }
    }

    private fun recordAppOpen() {

        val last_open_app_time = sp.getString("last_open_app_time", "")
        // The date string uses the default locale, and a new calendar day zeroes show_time and
        // click_time once.
        val timeStamp = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(System.currentTimeMillis()))
        val edit = sp.edit()
        if (timeStamp != last_open_app_time) {
            edit.putString("last_open_app_time", timeStamp)
            edit.putInt("show_time", 0)
            edit.putInt("click_time", 0)
        }

        // Runs only on the first launch, since the flag is saved as false in the same edit.
        if (sp.getBoolean("first_use_google_translate", true)) {
            firebase.setUserProperty("user_country", Locale.getDefault().country)
            edit.putBoolean("first_use_google_translate", false)
            edit.putString("origin_country", "en")
            edit.putString("target_country", "en")
        }

        // A single apply writes all the changes from both branches together.
        edit.apply()
    }

    private fun initTTAdSdk() {
        val config = TTAdConfig.Builder()
            .appId("YOUR_PANGLE_APP_ID")
            .supportMultiProcess(false)
            .coppa(0)
            .build()
        // tApp is already set, because onCreate assigns it before initAds.
        TTAdSdk.init(tApp, config)

    }

    fun fetchRemoteConfig() {
        try {
            val firebaseRemoteConfig = Firebase.remoteConfig
            firebaseRemoteConfig.setConfigSettingsAsync(remoteConfigSettings {
                // With 3600 s, the app fetches from the server at most once an hour; calls within
                // that hour activate cached values.
                minimumFetchIntervalInSeconds = 3600
            })
            // The apply steps run in this order, and only on success; a failure leaves every saved
            // value as it was.
            firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    applyAdConfig(firebaseRemoteConfig)
                    applyTranslateInterval(firebaseRemoteConfig)
                    applyVpnServers(firebaseRemoteConfig)
                    applyVpnSwitch(firebaseRemoteConfig)
                    applyReferrerConfig(firebaseRemoteConfig)
                } else {
                    AppLogger.logVerbose("Translate_RemoteConfig", "Config params updated failed")

                }
            }
        } catch (e: Exception) {
            // This catch covers only exceptions thrown while setting up the calls, not ones thrown
            // later inside the completion listener.
            AppLogger.logVerbose("Translate_RemoteConfig", "Config params updated failed, ${e.message}")
        }
    }

    private fun applyVpnServers(firebaseRemoteConfig: FirebaseRemoteConfig) {
        val servers = firebaseRemoteConfig.getString("vpn_servers")
        AppLogger.logVerbose("Translate_RemoteConfig", "Servers: $servers")
        // An empty value keeps the previously saved server list.
        if (servers.isNotEmpty()) {
            sp.edit().putString("vpn_servers", servers).apply()
        }
    }

    private fun applyTranslateInterval(firebaseRemoteConfig: FirebaseRemoteConfig) {
        val translate_interval = firebaseRemoteConfig.getString("translate_interval")
        // Empty falls back to 2, while a value such as "5" becomes 5. The result is also saved to
        // sp.
        TranslateActivity.translateInterval = if (translate_interval.isEmpty()) 2 else translate_interval.toInt()
        sp.edit().putInt("translate_interval", TranslateActivity.translateInterval).apply()
    }

    private fun applyVpnSwitch(firebaseRemoteConfig: FirebaseRemoteConfig) {
        val vpn_switch = firebaseRemoteConfig.getString("vpn_switch")
        // Saved even when empty, unlike vpn_servers.
        sp.edit().putString("vpn_switch", vpn_switch).apply()
        AppLogger.logVerbose("Translate_RemoteConfig", "VPN_SWITCH: $vpn_switch")
    }

    private fun applyReferrerConfig(firebaseRemoteConfig: FirebaseRemoteConfig) {
        // Both values are saved exactly as fetched, empty included. An empty ipControl is not
        // "close", so isIpAllowed skips its early return.
        fbReferrer = firebaseRemoteConfig.getString("reffer")
        ipControl = firebaseRemoteConfig.getString("ip_c")
        AppLogger.logVerbose("Translate_RemoteConfig", "ip_c: $ipControl")
        AppLogger.logVerbose("Translate_RemoteConfig", "reffer: $fbReferrer")
        sp.edit().putString("fb_referrer", fbReferrer).apply()
        sp.edit().putString("ip_control", ipControl).apply()
    }

    private fun applyAdConfig(firebaseRemoteConfig: FirebaseRemoteConfig) {
        val translate_ad_control = firebaseRemoteConfig.getString("translate_ad_control")
        if (translate_ad_control.isNotEmpty()) {
            kotlin.runCatching {
                // Only the inner "content" object is kept, which is the form initAds later parses
                // from sp. A parse error inside runCatching skips all three steps and keeps the
                // previous ad info.
                val content = JSONObject(translate_ad_control).getJSONObject("content").toString()
                val translateAdBean: AdInfo? = Gson().fromJson(
                    content,
                    AdInfo::class.java
                )
                FullScreenAdLoader.updateAdInfo(translateAdBean)
                NativeAdLoader.update(translateAdBean)
                sp.edit().putString("translate_ad_control", content).apply()
            }
        }
        AppLogger.logVerbose("Translate_RemoteConfig", translate_ad_control)
        var frequency = firebaseRemoteConfig.getLong("frequency")
        // Negative values are clamped, e.g. -3 becomes 0, before being saved and given to
        // MainActivity.adFrequency.
        if (frequency < 0) {
            frequency = 0
        }
        AppLogger.logVerbose("Translate_RemoteConfig", frequency.toString())
        sp.edit().putLong("frequency", frequency).apply()
        MainActivity.adFrequency = frequency
    }

}
