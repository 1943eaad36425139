/*
 * Fetches the first ticker message for an account from the server's mensajes endpoint on the IO
 * dispatcher. Every failure is turned into null. fetchText performs the blocking GET underneath.
 */
package com.talrenor.app.data.repository

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Obtiene los mensajes de difusión (ticker configurable).
 * - mensajes.json -> {"mensajes":[{"texto":..., "repeticiones":3}]}.
 */
class MessageRepository {

    suspend fun fetchNext(
        server: String,
        user: String,
        pass: String
    ): TickerMessage? = withContext(Dispatchers.IO) {
        // A blank server or user skips the network call entirely; a blank pass is still sent.
        if (server.isBlank() || user.isBlank()) return@withContext null
        try {
            val json = JSONObject(fetchText(ServerApi.mensajesUrl(server, user, pass)))
            val arr = json.optJSONArray("mensajes") ?: return@withContext null
            // Only the first entry is used; a missing or empty array yields null.
            if (arr.length() == 0) return@withContext null
            val first = arr.getJSONObject(0)
            val texto = first.optString("texto").trim()
            if (texto.isEmpty()) return@withContext null
            // Repetitions default to 3 when absent or non-numeric and are clamped to 1..10, so 25
            // becomes 10 and 0 becomes 1.
            TickerMessage(texto, first.optInt("repeticiones", 3).coerceIn(1, 10))
        } catch (_: Exception) {
            // Network errors, HTTP errors and malformed JSON all become null, indistinguishable
            // from having no message.
            null
        }
    }
}

/** GET de un JSON pequeño del servidor; también lo usan AccountRepository y UpdateRepository. */
internal fun fetchText(urlStr: String): String {
    val conn = URL(urlStr).openConnection() as HttpURLConnection
    // Both timeouts are 8 seconds, bounding the connect and each read.
    conn.connectTimeout = 8000
    conn.readTimeout = 8000
    conn.requestMethod = "GET"
    return try {
        // A status of 400 or above makes inputStream throw; otherwise the whole body is read as
        // UTF-8.
        conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    } finally {
        // Runs even when reading throws, releasing the connection.
        conn.disconnect()
    }
}
