package com.talrenor.app.data.repository

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Consulta el estado de la cuenta del equipo.
 * - estado.json -> {"estado":"activo"|"suspendido"|"vencido"|"eliminado"}.
 */
class AccountRepository {

    suspend fun check(
        server: String,
        user: String,
        pass: String
    ): AccountStatus = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject(fetchText(ServerApi.estadoUrl(server, user, pass)))
            when (json.optString("estado").trim()) {
                "activo" -> AccountStatus.ACTIVE
                "suspendido" -> AccountStatus.SUSPENDED
                "vencido" -> AccountStatus.EXPIRED
                "eliminado" -> AccountStatus.DELETED
                else -> AccountStatus.UNKNOWN
            }
        } catch (_: Exception) {
            AccountStatus.UNKNOWN
        }
    }

    private fun fetchText(urlStr: String): String {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        conn.requestMethod = "GET"
        return try {
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
