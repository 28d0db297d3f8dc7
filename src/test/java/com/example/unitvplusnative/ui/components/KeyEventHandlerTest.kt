/*
 * Runs KeyEventHandler on its own against five focusable boxes placed where the overlay's buttons
 * would be. The tests check which box ends up focused, what each key returns, the event count and
 * the pending target. The file also checks updateAnyButtonFocused, which folds the five focus
 * flags into one.
 */
package com.example.unitvplusnative.ui.components

import android.view.KeyEvent.ACTION_DOWN
import android.view.KeyEvent.ACTION_UP
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
import android.view.KeyEvent.KEYCODE_MEDIA_NEXT
import android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS
import android.view.KeyEvent.KEYCODE_MEDIA_REWIND
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.view.KeyEvent as NativeKeyEvent

@RunWith(RobolectricTestRunner::class)
class KeyEventHandlerTest {
    @get:Rule
    val compose = createComposeRule()

    // prev, rewind, play, fast forward, next: their order on screen.
    private val requesters = List(5) { FocusRequester() }
    private val focused = List(5) { mutableStateOf(false) }
    private val count = mutableIntStateOf(0)
    private val pending = mutableStateOf("")
    /**
     * The handler takes the requesters and focus flags in its own argument order, not the screen
     * order given above.
     */
    private val handler = KeyEventHandler(requesters[3], requesters[2], requesters[1], requesters[0], requesters[4],
        count, pending, focused[4], focused[3], focused[2], focused[1], focused[0])

    /**
     * Wraps a native key event in a Compose KeyEvent and calls the handler on the UI thread once
     * idle, returning whether the handler consumed the event.
     */
    private fun key(code: Int, action: Int = ACTION_DOWN) = compose.runOnIdle { handler(KeyEvent(NativeKeyEvent(action, code))) }
    /**
     * Returns -1 when no box is focused.
     */
    private fun focusedButton() = compose.runOnIdle { focused.indexOfFirst { it.value } }

    @Test
    fun dpadAndMediaKeysMoveFocusOneButtonAtATimeAndStopAtTheEnds() {
        compose.setContent {
            Row { for (i in 0..4) Box(Modifier.size(10.dp).focusRequester(requesters[i]).onFocusChanged { focused[i].value = it.isFocused }.focusable()) }
        }
        compose.runOnIdle { requesters[0].requestFocus() }
        // Left on the first box leaves focus there.
        key(KEYCODE_DPAD_LEFT)
        assertEquals(0, focusedButton())
        // D-pad Right, media next and fast forward each move focus one box right, and Right on the
        // last box stays put.
        for ((code, expected) in listOf(KEYCODE_DPAD_RIGHT to 1, KEYCODE_MEDIA_NEXT to 2, KEYCODE_MEDIA_FAST_FORWARD to 3, KEYCODE_DPAD_RIGHT to 4, KEYCODE_DPAD_RIGHT to 4)) {
            assertTrue(key(code))
            assertEquals(expected, focusedButton())
        }
        // A key-up is consumed without moving focus.
        assertTrue(key(KEYCODE_DPAD_LEFT, ACTION_UP))
        assertEquals(4, focusedButton())
        // Left, media previous and rewind each move focus one box back, down to the first box.
        for ((code, expected) in listOf(KEYCODE_DPAD_LEFT to 3, KEYCODE_MEDIA_PREVIOUS to 2, KEYCODE_MEDIA_REWIND to 1, KEYCODE_DPAD_LEFT to 0)) {
            key(code)
            assertEquals(expected, focusedButton())
        }
    }

    @Test
    fun everyEventCountsUpSetsTheProgressTargetAndUnmappedKeysPassThrough() {
        compose.setContent { }
        // The key-up of Up is consumed but leaves the pending target as it was; only the key-down
        // sets it to PROGRESS.
        assertTrue(key(KEYCODE_DPAD_UP, ACTION_UP))
        assertEquals("", pending.value)
        assertTrue(key(KEYCODE_DPAD_UP))
        assertEquals("PROGRESS", pending.value)
        assertTrue(key(KEYCODE_DPAD_DOWN))
        // Back is not consumed, so it passes on.
        assertFalse(key(KEYCODE_BACK))
        // With no button focused, a move is consumed and changes nothing.
        assertTrue(key(KEYCODE_DPAD_RIGHT))
        // All five events are counted, including Back and the key-up.
        assertEquals(5, count.intValue)
    }

    @Test
    fun anyButtonFocusedIsTrueWhileOneOfTheFiveHoldsFocus() = runBlocking {
        val any = mutableStateOf(true)
        // updateAnyButtonFocused suspends, hence runBlocking, and the flag starts true so the
        // first call must clear it.
        val update = suspend { updateAnyButtonFocused(focused[0], focused[1], focused[2], focused[3], focused[4], any) }
        update()
        assertFalse(any.value)
        // Each flag set true on its own makes the combined flag true.
        for (flag in focused) {
            flag.value = true
            update()
            assertTrue(any.value)
            flag.value = false
        }
    }
}
