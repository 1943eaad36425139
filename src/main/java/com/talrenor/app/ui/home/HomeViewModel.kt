/*
 * Turns the repository's channel list into state flows for the home screen: the plain list, groups
 * by category, and two maps between a channel id and its 1-based position. Each flow is built from
 * repository.channels and stays shared for 5 seconds after the last collector leaves.
 * refreshFromServer reads the settings once and picks a download URL. It then imports from that
 * URL, stores any config pin the result carries, and signals updates when the list changed.
 */
package com.talrenor.app.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrenor.app.data.local.ChannelEntity
import com.talrenor.app.data.repository.ChannelRepository
import com.talrenor.app.data.repository.ServerApi
import com.talrenor.app.data.settings.SettingsDataStore
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class HomeViewModel(
    private val repository: ChannelRepository,
    private val settingsDataStore: SettingsDataStore
) : ViewModel() {

    val channels = repository.channels
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val grouped = repository.channels
        .map { groupByCategory(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Número de canal = posición en la lista (1-based). */
    val numeros: StateFlow<Map<Long, Int>> = repository.channels
        .map { list -> list.mapIndexed { idx, c -> c.id to (idx + 1) }.toMap() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())
    /**
     * This is the inverse of numeros. For example, ids [7, 3] give {1→7, 2→3}.
     */
    val porNumero: StateFlow<Map<Int, Long>> = repository.channels
        .map { list -> list.mapIndexed { idx, c -> (idx + 1) to c.id }.toMap() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    // Evento: la lista cambió por descarga automática desde el servidor.
    private val _updates = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * With no replay, tryEmit never suspends. An event sent while nobody collects is lost, not
     * delivered later.
     */
    val updates: SharedFlow<Unit> = _updates

    /** Descarga la lista de canales del servidor configurado o de la URL de carga automática. */
    suspend fun refreshFromServer() {
        val s = settingsDataStore.settings.first()
        // Server URL plus username take precedence over the auto-load URL. If neither is set, the
        // method returns without downloading.
        val url = when {
            s.serverUrl.isNotBlank() && s.username.isNotBlank() ->
                ServerApi.canalesUrl(s.serverUrl, s.username, s.password)
            s.autoLoadEnabled && s.autoLoadUrl.isNotBlank() -> s.autoLoadUrl
            else -> return
        }
        // A failed import is ignored here. Only a success can update the pin or emit an event.
        repository.importFromUrl(url).onSuccess { result ->
            result.configPin?.let { settingsDataStore.setConfigPin(it) }
            if (result.changed) _updates.tryEmit(Unit)
        }
    }

    private fun groupByCategory(list: List<ChannelEntity>): List<Pair<String, List<ChannelEntity>>> {
        // LinkedHashMap keeps groups in the order each category first appears. For example,
        // categories [A, "", A] give [A: 2 channels, Sin categoría: 1].
        val map = LinkedHashMap<String, MutableList<ChannelEntity>>()
        for (c in list) {
            val key = c.category.ifBlank { "Sin categoría" }
            map.getOrPut(key) { mutableListOf() }.add(c)
        }
        return map.entries.map { it.key to it.value.toList() }
    }
}
