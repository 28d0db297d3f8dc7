package com.example.unitvplusnative.ui.player

import android.app.Activity
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import com.example.unitvplusnative.data.HistoryManager
import com.example.unitvplusnative.utils.ExoPlayerHelper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val history get() = context.getSharedPreferences(HistoryManager.PREFS_NAME, Context.MODE_PRIVATE)

    @After
    fun clearSharedPlayer() {
        ExoPlayerHelper.sharedPlayer = null
    }

    @Test
    fun filmFromTheProviderLoadsAndPlaysUnderItsTitle() = withProvider { provider ->
        launchPlayer("${provider.baseUrl}/movie/demo/demo/101.mp4").use {
            compose.onNodeWithText("Title").assertExists()
            compose.waitUntil(5_000) { compose.shows("00:10") }
            compose.advance(2_500)
            compose.onNodeWithText("00:00").assertDoesNotExist()
        }
    }

    @Test
    fun vodResumesAtTheStartPositionAndSeriesTitleNamesTheEpisode() = withProvider { provider ->
        launchPlayer("${provider.baseUrl}/movie/demo/demo/101.mp4", "series", start = 6_000, episode = "Episode").use {
            compose.onNodeWithText("Title - Episode").assertExists()
            compose.onNodeWithText("00:06").assertExists()
        }
    }

    @Test
    fun blankUrlShowsTheToastAndFinishes() {
        val scenario = launchPlayer(" ")
        assertEquals("Link de vídeo indisponível ou inválido", ShadowToast.getTextOfLatestToast())
        assertEquals(Lifecycle.State.DESTROYED, scenario.state)
    }

    @Test
    fun liveStreamPlaysAsHlsInTheLiveWindowAndSavesNoHistory() = withProvider { provider ->
        launchPlayer("${provider.baseUrl}/live/demo/demo/1.m3u8", "live").use { scenario ->
            val item = scenario.player().currentMediaItem!!
            assertEquals("application/x-mpegURL", item.localConfiguration!!.mimeType)
            assertEquals(8_000L, item.liveConfiguration.targetOffsetMs)
            compose.advance(6_000)
            assertTrue(history.all.isEmpty())
        }
    }

    @Test
    fun progressIsSavedEveryFiveSecondsWhilePlaying() = withProvider { provider ->
        val url = "${provider.baseUrl}/movie/demo/demo/101.mp4"
        launchPlayer(url).use {
            compose.advance(6_000)
            val record = JSONObject(history.getString("101", null)!!)
            assertEquals("movie", record.getString("type"))
            assertEquals(url, record.getString("streamUrl"))
            assertEquals(10_000L, record.getLong("duration"))
            assertTrue(record.getLong("position") in 3_000L..6_000L)
        }
    }

    @Test
    fun finishedSeriesEpisodeAsksForTheNextOne() = withProvider { provider ->
        launchPlayer("${provider.baseUrl}/movie/demo/demo/101.mp4", "series").use { scenario ->
            compose.advance(11_000)
            assertEquals(PlayerActivity.RESULT_NEXT_EPISODE, scenario.result.resultCode)
            assertEquals(0L, scenario.result.resultData.getLongExtra(PlayerActivity.RESULT_POSITION, -1))
        }
    }

    @Test
    fun finishedFilmReturnsOkWithThePosition() = withProvider { provider ->
        launchPlayer("${provider.baseUrl}/movie/demo/demo/101.mp4").use { scenario ->
            compose.advance(11_000)
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
            assertTrue(scenario.result.resultData.getLongExtra(PlayerActivity.RESULT_POSITION, -1) >= 9_000)
        }
    }

    @Test
    fun providerErrorOpensTheDialogWhoseButtonsRetryAndClose() = withProvider { provider ->
        launchPlayer("${provider.baseUrl}/movie/demo/demo/999.mp4").use { scenario ->
            compose.waitUntil(5_000) { compose.shows("Erro no Player") }
            compose.onNodeWithText("Erro ao reproduzir", substring = true).assertExists()

            var errorsAfterRetry = 0
            scenario.player().addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) { errorsAfterRetry++ }
            })
            compose.onNodeWithText("Tentar Novamente").performClick()
            compose.advance(500)
            assertEquals(1, errorsAfterRetry)

            compose.waitUntil(5_000) { compose.shows("Sair") }
            compose.onNodeWithText("Sair").performClick()
            assertEquals(Activity.RESULT_CANCELED, scenario.result.resultCode)
        }
    }

    @Test
    fun sharedPlayerIsUsedWhenPresent() = withProvider { provider ->
        val shared = ExoPlayer.Builder(context).build()
        ExoPlayerHelper.sharedPlayer = shared
        launchPlayer("${provider.baseUrl}/movie/demo/demo/101.mp4").use {
            compose.onNodeWithText("Title").assertExists()
            assertEquals(1, shared.mediaItemCount)
            assertTrue(shared.playWhenReady)
            var own: Any? = "unset"
            it.onActivity { a -> own = PlayerActivity::class.java.getDeclaredField("exoPlayer").apply { isAccessible = true }.get(a) }
            assertNull(own)
        }
        shared.release()
    }
}
