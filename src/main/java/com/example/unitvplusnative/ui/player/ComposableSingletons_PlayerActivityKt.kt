package com.example.unitvplusnative.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Fixed contents of the playback error dialog, each created once and shared; the labels use white
 * text except the close button, which is gray.
 */
object ComposableSingletons_PlayerActivityKt {
    // Título do diálogo de erro
    internal val errorDialogTitle: @Composable () -> Unit = {
        Text("Erro de Reprodução", color = Color.White)
    }

    // Conteúdo do botão de nova tentativa
    internal val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text("Tentar Novamente", color = Color.White)
    }

    // Conteúdo do botão de fechar
    internal val closeButtonContent: @Composable RowScope.() -> Unit = {
        Text("Fechar", color = Color.Gray)
    }
}
