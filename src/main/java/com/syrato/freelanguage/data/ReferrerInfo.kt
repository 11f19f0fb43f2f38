package com.syrato.freelanguage.data

import com.google.gson.annotations.SerializedName

data class ReferrerInfo(
    @SerializedName("ankays")
    val referrer: String,
    @SerializedName("piangle")
    val clickS: Long,
    @SerializedName("kilcket")
    val beginS: Long,
    @SerializedName("doecastle")
    val clickSS: Long,
    @SerializedName("malences")
    val beginSS: Long,
    @SerializedName("dnders")
    val version: String
)
