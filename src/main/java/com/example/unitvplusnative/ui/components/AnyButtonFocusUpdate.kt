package com.example.unitvplusnative.ui.components

import androidx.compose.runtime.MutableState

/**
 * Update the "any button focused" state by combining individual button focus states
 */
suspend fun updateAnyButtonFocused(
    prevFocusedState: MutableState<Boolean>,
    rewindFocusedState: MutableState<Boolean>,
    playFocusedState: MutableState<Boolean>,
    fastForwardFocusedState: MutableState<Boolean>,
    nextFocusedState: MutableState<Boolean>,
    anyButtonFocusedState: MutableState<Boolean>
) {
    // Each flag is read once and combined, so the result is true while at least one of the five
    // transport buttons holds focus.
    val prevFocused = prevFocusedState.value
    val rewindFocused = rewindFocusedState.value
    val playFocused = playFocusedState.value
    val fastForwardFocused = fastForwardFocusedState.value
    val nextFocused = nextFocusedState.value
    
    anyButtonFocusedState.value = prevFocused || rewindFocused || playFocused || fastForwardFocused || nextFocused
}
