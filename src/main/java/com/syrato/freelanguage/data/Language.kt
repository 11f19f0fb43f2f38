/*
 * Holds a language's code, image resource, name and availability, with English defaults; name is
 * computed once from Locale(code).displayName at construction, so reassigning code later leaves
 * name unchanged.
 */
package com.syrato.freelanguage.data

import com.syrato.freelanguage.R
import java.util.Locale

data class Language(
    var code: String = "en",
    var imgId: Int = R.mipmap.en,
    var name: String = Locale(code).displayName,
    var available: Int = -1
)
