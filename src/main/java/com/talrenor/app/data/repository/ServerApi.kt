/*
 * Builds login API URLs from a user-entered server address. Each URL normalizes the base first and
 * form-encodes the credentials into the query string.
 */
package com.talrenor.app.data.repository

import java.net.URLEncoder

/** Construccion de URLs de la API del servidor. */
object ServerApi {
    fun normalizeBase(server: String): String {
        var base = server.trim().removeSuffix("/")
        if (base.isNotEmpty() && !base.startsWith("http://") && !base.startsWith("https://")) {
            base = "https://$base"
        }
        return base
    }

    fun canalesUrl(server: String, user: String, pass: String): String =
        "${normalizeBase(server)}/api/login/canales.json?user=${enc(user)}&pass=${enc(pass)}"

    fun mensajesUrl(server: String, user: String, pass: String): String =
        "${normalizeBase(server)}/api/login/mensajes.json?user=${enc(user)}&pass=${enc(pass)}"

    fun estadoUrl(server: String, user: String, pass: String): String =
        "${normalizeBase(server)}/api/login/estado.json?user=${enc(user)}&pass=${enc(pass)}"

    /**
     * Spaces become '+' and characters like '&' or '=' become percent escapes, keeping the query
     * parameters intact.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}
