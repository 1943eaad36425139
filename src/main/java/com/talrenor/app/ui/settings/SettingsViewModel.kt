/*
 * Holds the settings screen's state and actions. `settings` mirrors the data store for display,
 * while the text fields are Compose state filled once from the stored values and then changed only
 * through this class. `loginAndLoad` and `importNow` both import channels from a URL and report
 * progress through `importStatus`. The toggle and timeout setters write straight to the data store
 * without touching local state.
 */
package com.talrenor.app.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrenor.app.data.repository.ChannelRepository
import com.talrenor.app.data.repository.ServerApi
import com.talrenor.app.data.settings.AppSettings
import com.talrenor.app.data.settings.SettingsDataStore
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val dataStore: SettingsDataStore,
    private val repository: ChannelRepository,
) : ViewModel() {
    /**
     * Until the store emits, collectors see a default `AppSettings()`; the upstream stays active
     * for 5 seconds after the last collector leaves.
     */
    val settings: StateFlow<AppSettings> = dataStore.settings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), AppSettings())

    var autoLoadUrlInput by mutableStateOf("")
        private set
    var importStatus by mutableStateOf<ImportStatus>(ImportStatus.Idle)
        private set

    var serverUrlInput by mutableStateOf("")
        private set
    var usernameInput by mutableStateOf("")
        private set
    var passwordInput by mutableStateOf("")
        private set

    init {
        // Prefill the input fields with the stored settings.
        viewModelScope.launch {
            // `first()` reads a single snapshot, so later store changes never overwrite the input
            // fields.
            val current = dataStore.settings.first()
            autoLoadUrlInput = current.autoLoadUrl
            serverUrlInput = current.serverUrl
            usernameInput = current.username
            passwordInput = current.password
        }
    }

    fun setServerUrl(value: String) {
        serverUrlInput = value
    }

    fun setUsername(value: String) {
        usernameInput = value
    }

    fun setPassword(value: String) {
        passwordInput = value
    }

    fun loginAndLoad() {
        val server = serverUrlInput.trim()
        val user = usernameInput.trim()
        // The password is not trimmed, so leading or trailing spaces stay part of it.
        val pass = passwordInput
        // A blank server, user or password stops here, before anything is saved or fetched.
        if (server.isEmpty() || user.isEmpty() || pass.isEmpty()) {
            importStatus = ImportStatus.Error("Completa servidor, usuario y contraseña")
            return
        }
        val url = ServerApi.canalesUrl(server, user, pass)
        viewModelScope.launch {
            importStatus = ImportStatus.Loading
            // Credentials, URL and the auto-load flag are saved before the import runs, so they
            // stay saved even if the import fails.
            dataStore.setLogin(server, user, pass)
            dataStore.setAutoLoadUrl(url)
            dataStore.setAutoLoadEnabled(true)
            autoLoadUrlInput = url
            repository.importFromUrl(url)
                .onSuccess { result ->
                    result.configPin?.let { dataStore.setConfigPin(it) }
                    importStatus = ImportStatus.Success(result.total)
                }
                .onFailure { e ->
                    importStatus = ImportStatus.Error(e.message ?: "No se pudo conectar")
                }
        }
    }

    fun setTimeoutSeconds(value: Int) {
        viewModelScope.launch { dataStore.setTimeoutSeconds(value) }
    }

    fun setAutoReconnect(value: Boolean) {
        viewModelScope.launch { dataStore.setAutoReconnect(value) }
    }

    fun setAutoQuality(value: Boolean) {
        viewModelScope.launch { dataStore.setAutoQuality(value) }
    }

    fun setAutoLoadUrl(value: String) {
        // The field updates at once so it shows typing, while the store write runs in a coroutine.
        autoLoadUrlInput = value
        viewModelScope.launch { dataStore.setAutoLoadUrl(value) }
    }

    fun setAutoLoadEnabled(value: Boolean) {
        viewModelScope.launch { dataStore.setAutoLoadEnabled(value) }
    }

    fun importNow() {
        // Uses the field's trimmed text. Unlike `loginAndLoad`, this path does not save anything,
        // including any returned PIN.
        val url = autoLoadUrlInput.trim()
        if (url.isEmpty()) {
            importStatus = ImportStatus.Error("Ingresa una URL antes de actualizar")
            return
        }
        viewModelScope.launch {
            importStatus = ImportStatus.Loading
            repository.importFromUrl(url)
                .onSuccess { result ->
                    importStatus = ImportStatus.Success(result.total)
                }
                .onFailure { e ->
                    importStatus = ImportStatus.Error(e.message ?: "No se pudo cargar la lista")
                }
        }
    }
}
