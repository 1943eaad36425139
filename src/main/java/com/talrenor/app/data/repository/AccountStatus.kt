package com.talrenor.app.data.repository

/** Estado de la cuenta según el servidor; UNKNOWN cuando no hubo respuesta válida. */
enum class AccountStatus { ACTIVE, SUSPENDED, EXPIRED, DELETED, UNKNOWN }
