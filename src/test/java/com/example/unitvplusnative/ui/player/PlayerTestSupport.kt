package com.example.unitvplusnative.ui.player

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.unitvplusnative.data.ProviderSettings
import org.robolectric.Shadows.shadowOf
import stubs.ProviderStandIn
import java.time.Duration

/** Runs [block] with the provider stand-in up and ProviderSettings pointing at it. */
fun withProvider(block: (ProviderStandIn) -> Unit) = ProviderStandIn().use { provider ->
    ProviderSettings.baseUrl = provider.baseUrl
    block(provider)
}

fun launchPlayer(url: String, type: String = "movie", start: Long = 0, episode: String? = null): ActivityScenario<PlayerActivity> {
    val context = ApplicationProvider.getApplicationContext<Context>()
    return ActivityScenario.launchActivityForResult(PlayerActivity.createIntent(context, "101", type, url, "Title", start, episode))
}

/** The activity's own player. */
fun ActivityScenario<PlayerActivity>.player(): ExoPlayer {
    var player: ExoPlayer? = null
    onActivity { player = PlayerActivity::class.java.getDeclaredField("exoPlayer").apply { isAccessible = true }.get(it) as ExoPlayer? }
    return player!!
}

/** Steps Robolectric's clock, which the player's threads also read, in 100 ms steps. */
fun advancePlayerClock(ms: Long) = repeat((ms / 100).toInt()) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    Thread.sleep(5)
}

/** Moves the player's clock (Robolectric's) and Compose's together, in 100 ms steps. */
fun ComposeTestRule.advance(ms: Long) {
    repeat((ms / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        mainClock.advanceTimeBy(100)
        Thread.sleep(5)
    }
    waitForIdle()
}

fun ComposeTestRule.shows(text: String) = onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()
