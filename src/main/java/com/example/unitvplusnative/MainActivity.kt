/*
 * Shows the film landing fed by a VodViewModel and swaps it for a scrollable numbered list when a
 * tile is entered. A tile's search text and category go through matching against the view model's
 * current state, and the result is kept in remembered state, where null means the landing is
 * shown. Back while the list is up sets that state to null again, which brings the landing back.
 * An item picked on either screen starts PlayerActivity with the item's id, title and stream URL.
 */
package com.example.unitvplusnative

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.unitvplusnative.models.VodItem
import com.example.unitvplusnative.ui.dashboard.NumberedVodItem
import com.example.unitvplusnative.ui.landing.ContentLandingScreen
import com.example.unitvplusnative.ui.player.PlayerActivity
import com.example.unitvplusnative.ui.vod.VodState
import com.example.unitvplusnative.ui.vod.VodViewModel

/**
 * The launcher: the films' landing; a tile shows the numbered list of the films it stands for,
 * and an item plays in PlayerActivity.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // viewModel() scopes the VodViewModel to this activity, so the landing and the filter
            // read the same loaded state.
            val viewModel: VodViewModel = viewModel()
            var listed by remember { mutableStateOf<List<VodItem>?>(null) }
            val play: (VodItem) -> Unit = { item ->
                startActivity(PlayerActivity.createIntent(this, item.id.toString(), "movie", item.streamUrl ?: "", item.title, 0))
            }

            // Copied to a local so that the null check smart-casts, because a delegated state
            // property can't be smart-cast.
            val items = listed
            if (items == null) {
                ContentLandingScreen(
                    type = "movie",
                    onEnter = { search, _, initialCategoryId ->
                        listed = matching(viewModel.state.value, search, initialCategoryId)
                    },
                    onItemClick = play,
                    viewModel = viewModel
                )
            } else {
                // This is composed only while the list is shown, so on the landing the back press
                // is left to other handlers.
                BackHandler { listed = null }
                LazyColumn(modifier = Modifier.fillMaxSize().background(Color(0xFF0B0E14))) {
                    items(items.size) { index -> NumberedVodItem(index, items, play) }
                }
            }
        }
    }

    /**
     * The loaded items whose title or category name holds [search], ignoring case (all of them
     * without a search), within [categoryId] when that is a loaded category.
     */
    private fun matching(state: VodState, search: String?, categoryId: String?): List<VodItem> {
        // Category names by id, used both to match the search against an item's category and to
        // tell whether categoryId is a loaded category. An unknown or null categoryId keeps every
        // category, so a tile with no search and no loaded category gets the whole catalogue.
        val names = state.categories.associate { it.id to it.name }
        return state.items.filter { item ->
            (search == null || item.title.contains(search, ignoreCase = true) ||
                names[item.categoryId]?.contains(search, ignoreCase = true) == true) &&
                (categoryId !in names || item.categoryId == categoryId)
        }
    }
}
