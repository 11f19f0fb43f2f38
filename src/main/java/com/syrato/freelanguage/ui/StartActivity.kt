/*
 * Shows a splash screen with a progress bar while a start ad loads, then shows that ad if one is
 * ready and moves on to the main screen. onCreate picks one wait time that drives both the
 * progress animation and the ad wait, and preloads other ads at the same time. When the wait ends
 * and the activity is resumed, the start ad is shown. Its dismissal, a failed show, or having no
 * ad all lead to goToMain.
 */
package com.syrato.freelanguage.ui

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.animation.LinearInterpolator
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import butterknife.BindView
import butterknife.ButterKnife
import com.syrato.freelanguage.R
import com.syrato.freelanguage.TApp
import com.syrato.freelanguage.view.TextLoadingView
import ad.fullscreen.BaseFullScreenAd
import ad.fullscreen.FullScreenAdListener
import ad.fullscreen.FullScreenAdLoader
import app.ad.nativead.NativeAdLoader
import app.util.EventUpload
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class StartActivity : BaseActivity() {
    @BindView(R.id.loadingView)
    lateinit var loadingView: TextLoadingView

    /**
     * Cancelled once the ad wait ends, so the bar stops tracking elapsed time.
     */
    private var animator: ValueAnimator? = null
    private var ad: BaseFullScreenAd? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
        ButterKnife.bind(this)
        // Without configured start ad sources there is nothing to wait for
        val loadAdTimeout: Long = if (FullScreenAdLoader.cachedAdInfo
                ?.ad_start?.ad_sources?.isEmpty() ?: true
        ) 1000L else 10000L
        loadingView.setText(getString(R.string.loading))
        startProgressAnimation(loadAdTimeout)
        loadAd(loadAdTimeout)
        TApp.tApp
            .fetchRemoteConfig()
        TApp.tApp
            .requestInstallReferrer()
        EventUpload.loadOpenEvent()
    }

    private fun startProgressAnimation(loadAdTimeout: Long) {
        // Cancels any earlier run so two animators never drive the bar at once.
        animator?.cancel()
        animator = ValueAnimator.ofInt(0, 100)
            .apply {
                interpolator = LinearInterpolator()
                // Matches the ad timeout, so a 10000 ms wait fills the bar at 10 percent per
                // second.
                duration = loadAdTimeout
                addUpdateListener { animator: ValueAnimator ->
                    this@StartActivity.loadingView
                        .setProgress(animator.animatedValue as Int)
                }
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) = Unit
                    // A cancelled ValueAnimator also reports its end, so the bar jumps to 100 when
                    // the ad wait finishes early.
                    override fun onAnimationEnd(animation: Animator) =
                        loadingView.setProgress(100)

                    override fun onAnimationCancel(animation: Animator) = Unit
                    override fun onAnimationRepeat(animation: Animator) = Unit
                })
                start()
            }
    }

    private fun loadAd(loadAdTimeout: Long) {
        lifecycleScope.launch {
            // Returns null on timeout and cancels its children, so the flow below runs whether or
            // not the ad finished loading.
            withTimeoutOrNull(loadAdTimeout) {
                // Keeps the splash screen up for at least one second
                launch {
                    delay(1000)
                }
                // If loadAd returns null, only the one-second delay holds the block open.
                FullScreenAdLoader.startLoader
                    .loadAd()?.join()
            }
            // Wait until the activity is in the foreground
            while (lifecycle.currentState != Lifecycle.State.RESUMED) {
                delay(10)
            }
            animator?.cancel()
            loadAdWhenResumed()
        }
        // These loads start at once and are not awaited.
        FullScreenAdLoader.connectedLoader
            .loadAd()
        FullScreenAdLoader.backLoader
            .loadAd()
        NativeAdLoader.homeLoader
            .requestAd()
    }

    private fun loadAdWhenResumed() {
        ad = FullScreenAdLoader.startLoader
            .validCurrentAd
        // If there is no valid start ad, the elvis branch goes straight to main.
        ad?.show(this@StartActivity, object : FullScreenAdListener() {
            override fun onShowFailed(code: Int, message: String) {
                goToMain()
            }

            override fun onDismissed() {
                goToMain()
            }
        }) ?: goToMain()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the app-wide flag and releases the held ad when this screen is destroyed.
        TApp.startActivityShown = false
        ad?.release()
        ad = null
    }

    override fun shouldHideStatusBar(): Boolean {
        return true
    }

    private fun goToMain() {
        lifecycleScope.launch {
            // lifecycleScope cancels this loop if the activity is destroyed first.
            while (lifecycle.currentState != Lifecycle.State.RESUMED) {
                delay(10)
            }
            // Avoids stacking a second MainActivity when one is already showing. This screen
            // finishes either way.
            if (!TApp.mainActivityVisible) {
                startActivity(Intent(this@StartActivity, MainActivity::class.java))
            }
            finish()
        }
    }

    override fun onBackPressed() {
        // Back presses are ignored while the main screen is visible.
        if (!TApp.mainActivityVisible) {
            super.onBackPressed()
        }
    }
}
