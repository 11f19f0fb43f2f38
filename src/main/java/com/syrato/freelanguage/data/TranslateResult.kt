/*
 * Holds a translation reply: error code and message, from and to values, and a list of Result
 * pairs, each of them nullable.
 */
package com.syrato.freelanguage.data

data class TranslateResult(
    val error_code:String?,
    val error_msg:String?,
    val from:String?,
    val to:String?,
    val trans_result:List<Result>?
)
