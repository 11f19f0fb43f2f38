/*
 * Groups the ad source lists for six named slots with two integer counts; any slot may be null.
 */
package com.syrato.freelanguage.data

data class AdInfo(
    val ad_start: AdSources?,
    val ad_connected: AdSources?,
    val ad_translated: AdSources?,
    val ad_ocr: AdSources?,
    val ad_home: AdSources?,
    val ad_result: AdSources?,
    val ad_imp_times:Int,
    val ad_click_times:Int
)
