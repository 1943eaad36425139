/*
 * Immutable app configuration with defaults: connection timeout, reconnect and quality flags,
 * auto-load URL, server credentials, PIN, device id and last channel.
 */
package com.talrenor.app.data.settings

data class AppSettings(
    val timeoutSeconds: Int = 15,
    val autoReconnect: Boolean = true,
    val autoQuality: Boolean = true,
    val autoLoadUrl: String = "",
    val autoLoadEnabled: Boolean = false,
    val serverUrl: String = "https://server.example",
    val username: String = "",
    val password: String = "",
    val configPin: String = "",
    val deviceId: String = "",
    val lastChannelId: Long? = null,
)
