/*
 * Exposes the repository's channels as screen state and forwards deletions to the repository in a
 * coroutine.
 */
package com.talrenor.app.ui.channellist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrenor.app.data.local.ChannelEntity
import com.talrenor.app.data.repository.ChannelRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ChannelListViewModel(
    private val repository: ChannelRepository
) : ViewModel() {

    /**
     * Starts as an empty list; upstream collection stays active 5000 ms after the last subscriber
     * leaves.
     */
    val channels: StateFlow<List<ChannelEntity>> = repository.channels
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun deleteChannel(channel: ChannelEntity) {
        // Returns at once; the deletion is cancelled if the ViewModel is cleared first.
        viewModelScope.launch {
            repository.deleteChannel(channel)
        }
    }
}
