/*
 * Turns remote D-pad and media keys into focus moves across a row of five playback buttons, and is
 * passed where a (KeyEvent) -> Boolean handler is expected. Each incoming event first increments a
 * shared user-action counter, then the key code picks a handler. Left and right read the five
 * is…Focused flags, which callers keep up to date, to find the current button and ask the
 * neighbouring one's FocusRequester for focus. Up only records "PROGRESS" in
 * pendingFocusTargetState for other code to act on.
 */
package com.example.unitvplusnative.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import android.view.KeyEvent as NativeKeyEvent

/**
 * Handles key events for video playback control buttons
 */
class KeyEventHandler(
    private val fastForwardButtonFocusRequester: FocusRequester,
    private val playButtonFocusRequester: FocusRequester,
    private val rewindButtonFocusRequester: FocusRequester,
    private val prevButtonFocusRequester: FocusRequester,
    private val nextButtonFocusRequester: FocusRequester,
    private val userActionCountState: MutableIntState,
    private val pendingFocusTargetState: MutableState<String>,
    private val isNextFocusedState: MutableState<Boolean>,
    private val isFastForwardFocusedState: MutableState<Boolean>,
    private val isPlayFocusedState: MutableState<Boolean>,
    private val isRewindFocusedState: MutableState<Boolean>,
    private val isPrevFocusedState: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    
    /**
     * Every event bumps the counter before dispatch, including key-up events and unhandled keys.
     * The four handled key groups return true for both key-down and key-up, so both are consumed;
     * any other key returns false and is left to other handlers.
     */
    override fun invoke(event: KeyEvent): Boolean {
        incrementUserActionCount()
        return when (event.nativeKeyEvent.keyCode) {
            NativeKeyEvent.KEYCODE_DPAD_UP -> {
                handleDpadUp(event)
                true
            }
            NativeKeyEvent.KEYCODE_DPAD_DOWN -> {
                handleDpadDown()
                true
            }
            NativeKeyEvent.KEYCODE_DPAD_LEFT,
            NativeKeyEvent.KEYCODE_MEDIA_PREVIOUS,
            NativeKeyEvent.KEYCODE_MEDIA_REWIND -> {
                handleMoveLeft(event)
                true
            }
            NativeKeyEvent.KEYCODE_DPAD_RIGHT,
            NativeKeyEvent.KEYCODE_MEDIA_NEXT,
            NativeKeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                handleMoveRight(event)
                true
            }
            else -> false
        }
    }
    
    private fun incrementUserActionCount() {
        userActionCountState.intValue = userActionCountState.intValue + 1
    }
    
    /**
     * Only writes the string; moving focus to it is up to whatever observes
     * pendingFocusTargetState.
     */
    private fun handleDpadUp(event: KeyEvent) {
        if (event.type == KeyEventType.KeyDown) {
            pendingFocusTargetState.value = "PROGRESS"
        }
    }
    
    private fun handleDpadDown() {
        // No action on down press
    }
    
    /**
     * Moves focus one button left in the order next, fast-forward, play, rewind, prev. The first
     * true flag in that order wins, so with play focused, rewind is requested. With prev or no
     * button focused, nothing moves.
     */
    private fun handleMoveLeft(event: KeyEvent) {
        if (event.type == KeyEventType.KeyDown) {
            // An exception thrown by requestFocus is discarded, so the key still counts as
            // handled.
            try {
                if (isNextFocusedState.value) {
                    fastForwardButtonFocusRequester.requestFocus()
                } else if (isFastForwardFocusedState.value) {
                    playButtonFocusRequester.requestFocus()
                } else if (isPlayFocusedState.value) {
                    rewindButtonFocusRequester.requestFocus()
                } else if (isRewindFocusedState.value) {
                    prevButtonFocusRequester.requestFocus()
                }
            } catch (e: Exception) {
            }
        }
    }
    
    /**
     * Mirror of handleMoveLeft, stepping right toward next. With rewind focused, play is
     * requested; with next or no button focused, focus stays put.
     */
    private fun handleMoveRight(event: KeyEvent) {
        if (event.type == KeyEventType.KeyDown) {
            try {
                if (isPrevFocusedState.value) {
                    rewindButtonFocusRequester.requestFocus()
                } else if (isRewindFocusedState.value) {
                    playButtonFocusRequester.requestFocus()
                } else if (isPlayFocusedState.value) {
                    fastForwardButtonFocusRequester.requestFocus()
                } else if (isFastForwardFocusedState.value) {
                    nextButtonFocusRequester.requestFocus()
                }
            } catch (e: Exception) {
            }
        }
    }
}
