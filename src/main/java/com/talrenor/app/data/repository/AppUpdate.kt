package com.talrenor.app.data.repository

/** Versión nueva ofrecida por el servidor; [url] es la del APK. */
data class AppUpdate(
    val versionName: String,
    val notes: String,
    val obligatoria: Boolean,
    val url: String
)
