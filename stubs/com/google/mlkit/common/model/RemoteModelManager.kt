// Stand-in for ML Kit's model manager (com.google.mlkit.common.model), see
// ../../nl/translate/Translation.kt. No model is fetched: a download records the model as
// downloaded when apertium offers its language; English counts as downloaded from the start.
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel

abstract class RemoteModel

class DownloadConditions private constructor() {
    class Builder {
        fun build() = DownloadConditions()
    }
}

class RemoteModelManager private constructor() {
    private val downloaded = mutableSetOf<RemoteModel>(TranslateRemoteModel.Builder("en").build())

    fun download(model: RemoteModel, conditions: DownloadConditions = DownloadConditions.Builder().build()): Task<Void?> {
        if (model is TranslateRemoteModel && model.language !in TranslateLanguage.getAllLanguages()) {
            return Tasks.forException(IllegalArgumentException("No model for ${model.language}"))
        }
        synchronized(downloaded) { downloaded.add(model) }
        return Tasks.forResult(null)
    }

    fun deleteDownloadedModel(model: RemoteModel): Task<Void?> {
        synchronized(downloaded) { downloaded.remove(model) }
        return Tasks.forResult(null)
    }

    fun <T : RemoteModel> getDownloadedModels(type: Class<T>): Task<MutableSet<T>> =
        Tasks.forResult(synchronized(downloaded) { downloaded.filterIsInstance(type).toMutableSet() })

    companion object {
        private val instance = RemoteModelManager()

        fun getInstance() = instance
    }
}
