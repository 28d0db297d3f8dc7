/*
 * Renders small shared pieces on their own: a numbered list item, the standings header item and
 * the player's error-dialog texts.
 */
package com.example.unitvplusnative.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.unitvplusnative.models.VodItem
import com.example.unitvplusnative.ui.dashboard.NumberedVodItem
import com.example.unitvplusnative.ui.games.ComposableSingletons_GamesScreenKt
import com.example.unitvplusnative.ui.player.ComposableSingletons_PlayerActivityKt
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedPiecesTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun numberedItemShowsItsPositionFromOneAndClicksThroughToItsItem() {
        // Both items have no poster and no category, so their cards show the empty poster slot.
        val items = listOf(VodItem(1, "Primeiro", null, null, 0.0, null), VodItem(2, "Segundo", null, null, 0.0, null))
        val clicked = mutableListOf<VodItem>()
        compose.setContent {
            LazyColumn { items(items.size) { NumberedVodItem(it, items) { item -> clicked += item } } }
        }
        // Index 0 is shown as 1.
        compose.onNodeWithText("1").assertExists()
        // Clicking the second card's title must report that card's item and no other.
        compose.onNodeWithText("Segundo").performClick()
        assertEquals(listOf(items[1]), clicked)
    }

    @Test
    fun standingsListItemShowsTheHeader() {
        // The header is placed as a LazyColumn item and must show all eight column labels.
        compose.setContent { LazyColumn { item(content = ComposableSingletons_GamesScreenKt.standingsHeaderItem) } }
        for (column in listOf("#", "Time", "P", "J", "V", "E", "D", "SG")) compose.onNodeWithText(column).assertExists()
    }

    @Test
    fun errorDialogPiecesShowTheirTexts() {
        compose.setContent {
            ComposableSingletons_PlayerActivityKt.errorDialogTitle()
            // The button contents take a RowScope, so each one gets its own Row to run in.
            Row { ComposableSingletons_PlayerActivityKt.retryButtonContent(this) }
            Row { ComposableSingletons_PlayerActivityKt.closeButtonContent(this) }
        }
        for (text in listOf("Erro de Reprodução", "Tentar Novamente", "Fechar")) compose.onNodeWithText(text).assertExists()
    }
}
