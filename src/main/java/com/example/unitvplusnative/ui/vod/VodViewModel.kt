/*
 * Fetches a category list and a stream list from the provider's player_api.php, builds VodItem and
 * VodCategory values from them, and publishes both as one VodState. loadData marks the state as
 * loading and runs the two requests on the IO dispatcher in the view model's scope. It then
 * replaces the whole state with the result, or with an empty state on any exception.
 */
package com.example.unitvplusnative.ui.vod

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.unitvplusnative.data.ProviderSettings
import com.example.unitvplusnative.models.VodItem
import com.example.unitvplusnative.utils.ExoPlayerHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

/** A catalogue category; [count] is how many of the loaded items are in it. */
data class VodCategory(val id: String, val name: String, val count: Int)

/**
 * What the screens observe: the catalogue from the last finished load, and whether a load is
 * running.
 */
data class VodState(
    val items: List<VodItem> = emptyList(),
    val categories: List<VodCategory> = emptyList(),
    val isLoadingItems: Boolean = false
)

/**
 * Loads the catalogue of one type from the provider's player API: series for "series", films for
 * every other type.
 */
class VodViewModel : ViewModel() {

    private val _state = MutableStateFlow(VodState())
    val state: StateFlow<VodState> = _state.asStateFlow()

    fun loadData(type: String) {
        // Items already loaded stay while the new ones load.
        _state.value = _state.value.copy(isLoadingItems = true)
        // Each call runs on its own and none cancels another, so when calls overlap, whichever
        // finishes last sets the state.
        viewModelScope.launch {
            val loaded = try {
                withContext(Dispatchers.IO) { fetch(type == "series") }
            } catch (e: Exception) {
                Log.e("VodViewModel", "Catalogue load failed: ${e.message}", e)
                // A failure empties the catalogue instead of keeping the previous items.
                VodState()
            }
            _state.value = loaded.copy(isLoadingItems = false)
        }
    }

    private fun fetch(series: Boolean): VodState {
        val base = ProviderSettings.baseUrl.toHttpUrl()
        // The two requests run one after the other on the calling thread, and a failure in either
        // one ends the fetch.
        val categories = get(base, if (series) "get_series_categories" else "get_vod_categories")
        val streams = get(base, if (series) "get_series" else "get_vod_streams")

        val items = streams.objects().map { o ->
            val id = o.optInt(if (series) "series_id" else "stream_id")
            // A missing id reads as 0, and a missing or blank poster or category becomes null. A
            // film's URL is base/movie/username/password/<id>.<extension>; for example, stream_id
            // 101 with no container_extension gives .../101.mp4. Series get no URL.
            VodItem(
                id = id,
                title = o.optString("name"),
                poster = o.optString(if (series) "cover" else "stream_icon").ifBlank { null },
                categoryId = o.optString("category_id").ifBlank { null },
                rating = o.optDouble("rating", 0.0).takeUnless { it.isNaN() } ?: 0.0,
                streamUrl = if (series) null else base.newBuilder()
                    .addPathSegment("movie")
                    .addPathSegment(ProviderSettings.username)
                    .addPathSegment(ProviderSettings.password)
                    .addPathSegment("$id.${o.optString("container_extension", "mp4")}")
                    .build().toString()
            )
        }
        val cats = categories.objects().map { o ->
            val id = o.optString("category_id")
            // Counts the loaded items in each category. A category with no items is kept with a
            // count of 0, and an item whose category isn't listed is counted nowhere.
            VodCategory(id, o.optString("category_name"), items.count { it.categoryId == id })
        }
        return VodState(items, cats)
    }

    private fun get(base: HttpUrl, action: String): JSONArray {
        val url = base.newBuilder()
            .addPathSegment("player_api.php")
            .addQueryParameter("username", ProviderSettings.username)
            .addQueryParameter("password", ProviderSettings.password)
            .addQueryParameter("action", action)
            .build()
        // execute() blocks, so get must run off the main thread, as it does inside fetch under
        // Dispatchers.IO; use closes the response on every path.
        ExoPlayerHelper.okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $action")
            // A body that isn't a JSON array throws, and loadData treats that like any other
            // failure.
            return JSONArray(response.body!!.string())
        }
    }

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
}
