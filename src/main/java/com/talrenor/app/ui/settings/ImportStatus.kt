/*
 * Represents an import's progress as idle, loading, succeeded with a count, or failed with a
 * message.
 */
package com.talrenor.app.ui.settings

sealed interface ImportStatus {
    data object Idle    : ImportStatus
    data object Loading : ImportStatus
    data class Success(val count: Int) : ImportStatus
    data class Error(val message: String) : ImportStatus
}
