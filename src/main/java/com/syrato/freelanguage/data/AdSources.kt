/*
 * Wraps a list of AdItem entries, and that list itself may be null.
 */
package com.syrato.freelanguage.data

data class AdSources(
    val ad_sources: List<AdItem>?
)
