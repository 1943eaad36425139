package com.talrenor.app.data.repository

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
}
