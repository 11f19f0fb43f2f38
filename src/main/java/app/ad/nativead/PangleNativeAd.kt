/*
 * Loads one feed ad through the Pangle SDK and renders it into a layout the caller supplies.
 * doLoad sends a request for adId whose FeedLoadListener stores the ad in feedAd, which
 * isAvailable checks and release clears. doShow fills the inflated layout from feedAd, registers
 * it so show and creative-click events reach listener, and swaps it into the wrapper.
 */
package app.ad.nativead

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.bytedance.sdk.openadsdk.TTNativeAd
import com.syrato.freelanguage.R
import com.syrato.freelanguage.TApp
import app.util.AppLogger

class PangleNativeAd(private val adId: String, internal val location: String): NativeAdBase(location) {
    internal var feedAd: TTFeedAd? = null

    override fun release() {
        feedAd = null
    }

    override fun isAvailable(): Boolean {
        return feedAd != null
    }

    /**
     * If loadFeedAd throws synchronously, false is reported at once; otherwise the result arrives
     * later through FeedLoadListener.
     */
    override fun doLoad(success: ((result: Boolean) -> Unit)) {
        val adNative: TTAdNative = TTAdSdk.getAdManager().createAdNative(TApp.tApp)
        val adSlot: AdSlot = AdSlot.Builder().setCodeId(adId).build()
        try {
            adNative.loadFeedAd(adSlot, FeedLoadListener(success, this))
        } catch (e: Exception) {
            success.invoke(false)
            AppLogger.logDebug("Translate_Ad_Pangle_Native", "$location load failed, exception: ${e.message}")
            e.printStackTrace()
        }
    }

    override fun doShow(adWrapper: ViewGroup, layoutId: Int) {
        val interactionListener = object : TTNativeAd.AdInteractionListener {
            override fun onAdCreativeClick(view: View?, ad: TTNativeAd?) {
                listener.onClick()
            }

            override fun onAdShow(ad: TTNativeAd?) {
                listener.onShown()
            }

            override fun onAdClicked(view: View?, ad: TTNativeAd?) {

            }
        }
        val context = adWrapper.context
        // Inflated with attachToRoot false so it is added to adWrapper explicitly, only after it
        // is fully populated.
        val adLayout = LayoutInflater.from(context).inflate(layoutId, adWrapper, false) as ViewGroup
        // With no ad loaded the method returns here, before adWrapper is touched, so the wrapper
        // keeps its current children and visibility.
        val feedAd = feedAd ?: return
        //Update data
        adLayout.findViewById<TextView>(R.id.title).text = feedAd.title
        adLayout.findViewById<TextView>(R.id.content).text = feedAd.description
        //Add the Pangle logo
        adLayout.findViewById<FrameLayout>(R.id.pangle_logo).also { layout -> feedAd.adLogoView?.let { layout.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)) } }
        adLayout.findViewById<ImageView>(R.id.iv_icon).also {
            if (feedAd.icon?.isValid == true) {
                Glide.with(context).load(feedAd.icon.imageUrl).into(it)
            }
        }
        adLayout.findViewById<TextView>(R.id.action).also {
            it.text = feedAd.buttonText ?: "View"
            // Image modes 5 and 50 use the ad's own view, and modes 3 and 33 load the first entry
            // of imageList. Any other mode leaves both media views as the layout defines them.
            if (feedAd.imageMode == 5 || feedAd.imageMode == 50) {
                val videoView = feedAd.adView
                val videoContainer = adLayout.findViewById<FrameLayout>(R.id.fl_video)
                // A view can have only one parent, so the ad view is attached only while detached.
                // If another parent holds it, the container is hidden but keeps its space.
                if (videoView.parent == null)  {
                    videoContainer.visibility = View.VISIBLE
                    videoContainer.removeAllViews()
                    videoContainer.addView(videoView)
                } else {
                    videoContainer.visibility = View.INVISIBLE
                }
            } else if (feedAd.imageMode == 3 || feedAd.imageMode == 33) {
                if (!feedAd.imageList.isNullOrEmpty()) {
                    val bigImg = feedAd.imageList[0]
                    adLayout.findViewById<ImageView>(R.id.iv_image).also {
                        if (bigImg?.isValid == true) {
                            it.visibility = View.VISIBLE
                            Glide.with(context).load(bigImg.imageUrl).into(it)
                        } else {
                            it.visibility = View.INVISIBLE
                        }
                    }
                }
            }
            // The action text view is passed as the click view, with the whole layout as the
            // container.
            feedAd.registerViewForInteraction(adLayout, it, interactionListener)
        }
        adWrapper.visibility = View.VISIBLE
        adWrapper.removeAllViews()
        adWrapper.addView(adLayout)
    }
}
