package com.example.unitvplusnative.utils

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultAllocator
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

@UnstableApi
object ExoPlayerHelper {

    // Singleton para reutilizar a instância do Player
    @UnstableApi
    var sharedPlayer: ExoPlayer? = null
    
    /**
     * Shared by every player built here, so the connection pool and the CustomDns resolver are
     * reused; a stalled connect or read fails after 10 s.
     */
    val okHttpClient: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .dns(CustomDns.getInstance())
            .build()
    
    /**
     * Every HTTP request through this factory sends this fixed user agent.
     */
    val httpDataSourceFactory: OkHttpDataSource.Factory =
        OkHttpDataSource.Factory(okHttpClient)
            .setUserAgent("XC-AndroidTV/1.0")
    
    fun createOptimizedPlayer(context: Context): ExoPlayer {
        // Wraps the HTTP factory so that non-HTTP URIs still load. In the buffer below, the
        // rebuffer threshold (1.5 s) sits under the start threshold (2 s), and both must stay at
        // or below minBufferMs.
        val defaultDataSourceFactory = DefaultDataSource.Factory(context, httpDataSourceFactory)
        
        // Buffer otimizado para IPTV e Live TV
        val loadControl = DefaultLoadControl.Builder()
            .setAllocator(DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE))
            .setBufferDurationsMs(
                4000,   // minBufferMs: 4s
                20000,  // maxBufferMs: 20s
                2000,   // bufferForPlaybackMs: 2s
                1500    // bufferForPlaybackAfterRebufferMs
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .setBackBuffer(12000, false) // Manter 12s anteriores no buffer
            .build()
        
        // Text tracks flagged as default are not auto-selected for that flag alone, so subtitles
        // stay off unless chosen.
        val trackSelector = DefaultTrackSelector(context).apply {
            setParameters(
                buildUponParameters()
                    .setIgnoredTextSelectionFlags(C.SELECTION_FLAG_DEFAULT)
            )
        }
        
        // Extension decoders are preferred when present; if a decoder fails to initialise, the
        // next matching one is tried.
        val renderersFactory = DefaultRenderersFactory(context)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
            .setEnableDecoderFallback(true)
        
        // Load failures of the player's own sources go through IptvLoadErrorPolicy, with up to 8
        // internal retries before onPlayerError fires.
        val mediaSourceFactory = DefaultMediaSourceFactory(defaultDataSourceFactory)
            .setLoadErrorHandlingPolicy(IptvLoadErrorPolicy(maxRetries = 8))
        
        // Network wake mode keeps the CPU and Wi-Fi awake while playing and needs the WAKE_LOCK
        // permission; playback pauses when headphones are unplugged.
        val player = ExoPlayer.Builder(context, renderersFactory)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl)
            .setTrackSelector(trackSelector)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .setHandleAudioBecomingNoisy(true)
            .setAudioAttributes(AudioAttributes.DEFAULT, true)
            .build()
        
        // Configuracoes adicionais
        player.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
        // Seeks land on the nearest keyframe, so the position may differ from the requested one.
        player.setSeekParameters(SeekParameters.CLOSEST_SYNC)
        
        // Auto-Reconnect: reconecta automaticamente quando o player cai de erro
        player.addListener(AutoReconnectListener(player))
        
        // Ghost Stall Detector: detecta travamento silencioso (player congela sem erro)
        player.addListener(GhostStallDetector(player))
        
        // Each call builds a new player with its own pair of listeners; the HTTP client and data
        // source factory are shared across calls.
        return player
    }
    
    /**
     * Listener que reconecta automaticamente quando o ExoPlayer cai de erro.
     * Se o player cair da janela ao vivo, volta para a posição padrão.
     */
    @UnstableApi
    private class AutoReconnectListener(private val player: ExoPlayer) : Player.Listener {
        private val handler = android.os.Handler(android.os.Looper.getMainLooper())
        private var lastMediaItem: MediaItem? = null
        private var lastPositionOnError: Long = 0L
        private var retryCount = 0
        
        /**
         * Rebuilds the source for the last item and resumes where the error hit, unless the
         * player has been released meanwhile; any exception is swallowed.
         */
        private val reconnectRunnable = Runnable {
            try {
                val mediaItem = lastMediaItem
                if (mediaItem != null && !player.isReleased) {
                    // This factory wraps only the HTTP source and sets no IptvLoadErrorPolicy, so
                    // the reconnected source uses the default retry behaviour.
                    val mediaSourceFactory = DefaultMediaSourceFactory(httpDataSourceFactory)
                    val mediaSource = mediaSourceFactory.createMediaSource(mediaItem)
                    player.setMediaSource(mediaSource)
                    
                    // At 0, the source starts from its default position, which for a live stream
                    // is the live edge.
                    if (lastPositionOnError > 0) {
                        player.seekTo(lastPositionOnError)
                    }
                    
                    player.prepare()
                    player.play()
                }
            } catch (_: Exception) {}
        }
        
        /**
         * A new item starts a fresh backoff sequence and drops any reconnect pending for the
         * previous one. The reconnect's own reload of the same item keeps the sequence going.
         */
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            if (mediaItem != null && mediaItem == lastMediaItem) return
            lastMediaItem = mediaItem
            retryCount = 0
            lastPositionOnError = 0L
            handler.removeCallbacks(reconnectRunnable)
        }
        
        override fun onPlaybackStateChanged(playbackState: Int) {
            // Reaching READY means recovery worked, so the next error starts again at 2 s.
            if (playbackState == Player.STATE_READY) {
                retryCount = 0
                handler.removeCallbacks(reconnectRunnable)
            }
        }
        
        override fun onPlayerError(error: PlaybackException) {
            lastPositionOnError = player.currentPosition
            // Cancel first so that back-to-back errors never leave more than one reconnect queued.
            handler.removeCallbacks(reconnectRunnable)
            
            // Falling behind the live window jumps straight to the live edge; it does not count
            // toward the backoff.
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                try {
                    android.util.Log.d("UnitvPlayer", "⚠️ Player caiu do Live Window! Ajustando para posição padrão...")
                    player.seekToDefaultPosition()
                    player.prepare()
                    player.play()
                } catch (_: Exception) {}
                return
            }
            
            // Retry Exponencial para Reconexão
            val delayMs = 2000L * (1L shl retryCount.coerceAtMost(4))
            val finalDelay = delayMs.coerceAtMost(30000L)
            
            android.util.Log.d("UnitvPlayer", "💥 Erro no player! Tentativa ${retryCount + 1}. Agendando reconexão em ${finalDelay}ms")
            
            handler.postDelayed(reconnectRunnable, finalDelay)
            // This is incremented after scheduling, so the first reconnect waits 2 s.
            retryCount++
        }
        
        /**
         * Cancels any pending reconnect so it cannot touch the player afterwards.
         */
        fun release() {
            handler.removeCallbacks(reconnectRunnable)
        }
    }
    
    /**
     * GhostStallDetector: Detecta travamento SILENCIOSO do player.
     * 
     * O "Ghost Stall" acontece quando:
     * - A conexão do IPTV trava mas NÃO gera erro no ExoPlayer
     * - O player fica preso em STATE_BUFFERING ou STATE_READY sem avançar
     * - A imagem congela mas o player diz que "tá tocando normal"
     * 
     * Este detector verifica a cada 1s se a posição está avançando quando
     * o playbackState é READY e playWhenReady é true. Se ficar parado
     * por mais de 4-6s, força uma recuperação em 3 níveis:
     * 1. Seek na posição atual
     * 2. Stop + setMediaItem + prepare com o item atual
     * 3. Seek para a posição padrão + prepare + play
     */
    @UnstableApi
    private class GhostStallDetector(private val player: ExoPlayer) : Player.Listener {
        /**
         * All checks run on the main thread, one tick per second.
         */
        private val stallHandler = android.os.Handler(android.os.Looper.getMainLooper())
        private var lastPosition = 0L
        private var stuckCount = 0
        private var recoveryAttempt = 0
        
        /**
         * Polling starts on the first playback state change, not on construction. Each tick
         * reposts itself, except on ENDED, once the player is released or when recovery takes
         * over.
         */
        private val stallRunnable = object : Runnable {
            override fun run() {
                try {
                    // A released player ends the polling.
                    if (player.isReleased) return
                    // Sem playWhenReady não conta travamento
                    if (!player.playWhenReady) {
                        // Paused is not a stall: the counter resets, but polling continues.
                        stuckCount = 0
                        stallHandler.postDelayed(this, 1000)
                        return
                    }
                    
                    val currentPositionMs = player.currentPosition
                    val state = player.playbackState
                    val isPlayingNow = player.isPlaying
                    
                    // Detecção de Travamento Silencioso
                    // Se ficar preso no Buffering por 6 segundos seguidos (6x1s)
                    if (state == Player.STATE_BUFFERING) {
                        // BUFFERING counts whether or not the position moves; six ticks in a row
                        // (about 6 s) trigger recovery.
                        stuckCount++
                        if (stuckCount >= 6) {
                            android.util.Log.d("UnitvPlayer", "⏳ GhostStallDetector: 6s de buffering, recuperando...")
                            tryRecovery(currentPositionMs)
                            return
                        }
                        stallHandler.postDelayed(this, 1000)
                        return
                    }
                    
                    if (state == Player.STATE_IDLE) {
                        // IDLE is treated like BUFFERING, with the same 6-tick limit.
                        stuckCount++
                        if (stuckCount >= 6) {
                            tryRecovery(currentPositionMs)
                            return
                        }
                        stallHandler.postDelayed(this, 1000)
                        return
                    }

                    // lastPosition is only refreshed on READY or other non-buffering ticks, never
                    // while BUFFERING or IDLE.
                    val isPositionAdvancing = currentPositionMs != lastPosition
                    
                    // Se está aparentemente tocando mas a linha do tempo está parada:
                    if (state == Player.STATE_READY && isPlayingNow && !isPositionAdvancing) {
                        // Four consecutive frozen ticks (about 4 s) trigger recovery; one
                        // advancing tick resets both counters below.
                        stuckCount++
                        // 4 iterações * 1 segundo = 4 seg de Ghost Stall antes de agir
                        if (stuckCount >= 4) {
                            android.util.Log.d("UnitvPlayer", "👻 GHOST STALL DETECTADO! Imagem congelou mas player diz que tá tocando.")
                            tryRecovery(currentPositionMs)
                            return
                        }
                    } else if (state == Player.STATE_ENDED) {
                        // Playback finished; polling stops until the next state change restarts
                        // it.
                        stallHandler.removeCallbacks(this)
                        return
                    } else {
                        stuckCount = 0
                        // A healthy tick also resets the recovery level, so the next stall starts
                        // again at level 1.
                        recoveryAttempt = 0
                    }
                    
                    lastPosition = currentPositionMs
                    stallHandler.postDelayed(this, 1000) // Ping rápido de 1s
                } catch (_: Exception) {
                    // Player pode ter sido liberado
                }
            }
        }
        
        /**
         * Levels rotate 1 → 2 → 3 → 1 on successive stalls unless a healthy tick resets them. Each
         * level rechecks after 2 s, but if the recovery changes playback state,
         * onPlaybackStateChanged replaces that with a 1 s check.
         */
        private fun tryRecovery(lastPos: Long) {
            stuckCount = 0
            
            when (recoveryAttempt) {
                0 -> {
                    // Nível 1: Seek na posição atual
                    android.util.Log.w("UnitvPlayer", "Stall detectado - tentativa 1: seek recovery")
                    player.seekTo(lastPos)
                    recoveryAttempt = 1
                    stallHandler.postDelayed(stallRunnable, 2000)
                }
                1 -> {
                    // Nível 2: Recarrega o item atual
                    android.util.Log.w("UnitvPlayer", "Stall detectado - tentativa 2: re-prepare")
                    // Without a current item nothing is reloaded, but the level still advances.
                    player.currentMediaItem?.let { item ->
                        player.stop()
                        player.setMediaItem(item)
                        player.prepare()
                    }
                    recoveryAttempt = 2
                    stallHandler.postDelayed(stallRunnable, 2000)
                }
                else -> {
                    // Nível 3: Reset total
                    android.util.Log.w("UnitvPlayer", "Stall detectado - tentativa 3: restart completo")
                    player.seekToDefaultPosition()
                    player.prepare()
                    player.play()
                    // Wraps back to level 1 for the next stall.
                    recoveryAttempt = 0
                    stallHandler.postDelayed(stallRunnable, 2000)
                }
            }
        }
        
        override fun onPlaybackStateChanged(playbackState: Int) {
            // Removing first keeps exactly one polling loop alive; each state change restarts it
            // with a fresh baseline position and count.
            stallHandler.removeCallbacks(stallRunnable)
            if (playbackState != Player.STATE_ENDED) {
                lastPosition = player.currentPosition
                stuckCount = 0
                stallHandler.postDelayed(stallRunnable, 1000)
            }
        }
    }

}
