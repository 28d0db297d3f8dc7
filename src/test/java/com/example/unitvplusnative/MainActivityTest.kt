/*
 * Launches MainActivity against the provider from withProvider and drives the landing by index
 * into its focusable surfaces. The tests check the intent that starts PlayerActivity and the
 * numbered list that a tile opens.
 */
package com.example.unitvplusnative

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isFocusable
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.core.app.ActivityScenario
import com.example.unitvplusnative.ui.player.PlayerActivity
import com.example.unitvplusnative.ui.player.shows
import com.example.unitvplusnative.ui.player.withProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    // The landing's surfaces: the featured film, the four tiles, then the two side films.
    private fun clickables() = compose.onAllNodes(isFocusable(), useUnmergedTree = true)

    @Test
    fun landingItemPlaysInPlayerActivityAndTileOpensTheNumberedList() = withProvider { provider ->
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(5_000) { compose.shows("0") }
            // The featured surface's single child carries its title text, and the started intent
            // must carry that same title.
            val featured = clickables()[0].fetchSemanticsNode().children.single().config[SemanticsProperties.Text].single().text
            clickables()[0].performClick()
            scenario.onActivity { activity ->
                val intent = shadowOf(activity).nextStartedActivity
                assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
                assertEquals(featured, intent.getStringExtra(PlayerActivity.EXTRA_TITLE))
                val id = intent.getStringExtra(PlayerActivity.EXTRA_ID)
                // The stream URL has the shape VodViewModel builds for a film, with the mp4
                // extension.
                assertEquals("${provider.baseUrl}/movie/demo/demo/$id.mp4", intent.getStringExtra(PlayerActivity.EXTRA_STREAM_URL))
            }

            // The "Lançamentos" tile lists the six films of "Lançamentos 2025", numbered from 1.
            clickables()[2].performClick()
            // Only one node shows 1, so the list has replaced the landing.
            compose.onAllNodesWithText("1").assertCountEquals(1)
            // Scrolling to index 5 brings in the sixth card, numbered 6, and there is no seventh
            // card.
            compose.onNode(hasScrollAction()).performScrollToIndex(5)
            assertTrue(compose.shows("6"))
            assertFalse(compose.shows("7"))

            // Back reaches the list's BackHandler, which clears the list and brings the landing
            // back.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitUntil(5_000) { compose.shows("0") }
            assertFalse(compose.shows("6"))
        }
    }

    @Test
    fun tilesWithoutSearchListEveryFilmAndAnUnknownCategoryNarrowsNothing() = withProvider {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(5_000) { compose.shows("0") }
            // "Favoritos": no search, and "favorites" is no loaded category.
            clickables()[3].performClick()
            // matching with no search and an unknown category keeps every loaded film, so at least
            // eight cards exist.
            compose.onNode(hasScrollAction()).performScrollToIndex(7)
            assertTrue(compose.shows("8"))
            assertTrue(compose.shows("Tio Gastão"))
        }
    }
}
