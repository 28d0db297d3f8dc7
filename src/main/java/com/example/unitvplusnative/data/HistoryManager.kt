/*
 * Stores one JSON record per content id in a private SharedPreferences file, through a single
 * instance per application context.
 */
package com.example.unitvplusnative.data

import android.content.Context
import org.json.JSONObject

/**
 * Watch progress, kept in SharedPreferences: one record per content id, holding the last saved
 * position with what is needed to resume it.
 */
class HistoryManager private constructor(private val appContext: Context) {

    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun updatePlaybackPosition(
        id: String,
        type: String,
        position: Long,
        duration: Long,
        streamUrl: String,
        episodeTitle: String?
    ) {
        // A record saved for an id replaces the earlier one, and updatedAt is the wall-clock time
        // of the save. A null episode title is written as JSON null, so the key stays in the
        // record.
        val record = JSONObject()
            .put("id", id)
            .put("type", type)
            .put("position", position)
            .put("duration", duration)
            .put("streamUrl", streamUrl)
            .put("episodeTitle", episodeTitle ?: JSONObject.NULL)
            .put("updatedAt", System.currentTimeMillis())
        // apply() writes to disk in the background, while readers of the preferences see the new
        // value at once.
        prefs.edit().putString(id, record.toString()).apply()
    }

    companion object {
        const val PREFS_NAME = "playback_history"

        @Volatile
        private var instance: HistoryManager? = null

        /** The one instance of the running application. */
        fun getInstance(context: Context): HistoryManager {
            val app = context.applicationContext
            return synchronized(this) {
                // The held instance is reused only while it belongs to the same application
                // context; otherwise a new one replaces it.
                instance?.takeIf { it.appContext === app } ?: HistoryManager(app).also { instance = it }
            }
        }
    }
}
