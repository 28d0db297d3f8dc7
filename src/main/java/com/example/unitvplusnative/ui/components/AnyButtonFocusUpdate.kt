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
    // The result is true while at least one of the five transport buttons holds focus.
    anyButtonFocusedState.value = prevFocusedState.value || rewindFocusedState.value ||
        playFocusedState.value || fastForwardFocusedState.value || nextFocusedState.value
}
