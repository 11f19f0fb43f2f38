/*
 * Manages ML Kit translation models and translators. Downloaded languages are read, sorted and
 * posted to languagesLiveData, which getLanguages exposes and every finished download or delete
 * refreshes. translate maps language tags to ML Kit codes, takes a cached Translator for the pair,
 * ensures its model is present, then suspends until ContinuationCallback resumes with the text or
 * an empty string.
 */
package app.translate.language

import android.util.LruCache
import androidx.lifecycle.MutableLiveData

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import com.syrato.freelanguage.TApp

import kotlin.coroutines.suspendCoroutine

object LanguageManager {

    private val modelManager: RemoteModelManager = RemoteModelManager.getInstance()
    /**
     * Holds at most 3 translators keyed by options. A missing key builds a client in create, and
     * any entry removed by eviction or replacement is closed.
     */
    private val translators = object : LruCache<TranslatorOptions, Translator>(3) {
        override fun create(key: TranslatorOptions): Translator? {
            return Translation.getClient(key)
        }

        override fun entryRemoved(
            evicted: Boolean,
            key: TranslatorOptions?,
            oldValue: Translator?,
            newValue: Translator?
        ) {
            oldValue?.close()
        }
    }
    private val languagesLiveData = MutableLiveData<List<String>>()

    /**
     * Loads the initial language list when the object is first accessed.
     */
    init {
        refreshModels()
    }

    private fun postRemoteModels(models: MutableSet<TranslateRemoteModel>) {
        // Example: downloaded models for es, de and en are posted as [de, en, es].
        languagesLiveData.postValue(models.sortedBy { model -> model.language }.map { model -> model.language })
    }

    private fun refreshAfterDelete(task: Task<Void?>) {
        refreshModels()
    }

    private fun onDownloadComplete(task: Task<Void?>) {
        refreshModels()
        if (task.isSuccessful) TApp.firebase.logEvent("language_download_succ", null)
    }

    fun deleteModel(language: String) {
        // An unsupported tag throws NullPointerException here, before any request is made.
        val languageCode = TranslateLanguage.fromLanguageTag(language)!!
        val model = TranslateRemoteModel.Builder(languageCode).build()
        modelManager.deleteDownloadedModel(model).addOnCompleteListener {
            refreshAfterDelete(it)
        }
    }

    fun downloadModel(language: String) {
        val languageCode = TranslateLanguage.fromLanguageTag(language)!!
        val model = TranslateRemoteModel.Builder(languageCode).build()
        modelManager.download(model, DownloadConditions.Builder().build()).addOnCompleteListener {
            onDownloadComplete(it)
        }
    }

    private fun refreshModels() {
        modelManager.getDownloadedModels(TranslateRemoteModel::class.java).addOnSuccessListener {
            postRemoteModels(it)
        }
    }

    fun getLanguages(): MutableLiveData<List<String>> {
        return languagesLiveData
    }

    // Returns an empty string when the translation fails.
    suspend fun translate(content: String, source: String, target: String): String {
        // Exceptions thrown before suspending, such as from an unsupported tag, also yield an
        // empty string.
        try {
            val sourceCode = TranslateLanguage.fromLanguageTag(source)!!
            val targetCode = TranslateLanguage.fromLanguageTag(target)!!
            val options = TranslatorOptions.Builder()
                .setSourceLanguage(sourceCode)
                .setTargetLanguage(targetCode)
                .build()
            return suspendCoroutine { continuation ->
                translators[options].downloadModelIfNeeded().continueWithTask {
                    return@continueWithTask translateAfterDownload(options, content, it)
                }.addOnCompleteListener(ContinuationCallback(continuation))
            }
        } catch (e: Exception) {
            return ""
        }
    }

    private fun translateAfterDownload(
        options: TranslatorOptions,
        content: String,
        download: Task<Void?>
    ): Task<String> {
        if (download.isSuccessful) {
            // Looked up again by options, this returns the same cached translator unless it was
            // evicted in between, in which case create builds a new client.
            return translators[options].translate(content)
        }
        return Tasks.forException(download.exception ?: RuntimeException("Unknown error occurred."))
    }
}
