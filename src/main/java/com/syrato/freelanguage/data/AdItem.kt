/*
 * Describes one ad entry by its source name, integer weight, format and id.
 */
package com.syrato.freelanguage.data

data class AdItem(
    val source_name: String,
    val weights: Int,
    val format: String,
    val id: String
)
