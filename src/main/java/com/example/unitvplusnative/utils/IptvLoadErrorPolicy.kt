package com.example.unitvplusnative.utils

import androidx.media3.common.C
import androidx.media3.common.ParserException
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Política de erro de carregamento para IPTV com atrasos progressivos entre tentativas.
 */
@UnstableApi
class IptvLoadErrorPolicy(private val maxRetries: Int = 8) : DefaultLoadErrorHandlingPolicy() {

    // Atrasos entre tentativas: 500ms -> 1s -> 2s -> 4s -> 6s -> 8s -> 10s -> 15s
    private val retryDelays = longArrayOf(
        500L, 1000L, 2000L, 4000L, 6000L, 8000L, 10000L, 15000L
    )

    override fun getRetryDelayMsFor(
        loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo
    ): Long {
        val exception = loadErrorInfo.exception

        // Não tentar dar mais um Load num arquivo quebrado (ex: M3U8 inválido)
        if (exception is ParserException) {
            // TIME_UNSET means no retry, so the error goes straight to the player.
            return C.TIME_UNSET
        }

        if (exception is HttpDataSource.InvalidResponseCodeException) {
            // Códigos Forbidden (403) ou Not Found (404) não são repetidos
            if (exception.responseCode == 403 || exception.responseCode == 404) {
                return C.TIME_UNSET
            }
        }

        val errorCount = loadErrorInfo.errorCount

        // Esgotou as tentativas? Devolve erro real para a UI renderizar.
        if (errorCount > maxRetries) {
            return C.TIME_UNSET
        }

        // Usa o delay correspondente ao número atual de erros ou o teto
        val index = (errorCount - 1).coerceIn(0, retryDelays.lastIndex)
        val backoffTime = retryDelays[index]
        
        android.util.Log.w("UnitvPlayer", "🌐 Falha de carregamento do IPTV! Erro: ${exception.message}. Tentativa $errorCount. Agendando retry interno em ${backoffTime}ms")
        
        return backoffTime
    }

    /**
     * The same limit is returned to loaders that ask for a minimum retry count.
     */
    override fun getMinimumLoadableRetryCount(dataType: Int): Int {
        return maxRetries
    }
}
