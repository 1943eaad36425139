/*
 * Plays live HLS channel streams through one ExoPlayer and exposes playback state, the current
 * channel, fullscreen and startup readiness as state flows for the UI. Any channel change goes
 * through playChannel, which records the channel, saves it as the last one, and builds a fresh
 * media source from the latest settings and device id. Collectors keep the cached channel list and
 * settings up to date, and next, previous and source creation read those caches. Player errors
 * come back through the listener and lead either to an error state or to a delayed retry on the
 * same channel.
 */
package com.talrenor.app.ui.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import com.talrenor.app.data.local.ChannelEntity
import com.talrenor.app.data.repository.ChannelRepository
import com.talrenor.app.data.settings.AppSettings
import com.talrenor.app.data.settings.SettingsDataStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class PlayerViewModel(
    application: Application,
    private val repository: ChannelRepository,
    private val settingsDataStore: SettingsDataStore
) : AndroidViewModel(application) {

    /**
     * Moves between Loading, Playing, Reconnecting, EnUso and Error, driven by the player
     * listener, playChannel and handlePlaybackError.
     */
    private val _uiState = MutableStateFlow<PlayerUiState>(PlayerUiState.Loading)
    val uiState: StateFlow<PlayerUiState> = _uiState

    private val _currentChannel = MutableStateFlow<ChannelEntity?>(null)
    val currentChannel: StateFlow<ChannelEntity?> = _currentChannel

    private val _isFullscreen = MutableStateFlow(false)
    val isFullscreen: StateFlow<Boolean> = _isFullscreen

    private val _isReady = MutableStateFlow(false)
    val isReady: StateFlow<Boolean> = _isReady

    /**
     * Cached copy of the repository list. Next and previous read it without suspending, so it must
     * be filled before they can act.
     */
    private var channelList: List<ChannelEntity> = emptyList()
    private var currentSettings: AppSettings = AppSettings()
    /**
     * Empty until ensureDeviceId returns at startup. crearFuente falls back to the id stored in
     * settings while it is blank.
     */
    private var deviceId: String = ""

    private var reconnectJob: Job? = null
    /**
     * Counts consecutive failed attempts for the Reconnecting state. It is reset on STATE_READY
     * and on every new playChannel call.
     */
    private var retryAttempt = 0

    val exoPlayer: ExoPlayer = ExoPlayer.Builder(application).build()

    init {
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_READY -> {
                        retryAttempt = 0
                        _uiState.value = PlayerUiState.Playing
                    }
                    Player.STATE_BUFFERING -> {
                        // A retry buffers too, so Reconnecting is kept on screen with its attempt
                        // count instead of being replaced by Loading.
                        if (_uiState.value !is PlayerUiState.Reconnecting) {
                            _uiState.value = PlayerUiState.Loading
                        }
                    }
                    else -> Unit
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                handlePlaybackError(error)
            }
        })

        viewModelScope.launch {
            repository.channels.collect { channels ->
                channelList = channels
            }
        }

        viewModelScope.launch {
            settingsDataStore.settings.collect { settings ->
                currentSettings = settings
            }
        }

        viewModelScope.launch {
            // Duración mínima de la pantalla de inicio
            val splashDelay = launch { delay(900) }
            deviceId = settingsDataStore.ensureDeviceId()
            currentSettings = settingsDataStore.settings.first()
            val lastChannelId = currentSettings.lastChannelId
            if (lastChannelId != null) {
                // Fullscreen is turned on only when the saved channel id still exists in the list.
                val started = loadChannelInternal(lastChannelId)
                if (started) {
                    _isFullscreen.value = true
                }
            }
            splashDelay.join()
            _isReady.value = true
        }
    }

    fun setFullscreen(value: Boolean) {
        _isFullscreen.value = value
    }

    fun toggleFullscreen() {
        _isFullscreen.value = !_isFullscreen.value
    }

    fun loadChannel(channelId: Long) {
        viewModelScope.launch {
            loadChannelInternal(channelId)
        }
    }

    private suspend fun loadChannelInternal(channelId: Long): Boolean {
        // Reads both flows directly, because at startup the collectors above may not have
        // delivered a value yet.
        channelList = repository.channels.first()
        currentSettings = settingsDataStore.settings.first()
        val channel = channelList.firstOrNull { it.id == channelId } ?: return false
        playChannel(channel)
        return true
    }

    fun playNextChannel() {
        val current = _currentChannel.value ?: return
        if (channelList.isEmpty()) return
        val currentIndex = channelList.indexOfFirst { it.id == current.id }
        if (currentIndex == -1) return
        // Wraps around at the end. With 5 channels and index 4, (4 + 1) % 5 gives 0.
        val nextIndex = (currentIndex + 1) % channelList.size
        playChannel(channelList[nextIndex])
    }

    fun playPreviousChannel() {
        val current = _currentChannel.value ?: return
        if (channelList.isEmpty()) return
        val currentIndex = channelList.indexOfFirst { it.id == current.id }
        if (currentIndex == -1) return
        // Adding the size keeps the result non-negative. With index 0 and 5 channels, (0 - 1 + 5)
        // % 5 gives 4.
        val previousIndex = (currentIndex - 1 + channelList.size) % channelList.size
        playChannel(channelList[previousIndex])
    }

    fun retryNow() {
        val current = _currentChannel.value ?: return
        playChannel(current)
    }

    private fun playChannel(channel: ChannelEntity) {
        // A pending retry would otherwise fire later and swap the old channel's source back in.
        reconnectJob?.cancel()
        retryAttempt = 0
        _currentChannel.value = channel
        _uiState.value = PlayerUiState.Loading

        viewModelScope.launch {
            settingsDataStore.setLastChannelId(channel.id)
        }

        exoPlayer.setMediaSource(crearFuente(channel.url))
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
    }

    private fun crearFuente(url: String): MediaSource {
        // For example, a timeoutSeconds of 10 gives 10000 ms for both the connect and read
        // timeouts.
        val timeoutMs = currentSettings.timeoutSeconds * 1000
        val httpFactory = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(timeoutMs)
            .setReadTimeoutMs(timeoutMs)
            .setAllowCrossProtocolRedirects(true)

        // Envía el identificador del dispositivo como cabecera si hay uno disponible
        val id = deviceId.ifBlank { currentSettings.deviceId }
        if (id.isNotBlank()) {
            httpFactory.setDefaultRequestProperties(mapOf("X-Device-Id" to id))
        }

        // Calidad automatica apagada: siempre la mayor tasa de bits, sin selección adaptativa.
        exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
            .setForceHighestSupportedBitrate(!currentSettings.autoQuality)
            .build()

        return HlsMediaSource.Factory(httpFactory)
            .createMediaSource(MediaItem.fromUri(url))
    }

    /**
     * Walks the cause chain and returns the first HTTP response code found. It returns null for
     * failures that carry no such code, such as a timeout.
     */
    private fun codigoHttp(error: PlaybackException): Int? {
        var cause: Throwable? = error.cause
        while (cause != null) {
            if (cause is HttpDataSource.InvalidResponseCodeException) {
                return cause.responseCode
            }
            cause = cause.cause
        }
        return null
    }

    private fun handlePlaybackError(error: PlaybackException) {
        val code = codigoHttp(error)
        // 429 is checked first, so a busy channel is retried even when autoReconnect is off, and
        // retryAttempt is not increased.
        when {
            // HTTP 429: el canal está en uso.
            code == 429 -> {
                _uiState.value = PlayerUiState.EnUso
                programarReintento(esperaMs = 10_000) // reintenta en 10s
            }
            !currentSettings.autoReconnect -> {
                _uiState.value = PlayerUiState.Error("No se pudo reproducir el canal.")
            }
            else -> {
                retryAttempt += 1
                _uiState.value = PlayerUiState.Reconnecting(retryAttempt)
                programarReintento(esperaMs = 3_000)
            }
        }
    }

    /**
     * Only one retry is kept pending at a time. It replays whatever channel is current when the
     * delay ends, and it rebuilds the source so that changed settings apply.
     */
    private fun programarReintento(esperaMs: Long) {
        reconnectJob?.cancel()
        reconnectJob = viewModelScope.launch {
            delay(esperaMs)
            val channel = _currentChannel.value ?: return@launch
            exoPlayer.setMediaSource(crearFuente(channel.url))
            exoPlayer.prepare()
            exoPlayer.playWhenReady = true
        }
    }

    override fun onCleared() {
        // Cancelling first stops a pending retry from calling into the player after it has been
        // released.
        reconnectJob?.cancel()
        exoPlayer.release()
        super.onCleared()
    }
}
