/*
 * Drives the player overlay inside PlayerActivity with clicks, keys, taps and drags, then checks
 * the player's position and the activity's result. The film helper launches the player on a
 * provider film at a start position and waits for the text 00:10. It then lets the overlay's own
 * focus request pass and runs the test body on the scenario, closing it afterwards. The timings
 * follow the overlay's waits: it hides after about four seconds of playing, and key seeks land
 * only after a pause.
 */
package com.example.unitvplusnative.ui.components

import android.app.Activity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import com.example.unitvplusnative.ui.player.PlayerActivity
import com.example.unitvplusnative.ui.player.advance
import com.example.unitvplusnative.ui.player.launchPlayer
import com.example.unitvplusnative.ui.player.player
import com.example.unitvplusnative.ui.player.shows
import com.example.unitvplusnative.ui.player.withProvider
import com.example.unitvplusnative.utils.ExoPlayerHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CustomPlayerOverlayTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun film(start: Long = 0, block: (androidx.test.core.app.ActivityScenario<PlayerActivity>) -> Unit) = withProvider { provider ->
        val scenario = launchPlayer("${provider.baseUrl}/movie/demo/demo/101.mp4", start = start)
        compose.waitUntil(5_000) { compose.shows("00:10") }
        // The overlay takes focus itself 150 ms after it opens; keys come after that.
        compose.mainClock.advanceTimeBy(300)
        scenario.use(block)
    }

    /**
     * Sends a press and release of one key to the root, so it reaches whatever holds focus.
     */
    private fun press(key: Key) = compose.onRoot().performKeyInput { pressKey(key) }

    @Test
    fun nextAndPreviousFinishWithTheirResultsAndThePosition() {
        // Each of these buttons finishes the activity, so each needs its own launch.
        film { scenario ->
            compose.onNodeWithContentDescription("Próximo", useUnmergedTree = true).performClick()
            assertEquals(PlayerActivity.RESULT_NEXT_EPISODE, scenario.result.resultCode)
            // The position goes back along with the result.
            assertTrue(scenario.result.resultData.hasExtra(PlayerActivity.RESULT_POSITION))
        }
        film { scenario ->
            compose.onNodeWithContentDescription("Anterior", useUnmergedTree = true).performClick()
            assertEquals(PlayerActivity.RESULT_PREV_EPISODE, scenario.result.resultCode)
        }
    }

    @Test
    fun backHidesTheOverlayThenCloses() = film { scenario ->
        compose.advance(700)
        // The first Back only hides the overlay, and the second finishes with RESULT_OK.
        press(Key.Back)
        assertFalse(compose.shows("Title"))
        press(Key.Back)
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
    }

    @Test
    fun dpadMovesFocusAcrossTheFiveButtonsAndCentreClicksTheFocusedOne() = film(start = 1_000) { scenario ->
        val player = scenario.player()
        // One Right from the overlay's own focus lands on play/pause, so centre pauses. One Left
        // from there reaches rewind, and rewinding from 1 s gives 0, never a negative position.
        // Five Rights then end on next, the last button, and stay there.
        press(Key.DirectionRight)
        compose.advance(100)
        press(Key.DirectionCenter)
        assertFalse(player.isPlaying)
        press(Key.DirectionLeft)
        press(Key.DirectionCenter)
        assertEquals(0L, player.currentPosition)
        repeat(5) { press(Key.DirectionRight) }
        press(Key.DirectionCenter)
        assertEquals(PlayerActivity.RESULT_NEXT_EPISODE, scenario.result.resultCode)
    }

    @Test
    fun overlayHidesAfterFourSecondsOfPlayingButNotWhilePaused() {
        film {
            compose.advance(4_500)
            assertFalse(compose.shows("Title"))
        }
        film {
            compose.onNodeWithContentDescription("Play/Pause", useUnmergedTree = true).performClick()
            // While paused, the overlay stays up even after 5 s.
            compose.advance(5_000)
            assertTrue(compose.shows("Title"))
        }
    }

    @Test
    fun keySeekOnTheProgressBarWaitsForTheDebounce() = film(start = 9_000) { scenario ->
        val player = scenario.player()
        press(Key.DirectionRight)
        compose.advance(100)
        // Up puts the key target on the progress bar, and Left then seeks back.
        press(Key.DirectionUp)
        compose.advance(100)
        press(Key.DirectionLeft)
        assertTrue(compose.shows("⏪ Retrocedendo..."))
        // Right after the press only the label shows and the position is unchanged; 400 ms later
        // the seek from 9 s has landed near 0 and the label is gone.
        assertTrue(player.currentPosition >= 8_000)
        compose.advance(400)
        assertTrue(player.currentPosition < 1_000)
        assertFalse(compose.shows("⏪ Retrocedendo..."))
    }

    @Test
    fun tapsAndDragsOnTheBarSeekToThatPoint() = film { scenario ->
        val player = scenario.player()
        val bar = compose.onNode(hasAnyChild(hasText("00:10")), useUnmergedTree = true)
        bar.performTouchInput { click(center) }
        // A tap at the bar's middle and a drag to 85 % of its width land in these ranges, and a
        // double tap on the left tenth of the screen then seeks back near the start.
        assertTrue(player.currentPosition in 3_500L..6_500L)
        bar.performTouchInput { swipe(center, Offset(width * 0.85f, centerY)) }
        assertTrue(player.currentPosition in 7_000L..9_500L)
        compose.onRoot().performTouchInput { doubleClick(Offset(width * 0.1f, height * 0.3f)) }
        assertTrue(player.currentPosition in 0L..2_000L)
    }

    @Test
    fun skipsGoTenSecondsAheadWhileTheDurationIsUnknown() = withProvider { provider ->
        // A player whose item is set but not prepared has no duration yet, like a live stream.
        val player = ExoPlayer.Builder(ApplicationProvider.getApplicationContext()).build()
        player.setMediaItem(MediaItem.fromUri("${provider.baseUrl}/movie/demo/demo/101.mp4"))
        // Setting the shared player makes the activity play on this player, whose position the
        // checks read.
        ExoPlayerHelper.sharedPlayer = player
        try {
            launchPlayer("${provider.baseUrl}/movie/demo/demo/101.mp4").use {
                compose.mainClock.advanceTimeBy(300)
                compose.onNodeWithContentDescription("Avançar 10s", useUnmergedTree = true).performClick()
                // Each of the three skips (by button, by a double tap on the right, and by key on
                // the progress bar) adds exactly 10 s, even though there is no duration to clamp
                // to.
                assertEquals(10_000L, player.currentPosition)
                compose.onRoot().performTouchInput { doubleClick(Offset(width * 0.9f, height * 0.3f)) }
                assertEquals(20_000L, player.currentPosition)
                press(Key.DirectionRight)
                compose.advance(100)
                press(Key.DirectionUp)
                compose.advance(100)
                press(Key.DirectionRight)
                compose.advance(600)
                assertEquals(30_000L, player.currentPosition)
            }
        } finally {
            // Cleared and released whatever happens, so no later test gets this player.
            ExoPlayerHelper.sharedPlayer = null
            player.release()
        }
    }
}
