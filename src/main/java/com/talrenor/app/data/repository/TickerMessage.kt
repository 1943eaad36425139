package com.talrenor.app.data.repository

/** Mensaje del ticker configurable. */
data class TickerMessage(val texto: String, val repeticiones: Int)
