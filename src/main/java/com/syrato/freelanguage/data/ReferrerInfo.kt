/*
 * Holds a referrer string, click and begin times in seconds as seen by client and server, and a
 * version string.
 */
package com.syrato.freelanguage.data

import com.google.gson.annotations.SerializedName

/**
 * Gson reads and writes the SerializedName keys instead of the property names, so properties can
 * be renamed but the keys must stay fixed.
 */
data class ReferrerInfo(
    @SerializedName("ankays")
    val referrer: String,
    @SerializedName("piangle")
    val clickSeconds: Long,
    @SerializedName("kilcket")
    val beginSeconds: Long,
    @SerializedName("doecastle")
    val clickServerSeconds: Long,
    @SerializedName("malences")
    val beginServerSeconds: Long,
    @SerializedName("dnders")
    val version: String
)
