/*
 * Wraps content in a focusable Box that swaps its shape, border and background with its focus
 * state, and turns both click keys and taps into a single onClick call. Focus changes set a
 * remembered flag, and each recomposition uses that flag to pick the focused or unfocused style.
 */
package com.example.unitvplusnative.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.tv.material3.ClickableSurfaceBorder
import androidx.tv.material3.ClickableSurfaceColors
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.ClickableSurfaceShape

/**
 * A surface that works with the remote and with touch: it takes focus, shows the shape, border
 * and container colour given for its focused or unfocused state, and calls [onClick] on D-pad
 * centre / Enter and on a tap.
 */
@Composable
fun TouchFriendlyTvSurface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: ClickableSurfaceShape = ClickableSurfaceDefaults.shape(),
    border: ClickableSurfaceBorder = ClickableSurfaceDefaults.border(),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(),
    content: @Composable BoxScope.() -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }
    // The tap detector is keyed on Unit and never restarts, so it reads the latest onClick through
    // this state rather than the one from the first composition.
    val currentOnClick by rememberUpdatedState(onClick)
    val currentShape = if (isFocused) shape.focusedShape else shape.shape
    val currentBorder = if (isFocused) border.focusedBorder else border.border

    // onFocusChanged and onKeyEvent come before focusable in the chain, so they track this
    // surface's focus and receive keys while it is focused. The current shape both clips the
    // content and bounds the background.
    Box(
        modifier = modifier
            .onFocusChanged { isFocused = it.isFocused }
            .onKeyEvent { event ->
                val isClickKey = event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter
                // The click fires on release, as with a button; the press is consumed too.
                if (isClickKey && event.type == KeyEventType.KeyUp) currentOnClick()
                // Other keys return false and pass on, so the D-pad arrows still move focus.
                isClickKey
            }
            .focusable()
            .pointerInput(Unit) { detectTapGestures(onTap = { currentOnClick() }) }
            .clip(currentShape)
            .background(if (isFocused) colors.focusedContainerColor else colors.containerColor, currentShape)
            .then(if (currentBorder != null) Modifier.border(currentBorder.border, currentBorder.shape) else Modifier),
        content = content
    )
}
