// Stand-in for ML Kit translation (com.google.mlkit.nl.translate), which no registry here serves.
// It hands on to Debian's apertium: a translation runs `apertium -u <src>-<tgt>` with the ISO 639-2
// codes that java.util.Locale gives (en -> eng, es -> spa), and the languages offered are those of
// the installed apertium pairs (`apertium -l`). A pair that apertium lacks fails the task.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.RemoteModel
import com.google.mlkit.common.model.RemoteModelManager
import java.util.Locale
import java.util.concurrent.Executors

internal object Apertium {
    private val executor = Executors.newSingleThreadExecutor()

    /** The installed pairs as (source, target) two-letter codes. */
    val pairs: List<Pair<String, String>> by lazy {
        val twoLetter = Locale.getISOLanguages().associateBy { Locale(it).isO3Language }
        run("-l").lines().mapNotNull { line ->
            val parts = line.trim().split("-")
            val source = twoLetter[parts[0]]
            val target = if (parts.size == 2) twoLetter[parts[1]] else null
            if (source != null && target != null) source to target else null
        }
    }

    /** Every language of an installed pair, sorted. */
    val languages: List<String> by lazy { pairs.flatMap { it.toList() }.distinct().sorted() }

    fun translate(text: String, source: String, target: String): Task<String> = Tasks.call(executor) {
        run("-u", "${Locale(source).isO3Language}-${Locale(target).isO3Language}", input = text).trimEnd('\n')
    }

    private fun run(vararg args: String, input: String = ""): String {
        val process = try {
            ProcessBuilder(listOf("apertium") + args).start()
        } catch (e: java.io.IOException) {
            if (args[0] == "-l") return "" else throw e
        }
        process.outputStream.use { it.write(input.toByteArray()) }
        val output = process.inputStream.bufferedReader().readText()
        val error = process.errorStream.bufferedReader().readText()
        if (process.waitFor() != 0) throw IllegalStateException("apertium: ${error.trim()}")
        return output
    }
}

object TranslateLanguage {
    fun getAllLanguages(): List<String> = Apertium.languages

    fun fromLanguageTag(tag: String): String? = tag.takeIf { it in getAllLanguages() }
}

data class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {
    class Builder {
        private var source = ""
        private var target = ""
        fun setSourceLanguage(language: String) = apply { source = language }
        fun setTargetLanguage(language: String) = apply { target = language }
        fun build() = TranslatorOptions(source, target)
    }
}

class TranslateRemoteModel private constructor(val language: String) : RemoteModel() {
    override fun equals(other: Any?) = other is TranslateRemoteModel && other.language == language
    override fun hashCode() = language.hashCode()

    class Builder(private val language: String) {
        fun build() = TranslateRemoteModel(language)
    }
}

object Translation {
    fun getClient(options: TranslatorOptions) = Translator(options)
}

class Translator internal constructor(private val options: TranslatorOptions) {
    /** Marks both languages' models as downloaded. */
    fun downloadModelIfNeeded(): Task<Void?> {
        val manager = RemoteModelManager.getInstance()
        return manager.download(TranslateRemoteModel.Builder(options.sourceLanguage).build())
            .onSuccessTask { manager.download(TranslateRemoteModel.Builder(options.targetLanguage).build()) }
    }

    fun translate(text: String): Task<String> =
        Apertium.translate(text, options.sourceLanguage, options.targetLanguage)

    fun close() {}
}
