// Stand-in for Firebase Remote Config, which has no backend here. The backend's place is taken by
// a JSON file of key -> value whose path the system property "remoteconfig.file" names; without
// it, or with a file that cannot be read, a fetch fails, as it does offline.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.io.File

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 43200
        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}

class FirebaseRemoteConfig private constructor() {
    private var settings = FirebaseRemoteConfigSettings.Builder().build()
    private var values = JSONObject()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    /** Reads the backend file and activates its values; true when they changed. */
    fun fetchAndActivate(): Task<Boolean> = try {
        val path = System.getProperty(BACKEND_PROPERTY)
            ?: throw IllegalStateException("no backend: $BACKEND_PROPERTY is not set")
        val fetched = JSONObject(File(path).readText())
        val changed = fetched.toString() != values.toString()
        values = fetched
        Tasks.forResult(changed)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    fun getString(key: String): String = values.opt(key)?.toString() ?: ""

    fun getLong(key: String): Long = getString(key).toLongOrNull() ?: 0L

    companion object {
        const val BACKEND_PROPERTY = "remoteconfig.file"
        private val instance = FirebaseRemoteConfig()

        fun getInstance() = instance
    }
}
