package ad

import com.syrato.freelanguage.TApp
import com.syrato.freelanguage.data.AdItem
import kotlinx.coroutines.Job

/**
 * Shared base of the full-screen and native loaders: the ad sources of one placement, its running
 * load job, and the per-day show and click limits that every placement shares.
 */
abstract class AdLoader {
    private var adItems: List<AdItem> = emptyList()
    protected var job: Job? = null

    fun adItems(): List<AdItem> = adItems

    fun setAdItems(items: List<AdItem>?) {
        adItems = items ?: emptyList()
    }

    companion object {
        private var impTimes = 0
        private var clickTimes = 0

        fun setImpTimes(times: Int) {
            impTimes = times
        }

        fun setClickTimes(times: Int) {
            clickTimes = times
        }

        /**
         * True once today's shows reach the impression limit or today's clicks the click limit;
         * TApp resets both counters on the first start of a day.
         */
        val isArriveLimit: Boolean
            get() = TApp.sp.getInt("show_time", 0) >= impTimes ||
                    TApp.sp.getInt("click_time", 0) >= clickTimes
    }
}
