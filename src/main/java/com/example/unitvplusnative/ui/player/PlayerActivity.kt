/*
 * Plays one video stream full screen, using an app-wide shared ExoPlayer when one exists and
 * otherwise building, owning and releasing a local player. Launch extras carry the URL, title, id,
 * type and start position, and the result reports a playback position together with a code that
 * asks the caller to move to the next or previous episode. The Compose content keeps the active
 * player in `composePlayer` state, and the playback, history-saving, lifecycle and UI effects all
 * key off it. While the player is set, playback position is written to history every five seconds
 * for non-live content. `lastPosition` stores the last known position so `finish` can still report
 * one after the local player has been released.
 */
package com.example.unitvplusnative.ui.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.example.unitvplusnative.data.HistoryManager
import com.example.unitvplusnative.ui.components.CustomPlayerOverlay
import com.example.unitvplusnative.utils.NetworkReconnectionHelper
import kotlinx.coroutines.delay

class PlayerActivity : ComponentActivity() {

    companion object {
        const val EXTRA_STREAM_URL = "extra_stream_url"
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_START_POSITION = "extra_start_position"
        const val EXTRA_ID = "extra_id"
        const val EXTRA_TYPE = "extra_type"
        const val EXTRA_EPISODE_TITLE = "extra_episode_title"
        /**
         * Key for the playback position in milliseconds that is returned to the caller.
         */
        const val RESULT_POSITION = "result_position"
        
        // Result codes for navigation
        const val RESULT_NEXT_EPISODE = 101
        /**
         * Custom result codes that sit above the standard RESULT_OK and RESULT_CANCELED values, so
         * a caller can tell episode navigation apart from a normal close.
         */
        const val RESULT_PREV_EPISODE = 102

        /**
         * Builds the launch intent with the extras that onCreate reads back.
         */
        fun createIntent(
            context: Context,
            id: String,
            type: String,
            streamUrl: String,
            title: String,
            startPosition: Long,
            episodeTitle: String? = null
        ): Intent {
            return Intent(context, PlayerActivity::class.java).apply {
                putExtra(EXTRA_ID, id)
                putExtra(EXTRA_TYPE, type)
                putExtra(EXTRA_STREAM_URL, streamUrl)
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_START_POSITION, startPosition)
                // The episode title is only added when it is non-null, so on the receiving side
                // getStringExtra returns null and the plain title is shown.
                episodeTitle?.let { putExtra(EXTRA_EPISODE_TITLE, it) }
            }
        }
    }

    /**
     * Holds a player only in the local-player path and stays null when the shared player is used,
     * so the activity lifecycle overrides below act only on a player this activity created.
     */
    private var exoPlayer: ExoPlayer? = null
    private var networkHelper: NetworkReconnectionHelper? = null
    /**
     * Updated by the history loop and in onDispose, and used as the reported position once the
     * player is gone.
     */
    private var lastPosition: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep screen on
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Immersive Mode (Fullscreen)
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())

        // Missing string extras become empty strings, so a missing URL is caught by the blank
        // check below.
        val streamUrl = intent.getStringExtra(EXTRA_STREAM_URL) ?: ""
        val title = intent.getStringExtra(EXTRA_TITLE) ?: ""
        val startPosition = intent.getLongExtra(EXTRA_START_POSITION, 0L)
        val videoId = intent.getStringExtra(EXTRA_ID) ?: ""
        val videoType = intent.getStringExtra(EXTRA_TYPE) ?: ""
        val episodeTitle = intent.getStringExtra(EXTRA_EPISODE_TITLE)
        
        // Any type other than exactly "live" is treated as on-demand, which enables seeking to the
        // start position and history saving.
        val isLiveStream = videoType == "live"

        // Exits before any Compose content or player is created, so nothing needs cleaning up on
        // this path.
        if (streamUrl.isBlank()) {
            Log.e("PlayerActivity", "streamUrl is blank! Cannot play.")
            android.widget.Toast.makeText(this, "Link de vídeo indisponível ou inválido", android.widget.Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // For example, title "Show" with episode "E1" is shown as "Show - E1".
        val finalTitle = if (episodeTitle != null) "$title - $episodeTitle" else title

        setContent {
            // These are written only by the listener that the local-player path attaches, so with
            // the shared player they stay false and null.
            var isBuffering by remember { mutableStateOf(false) }
            var playerErrorMessage by remember { mutableStateOf<String?>(null) }

            // Use the shared player if available
            val sharedPlayer = com.example.unitvplusnative.utils.ExoPlayerHelper.sharedPlayer
            val useSharedPlayer = sharedPlayer != null
            // Keyed effects and the player view read this state, so setting it inside the setup
            // effect restarts the history loop and the lifecycle observer with the new player.
            var composePlayer by remember { mutableStateOf<ExoPlayer?>(if (useSharedPlayer) sharedPlayer else null) }

            // Initialize/Setup ExoPlayer
            DisposableEffect(Unit) {
                if (useSharedPlayer) {
                    // Use the app-wide shared player
                    val player = sharedPlayer!!
                    
                    // Check if we need to set media item or just start playing
                    if (player.mediaItemCount == 0 && streamUrl.isNotBlank()) {
                        player.setMediaItem(MediaItem.fromUri(streamUrl))
                        if (!isLiveStream && startPosition > 0) {
                            player.seekTo(startPosition)
                        }
                        player.prepare()
                    }
                    
                    // Start playing immediately
                    player.playWhenReady = true
                    player.play()
                    composePlayer = player
                } else {
                    // Fallback: Create new player if shared player not available
                    if (streamUrl.isBlank()) {
                        finish()
                        return@DisposableEffect onDispose { }
                    }
                    val context = this@PlayerActivity
                    val player = com.example.unitvplusnative.utils.ExoPlayerHelper.createOptimizedPlayer(context)
                    // Live streams are played as HLS with a fixed live offset window
                    val liveConfiguration = if (isLiveStream) {
                        MediaItem.LiveConfiguration.Builder()
                            .setTargetOffsetMs(8000L)
                            .setMinOffsetMs(5000L)
                            .setMaxOffsetMs(15000L)
                            .setMinPlaybackSpeed(1.0f)
                            .setMaxPlaybackSpeed(1.0f)
                            .build()
                    } else {
                        null
                    }
                    val mediaItemBuilder = MediaItem.Builder()
                        .setUri(streamUrl)
                        .setMimeType(if (isLiveStream) MimeTypes.APPLICATION_M3U8 else null)
                    if (liveConfiguration != null) {
                        mediaItemBuilder.setLiveConfiguration(liveConfiguration)
                    }
                    val mediaItem = mediaItemBuilder.build()
                    player.setMediaItem(mediaItem)

                    // The seek comes before prepare so that loading starts at the resume point and
                    // not at zero.
                    if (!isLiveStream && startPosition > 0) {
                        player.seekTo(startPosition)
                    }

                    player.prepare()
                    player.playWhenReady = true

                    player.addListener(object : Player.Listener {
                        override fun onPlaybackStateChanged(playbackState: Int) {
                            isBuffering = playbackState == Player.STATE_BUFFERING
                            // The episode counts as finished only if playback passed 3 s and the
                            // duration exceeds 5 s. A series ending at 3000 ms exactly, or a 5000
                            // ms clip, falls through to RESULT_OK.
                            if (playbackState == Player.STATE_ENDED) {
                                val currentPos = player.currentPosition
                                val duration = player.duration

                                if (videoType == "series" &&
                                    currentPos > 3000 && duration > 5000) {
                                    val resultIntent = Intent().apply {
                                        putExtra(RESULT_POSITION, 0L)
                                    }
                                    setResult(RESULT_NEXT_EPISODE, resultIntent)
                                    // Calls the base finish directly, because the overridden
                                    // finish would replace RESULT_NEXT_EPISODE with RESULT_OK.
                                    super@PlayerActivity.finish()
                                } else {
                                    setResult(RESULT_OK)
                                    finish()
                                }
                            }
                        }

                        override fun onPlayerError(error: PlaybackException) {
                            Log.e("PlayerActivity", "Playback error: ${error.message}", error)
                            // Network failures, timeouts, and unsupported container or manifest
                            // formats get fixed messages, and any other error code shows the
                            // exception's localized message.
                            playerErrorMessage = when (error.errorCode) {
                                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> "Falha na conexão de rede. Verifique sua internet."
                                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "Timeout na conexão. O servidor demorou demais para responder."
                                PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED -> "Formato de stream não suportado."
                                PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED -> "Lista de reprodução não suportada."
                                else -> "Erro ao reproduzir: ${error.localizedMessage}"
                            }
                        }
                    })

                    exoPlayer = player
                    composePlayer = player
                    // The reconnection helper is created only for the local player, so in the
                    // shared path every networkHelper call below does nothing.
                    networkHelper = NetworkReconnectionHelper(context, player)
                }
                
                // The position is copied to lastPosition before release, because after release the
                // player can no longer be asked where it was.
                onDispose {
                    if (!useSharedPlayer) {
                        // Only clean up if we're using a local player
                        lastPosition = exoPlayer?.currentPosition ?: 0L
                        networkHelper?.stop()
                        exoPlayer?.release()
                        exoPlayer = null
                        composePlayer = null
                        networkHelper = null
                    }
                    // If using shared player, don't release it
                }
            }

            // Periodically save playback history
            LaunchedEffect(composePlayer) {
                // The effect ends early when there is no player and for live content, so live
                // streams never write history.
                if (composePlayer == null) return@LaunchedEffect
                if (videoType == "live") return@LaunchedEffect

                val historyManager = HistoryManager.getInstance(this@PlayerActivity)

                // Waits 5 s before the first save, then saves every 5 s. The loop ends only when
                // composePlayer changes or the content leaves composition, which cancels the
                // coroutine.
                delay(5000)

                while (true) {
                    val currentExoPlayer = composePlayer
                    // Saves are skipped while the duration is not positive, since ExoPlayer
                    // reports an unset negative duration until the media length is known.
                    if (currentExoPlayer != null && currentExoPlayer.duration > 0) {
                        historyManager.updatePlaybackPosition(
                            videoId,
                            videoType,
                            currentExoPlayer.currentPosition,
                            currentExoPlayer.duration,
                            streamUrl,
                            episodeTitle
                        )
                        lastPosition = currentExoPlayer.currentPosition
                    }
                    delay(5000)
                }
            }

            // Handle Lifecycle
            val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
            
            // Re-registers whenever composePlayer changes so the observer always controls the
            // current player. In the local path, the onStart and onStop overrides also act on the
            // same player.
            DisposableEffect(lifecycleOwner, composePlayer) {
                val observer = LifecycleEventObserver { _, event ->
                    when (event) {
                        Lifecycle.Event.ON_START -> {
                            // App foregrounded - play
                            networkHelper?.start()
                            composePlayer?.play()
                        }
                        Lifecycle.Event.ON_STOP -> {
                            // App backgrounded - pause
                            networkHelper?.stop()
                            composePlayer?.pause()
                        }
                        else -> {}
                    }
                }

                lifecycleOwner.lifecycle.addObserver(observer)
                onDispose {
                    lifecycleOwner.lifecycle.removeObserver(observer)
                }
            }

            // Delay close button for 600ms
            var canClose by remember { mutableStateOf(false) }
            // Until 600 ms have passed, the overlay's close action is ignored.
            LaunchedEffect(Unit) {
                delay(600)
                canClose = true
            }

            // UI
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
            ) {
                // Until a player is set, only the black background is drawn.
                composePlayer?.let { player ->
                    AndroidView(
                        factory = { ctx ->
                            PlayerView(ctx).apply {
                                this.player = player
                                // The built-in controller and buffering spinner are turned off
                                // because CustomPlayerOverlay and the manual loader below provide
                                // them.
                                useController = false
                                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                                setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                                layoutParams = FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                                // Keeps the PlayerView itself from taking key focus.
                                isFocusable = false
                                isFocusableInTouchMode = false
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        update = { view -> 
                            if (view.player != composePlayer) {
                                view.player = composePlayer
                            }
                        }
                    )

                    // OVERLAY
                    CustomPlayerOverlay(
                        exoPlayer = player,
                        title = finalTitle,
                        onClose = {
                            if (canClose) finish()
                        },
                        onNext = {
                            val resultIntent = Intent().apply {
                                // Falls back to lastPosition when no player is set. The base
                                // finish is called so RESULT_NEXT_EPISODE is kept, and onPrevious
                                // does the same with RESULT_PREV_EPISODE.
                                putExtra(RESULT_POSITION, composePlayer?.currentPosition ?: lastPosition)
                            }
                            setResult(RESULT_NEXT_EPISODE, resultIntent)
                            super.finish()
                        },
                        onPrevious = {
                            val resultIntent = Intent().apply {
                                putExtra(RESULT_POSITION, composePlayer?.currentPosition ?: lastPosition)
                            }
                            setResult(RESULT_PREV_EPISODE, resultIntent)
                            super.finish()
                        }
                    )
                    
                    // MANUAL BUFFERING OVERLAY
                    if (isBuffering) {
                        // Loader animation
                        var rotation by remember { mutableStateOf(0f) }

                        LaunchedEffect(Unit) {
                            while (true) {
                                // Turns 12 degrees about every 16 ms, which is 30 steps or roughly
                                // half a second per turn, and wraps to 0 at 360. The loop is
                                // cancelled when buffering ends and this branch leaves
                                // composition.
                                rotation += 12f
                                if (rotation >= 360f) rotation = 0f
                                delay(16) // ~60fps
                            }
                        }

                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            androidx.compose.material3.Icon(
                                imageVector = androidx.compose.material.icons.Icons.Default.Refresh,
                                contentDescription = "Carregando",
                                modifier = Modifier
                                    .size(80.dp)
                                    .graphicsLayer {
                                        rotationZ = rotation
                                    },
                                tint = Color.White
                            )
                        }
                    }
                    
                    // ERROR DIALOG
                    if (playerErrorMessage != null) {
                        // The empty onDismissRequest means a back press or an outside tap cannot
                        // close the dialog, so one of its two buttons must be chosen.
                        androidx.compose.material3.AlertDialog(
                            onDismissRequest = {},
                            confirmButton = {
                                androidx.compose.material3.TextButton(
                                    onClick = {
                                        playerErrorMessage = null
                                        composePlayer?.prepare()
                                        composePlayer?.play()
                                    }
                                ) {
                                    // Retry clears the message and calls prepare again on the same
                                    // player, which reloads its current media item.
                                    androidx.compose.material3.Text("Tentar Novamente")
                                }
                            },
                            dismissButton = {
                                androidx.compose.material3.TextButton(
                                    onClick = {
                                        playerErrorMessage = null
                                        setResult(RESULT_CANCELED)
                                        super@PlayerActivity.finish()
                                    }
                                ) {
                                    // Exit goes through the base finish so RESULT_CANCELED is not
                                    // replaced by RESULT_OK with a position.
                                    androidx.compose.material3.Text("Sair")
                                }
                            },
                            title = { androidx.compose.material3.Text("Erro no Player") },
                            text = { androidx.compose.material3.Text(playerErrorMessage!!, color = Color.White) },
                            containerColor = Color.DarkGray
                        )
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Only the local-player path has a helper to start.
        if (exoPlayer != null) {
            networkHelper?.start()
        }
    }

    override fun onPause() {
        super.onPause()
        networkHelper?.stop()
    }

    override fun onStart() {
        super.onStart()
        // A player in the idle state, for example after an error, has to be prepared again before
        // play can have any effect.
        if (exoPlayer?.playbackState == Player.STATE_IDLE) {
             exoPlayer?.prepare()
        }
        exoPlayer?.play() // Play immediately
    }

    override fun onStop() {
        super.onStop()
        exoPlayer?.pause()
    }

    override fun finish() {
        val resultIntent = Intent().apply {
            // Reports the live position while the local player exists, and otherwise lastPosition.
            // Paths that need a different result code call super.finish() so this RESULT_OK is not
            // applied.
            putExtra(RESULT_POSITION, exoPlayer?.currentPosition ?: lastPosition)
        }
        setResult(RESULT_OK, resultIntent)
        super.finish()
    }
}
