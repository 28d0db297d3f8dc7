package com.example.unitvplusnative.utils

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.ParserException
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.LoadErrorInfo
import androidx.test.core.app.ApplicationProvider
import com.example.unitvplusnative.ui.player.advancePlayerClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class IptvLoadErrorPolicyTest {
    private val policy = IptvLoadErrorPolicy(maxRetries = 8)
    private val dataSpec = DataSpec(Uri.parse("http://127.0.0.1/1.mp4"))

    private fun delayFor(exception: IOException, errorCount: Int) = policy.getRetryDelayMsFor(
        LoadErrorInfo(LoadEventInfo(1, dataSpec, 0), MediaLoadData(C.DATA_TYPE_MEDIA), exception, errorCount))

    private fun httpError(code: Int) = HttpDataSource.InvalidResponseCodeException(code, null, null, emptyMap(), dataSpec, ByteArray(0))

    @Test
    fun playerKeepsRetryingAnUnreachableStreamBeforeItReportsTheError() {
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val player = ExoPlayerHelper.createOptimizedPlayer(ApplicationProvider.getApplicationContext<Context>())
        var errors = 0
        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) { errors++ }
        })
        player.setMediaItem(MediaItem.fromUri("http://127.0.0.1:$port/movie/demo/demo/101.mp4"))
        player.prepare()
        // Eight retries wait 0.5 + 1 + 2 + 4 + 6 + 8 + 10 + 15 = 46.5 s in all.
        advancePlayerClock(40_000)
        assertEquals(0, errors)
        advancePlayerClock(8_000)
        assertEquals(1, errors)
        player.release()
    }

    @Test
    fun delaysGrowFromHalfASecondToFifteenSeconds() {
        assertEquals(listOf(500L, 1000L, 2000L, 4000L, 6000L, 8000L, 10000L, 15000L), (1..8).map { delayFor(IOException("reset"), it) })
        assertEquals(500L, delayFor(httpError(503), 1))
    }

    @Test
    fun brokenContentForbiddenAndMissingStreamsAreNotRetried() {
        assertEquals(C.TIME_UNSET, delayFor(ParserException.createForMalformedManifest("bad m3u8", null), 1))
        assertEquals(C.TIME_UNSET, delayFor(httpError(403), 1))
        assertEquals(C.TIME_UNSET, delayFor(httpError(404), 1))
    }

    @Test
    fun retriesStopPastTheCeilingWhichLoadersAlsoGet() {
        assertTrue(delayFor(IOException("reset"), 8) > 0)
        assertEquals(C.TIME_UNSET, delayFor(IOException("reset"), 9))
        assertEquals(3, IptvLoadErrorPolicy(maxRetries = 3).getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA))
    }
}
