package com.talrenor.app.ui.player

/**
 * Lists the player's screen states; Reconnecting carries its attempt count and Error its message
 * text.
 */
sealed interface PlayerUiState {
    data object Loading : PlayerUiState
    data object Playing : PlayerUiState
    data object EnUso : PlayerUiState
    data class Reconnecting(val attempt: Int) : PlayerUiState
    data class Error(val message: String) : PlayerUiState
}
