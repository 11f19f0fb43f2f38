package app.util

import com.google.mlkit.nl.translate.TranslateLanguage
import com.syrato.freelanguage.TApp
import com.syrato.freelanguage.data.Language

/**
 * The languages the translator offers, one shared entry per code, and the stored language pair.
 */
object LanguageRegistry {
    val languages: Map<String, Language> =
        TranslateLanguage.getAllLanguages().associateWith { Language(code = it) }

    val originLanguage: Language
        get() = find(TApp.sp.getString("origin_country", "en") ?: "en")

    val targetLanguage: Language
        get() = find(TApp.sp.getString("target_country", "en") ?: "en")

    private fun find(code: String): Language = languages[code] ?: Language(code = code)
}
