/*
 * Carries an import's total count, a changed flag and an optional configPin.
 */
package com.talrenor.app.data.repository

data class ImportResult(
    val total: Int,
    val changed: Boolean,
    val configPin: String? = null
)
