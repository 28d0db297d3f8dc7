package com.example.unitvplusnative.ui.landing

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.isFocusable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import com.example.unitvplusnative.data.ProviderSettings
import com.example.unitvplusnative.models.VodItem
import com.example.unitvplusnative.ui.player.shows
import com.example.unitvplusnative.ui.player.withProvider
import com.example.unitvplusnative.ui.vod.VodViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ProviderStandIn
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ContentLandingScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val entered = mutableListOf<List<String?>>()
    private val clicked = mutableListOf<VodItem>()
    private val viewModel = VodViewModel()
    private val before = viewModel.state.value

    @After
    fun restoreLogin() {
        ProviderSettings.password = "demo"
    }

    private fun show(type: () -> String, isModalOpen: () -> Boolean = { false }) = compose.setContent {
        ContentLandingScreen(type(), onEnter = { search, vodType, category -> entered += listOf(search, vodType, category) },
            onItemClick = { clicked += it }, viewModel = viewModel, isModalOpen = isModalOpen())
    }

    // The featured card, the tiles, then the side cards: the surfaces that take focus.
    private fun cards() = compose.onAllNodes(isFocusable(), useUnmergedTree = true)
    private fun SemanticsNode.texts(): List<String> =
        config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } + children.flatMap { it.texts() }
    private fun cardTexts(index: Int) = cards()[index].fetchSemanticsNode().texts()
    private fun cardText(index: Int) = cardTexts(index).last()
    private fun spinner() = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isNotEmpty()
    private fun empty() = compose.shows("Nenhum conteúdo disponível no momento")

    /** The message also shows before loading starts, so this waits for a finished load first. */
    private fun waitForNoContent() {
        compose.waitUntil(5_000) { compose.waitForIdle(); viewModel.state.value.let { it !== before && !it.isLoadingItems } }
        compose.waitForIdle()
        assertTrue(empty())
    }

    @Test
    fun movieLandingShowsReleasesWithRatingsTilesAndBadgeAndRotates() = withProvider {
        val releases = listOf("Rota de Fuga", "O Último Voo", "Maré Alta", "Cidade Cinza", "Sinal Perdido", "Noite Clara")
        show({ "movie" })
        compose.waitUntil(5_000) { compose.shows("0") }
        // The featured film, four tiles, then the two side films.
        assertEquals(7, cards().fetchSemanticsNodes().size)
        val first = cardText(0)
        assertTrue(first in releases && cardText(5) in releases && cardText(6) in releases)
        assertTrue(cardTexts(5).first() matches Regex("\\d\\.\\d"))

        cards()[0].performClick()
        cards()[6].performClick()
        assertEquals(listOf(first, cardText(6)), clicked.map { it.title })
        for (tile in 1..4) cards()[tile].performClick()
        assertEquals(listOf(listOf(null, null, "__genres__"), listOf("lançamento", null, null),
            listOf(null, null, "favorites"), listOf(null, null, null)), entered)

        compose.mainClock.advanceTimeBy(5_100)
        assertNotEquals(first, cardText(0))
    }

    @Test
    fun seriesLandingShowsNetflixSeriesAndFiveTiles() = withProvider {
        show({ "series" })
        compose.waitUntil(5_000) { compose.shows("0") }
        assertEquals(8, cards().fetchSemanticsNodes().size)
        val shown = listOf(0, 6, 7).map { cardText(it) }.toSet()
        assertEquals(setOf("Fronteira Norte", "Casa de Vidro", "Sete Luas"), shown)
        cards()[3].performClick()
        assertEquals(listOf("Netflix", null, null), entered.single())
    }

    @Test
    fun spinnerWhileLoadingThenNoContentWhenTheLoadFails() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            ProviderSettings.baseUrl = "http://127.0.0.1:${silent.localPort}"
            show({ "movie" })
            compose.waitUntil(5_000) { spinner() }
        }
        compose.waitUntil(15_000) { empty() }
    }

    @Test
    fun noContentWhenTheProviderRefusesTheUser() = withProvider {
        ProviderSettings.password = "wrong"
        show({ "movie" })
        waitForNoContent()
    }

    @Test
    fun emptyCatalogueGivesNoContent() {
        ProviderStandIn("""{"username":"demo","password":"demo","get_vod_categories":[],"get_vod_streams":[]}""").use {
            ProviderSettings.baseUrl = it.baseUrl
            show({ "movie" })
            waitForNoContent()
        }
    }

    @Test
    fun prefixedCategoryIdsMatchAndUnmatchedTypesFallBackToAllItems() {
        val catalogue = """{"username":"demo","password":"demo",
            "get_vod_categories":[{"category_id":"1","category_name":"Estreias"},{"category_id":"2","category_name":"Drama"}],
            "get_vod_streams":[{"stream_id":1,"name":"A","rating":"5","category_id":"vod_1"},{"stream_id":2,"name":"B","category_id":"vod_1"},
                {"stream_id":3,"name":"C","category_id":"vod_1"},{"stream_id":4,"name":"D","category_id":"2"}],
            "get_series_categories":[{"category_id":"9","category_name":"Drama"}],
            "get_series":[{"series_id":7,"name":"X","category_id":"9"},{"series_id":8,"name":"Y","category_id":"9"}]}"""
        ProviderStandIn(catalogue).use {
            ProviderSettings.baseUrl = it.baseUrl
            var type by mutableStateOf("movie")
            show({ type })
            compose.waitUntil(5_000) { compose.shows("0") }
            assertEquals(setOf("A", "B", "C"), listOf(0, 5, 6).map { cardText(it) }.toSet())
            assertTrue(!compose.shows("D"))

            // No series category holds "netflix": every series is featured.
            type = "series"
            compose.waitUntil(5_000) { compose.shows("X") && compose.shows("Y") }
        }
    }

    @Test
    fun rotationStepsByThreeAndWaitsWhileAModalIsOpen() = withProvider {
        var modal by mutableStateOf(false)
        show({ "movie" }, isModalOpen = { modal })
        compose.waitUntil(5_000) { compose.shows("0") }
        val first = cardText(0)
        compose.mainClock.advanceTimeBy(5_100)
        val second = cardText(0)
        compose.mainClock.advanceTimeBy(5_000)
        // Six films make two groups of three: the third step is the first film again.
        assertEquals(first, cardText(0))
        modal = true
        compose.waitForIdle()
        compose.mainClock.advanceTimeBy(10_100)
        assertEquals(first, cardText(0))
        modal = false
        compose.waitForIdle()
        compose.mainClock.advanceTimeBy(5_100)
        assertEquals(second, cardText(0))
    }
}
