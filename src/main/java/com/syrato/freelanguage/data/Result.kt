/*
 * Pairs one src string with one dst string; TranslateResult holds a list of these.
 */
package com.syrato.freelanguage.data

data class Result(
    val src:String,
    val dst:String
)
