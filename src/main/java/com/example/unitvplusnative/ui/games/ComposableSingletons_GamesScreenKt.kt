package com.example.unitvplusnative.ui.games

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Standings header item kept as a single shared lambda instance.
 */
object ComposableSingletons_GamesScreenKt {
    // Item de lista com o cabeçalho da tabela de classificação
    internal val standingsHeaderItem: @Composable LazyItemScope.() -> Unit = {
        StandingsHeader()
    }
}
