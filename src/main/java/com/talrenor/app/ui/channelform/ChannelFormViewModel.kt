/*
 * Keeps the channel form state in Compose snapshot state and saves it through ChannelRepository.
 * Given an id, init reads the repository's channel list once and copies the matching channel into
 * the fields. save trims both inputs and validates them, then updates the loaded channel or adds a
 * new one. Once the write completes, it emits on saved.
 */
package com.talrenor.app.ui.channelform

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrenor.app.data.local.ChannelEntity
import com.talrenor.app.data.repository.ChannelRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ChannelFormViewModel(
    private val repository: ChannelRepository,
    private val editingChannelId: Long?,
) : ViewModel() {

    var name by mutableStateOf("")
        private set
    var url by mutableStateOf("")
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set

    /**
     * Set only when the id is found. save chooses update or add from this value, not from
     * isEditing, so an unknown id, or a save before loading ends, adds a new channel.
     */
    private var originalChannel: ChannelEntity? = null
    /**
     * With zero replay, emit reaches only collectors that are active at that moment.
     */
    private val _saved = MutableSharedFlow<Unit>()
    val saved: SharedFlow<Unit> = _saved

    val isEditing: Boolean get() = editingChannelId != null

    init {
        if (editingChannelId != null) {
            viewModelScope.launch {
                repository.channels.first().find { it.id == editingChannelId }?.let { ch ->
                    originalChannel = ch
                    name = ch.name
                    url = ch.url
                }
            }
        }
    }

    fun onNameChange(value: String) {
        name = value
        errorMessage = null
    }

    fun onUrlChange(value: String) {
        url = value
        errorMessage = null
    }

    fun save() {
        val trimmedName = name.trim()
        val trimmedUrl = url.trim()
        if (trimmedName.isEmpty() || trimmedUrl.isEmpty()) {
            errorMessage = "Nombre y URL son obligatorios"
            return
        }
        if (!trimmedUrl.startsWith("http://") && !trimmedUrl.startsWith("https://")) {
            errorMessage = "La URL debe iniciar con http:// o https://"
            return
        }
        viewModelScope.launch {
            if (originalChannel != null) {
                repository.updateChannel(originalChannel!!, trimmedName, trimmedUrl)
            } else {
                repository.addChannel(trimmedName, trimmedUrl)
            }
            _saved.emit(Unit)
        }
    }
}
