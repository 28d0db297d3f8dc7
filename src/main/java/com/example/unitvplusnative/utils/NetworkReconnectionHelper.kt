/*
 * Watches for networks with internet capability and, when one appears while the ExoPlayer is idle
 * or buffering, tries to restart playback with steps that escalate on each arrival. The network
 * callback runs on a thread other than the main one, so every player call and every change to the
 * step counter is posted to the main looper. The steps are pause/resume, then seek to the default
 * position, then a full prepare and play, after which the counter wraps to zero. A lost network,
 * or a player found already running, resets the counter. start registers the callback and stop
 * removes it.
 */
package com.example.unitvplusnative.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class NetworkReconnectionHelper(context: Context, private val player: ExoPlayer) {

    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * All player calls and counter updates go through this handler so that they run on the main
     * thread, not on the callback's thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    
    // Auxiliar na estrategia escalonada de reconexao
    private var networkRecoveryAttempt = 0

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            Log.d("UnitvPlayer", "📡 Rede detectada pelo NetworkCallback! Voltando a ficar online...")
            mainHandler.post {
                val playerState = player.playbackState
                val isStopped = playerState == Player.STATE_IDLE
                
                // Only IDLE and BUFFERING trigger recovery; READY and ENDED fall to the else
                // branch and reset the counter.
                if (isStopped || playerState == Player.STATE_BUFFERING) { 
                    when (networkRecoveryAttempt) {
                        0 -> {
                            Log.d("UnitvPlayer", "Rede disponivel - tentando pause/resume")
                            // The current intent is saved so the delayed restore brings it back:
                            // if it was false, playback stays paused after the 500 ms toggle.
                            val shouldPlay = player.playWhenReady
                            player.playWhenReady = false
                            mainHandler.postDelayed({
                                player.playWhenReady = shouldPlay
                            }, 500)
                            networkRecoveryAttempt = 1
                        }
                        1 -> {
                            Log.d("UnitvPlayer", "Pause/resume falhou - tentando seek")
                            player.seekToDefaultPosition()
                            player.playWhenReady = true
                            networkRecoveryAttempt = 2
                        }
                        else -> {
                            Log.d("UnitvPlayer", "🔄 Recuperacao leve falhou, forcando prepare()")
                            try {
                                player.seekToDefaultPosition()
                                // From IDLE the player loads no media until prepare is called, so
                                // the lighter steps may not recover it.
                                player.prepare()
                                player.play()
                            } catch (e: Exception) {
                                Log.e("UnitvPlayer", "Erro ao tentar preparar player: ${e.message}")
                            }
                            networkRecoveryAttempt = 0
                        }
                    }
                } else {
                    Log.d("UnitvPlayer", "▶️ Player já estava rodando, nenhuma ação necessária.")
                    networkRecoveryAttempt = 0
                }
            }
        }

        override fun onLost(network: Network) {
            Log.d("UnitvPlayer", "❌ Rede Perdida detectada pelo NetworkCallback! Aguardando reconexao...")
            // Steps 1 and 2 are reached only through repeated onAvailable calls without an onLost
            // between them. The counter is reset on the main looper, like every other use of it.
            mainHandler.post { networkRecoveryAttempt = 0 }
        }
    }

    fun start() {
        // Registra o observador de rede
        try {
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            // Any exception is swallowed, so a failed registration leaves the helper without
            // callbacks and reports no error.
            connectivityManager.registerNetworkCallback(request, networkCallback)
        } catch (e: Exception) {
            // Ignore
        }
    }

    fun stop() {
        // Remove o observador de rede
        try {
            // Exceptions are ignored, which also covers calling stop when the callback was never
            // registered.
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (e: Exception) {
            // Ignore
        }
    }
}
