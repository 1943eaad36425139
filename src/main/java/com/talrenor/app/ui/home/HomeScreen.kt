/*
 * Builds the TV home screen: a sidebar of channels grouped by category beside a player pane, with
 * a splash shown until the player view model reports ready. Catalog and player state come from two
 * view models as collected flows; the screen itself holds only UI state, such as the digits typed
 * for direct dialing, the exit-confirmation flag, the PIN-request flag and one focus requester per
 * channel row. Key events reach the outer Box first, which turns digit keys into a dialed number
 * that loads a channel after two idle seconds. BACK leaves fullscreen first, then needs a second
 * press within two seconds to finish the activity.
 */
package com.talrenor.app.ui.home

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import androidx.tv.foundation.lazy.list.rememberTvLazyListState
import androidx.tv.foundation.lazy.list.TvLazyColumn
import androidx.tv.foundation.lazy.list.items
import androidx.tv.material3.Button
import androidx.tv.material3.Card
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.talrenor.app.IPTVApplication
import com.talrenor.app.data.local.ChannelEntity
import com.talrenor.app.data.settings.AppSettings
import com.talrenor.app.ui.components.AccountGuard
import com.talrenor.app.ui.components.MessageTicker
import com.talrenor.app.ui.components.PinDialog
import com.talrenor.app.ui.components.touchClickable
import com.talrenor.app.ui.components.UpdateGuard
import com.talrenor.app.ui.navigation.Screen
import com.talrenor.app.ui.player.PlayerPane
import com.talrenor.app.ui.player.PlayerViewModel
import com.talrenor.app.ui.theme.AccentRed
import kotlinx.coroutines.delay

/**
 * Root composable of the home route; it reads catalog data from HomeViewModel, playback state from
 * PlayerViewModel and settings straight from the application's data store.
 */
@Composable
fun HomeScreen(navController: NavController) {
    val context = LocalContext.current
    // The cast throws ClassCastException unless the application class is IPTVApplication, which
    // supplies the repository and settings store to both view models.
    val app = context.applicationContext as IPTVApplication

    // The factory's initializer runs only when the ViewModel store has no instance yet, so
    // recompositions reuse the same HomeViewModel.
    val homeViewModel: HomeViewModel = viewModel(
        factory = viewModelFactory {
            initializer { HomeViewModel(app.channelRepository, app.settingsDataStore) }
        }
    )
    // PlayerViewModel is created the same way; it owns the exoPlayer instance that the lifecycle
    // observer, BACK handler and AccountGuard pause.
    val playerViewModel: PlayerViewModel = viewModel(
        factory = viewModelFactory {
            initializer { PlayerViewModel(app, app.channelRepository, app.settingsDataStore) }
        }
    )

    // Splash mientras el reproductor no está listo.
    val isReady by playerViewModel.isReady.collectAsState()
    // While not ready, the function returns early, so none of the effects, handlers or state below
    // are set up until the splash is gone.
    if (!isReady) {
        StartupSplash()
        return
    }

    val channelsFromRoom by homeViewModel.channels.collectAsState()
    val groupedChannels by homeViewModel.grouped.collectAsState()
    val currentChannel by playerViewModel.currentChannel.collectAsState()
    val isFullscreen by playerViewModel.isFullscreen.collectAsState()
    // Sidebar visibility is derived, never stored: it is simply the opposite of the player's
    // fullscreen flag.
    val showSidebar = !isFullscreen

    // --- Actualizaciones del catálogo mientras la pantalla está al menos en STARTED ---
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on Unit, so the lifecycle-bound refresh loop is launched once per entry into
    // composition.
    LaunchedEffect(Unit) {
        // The refresh runs only while the lifecycle is at least STARTED: it is cancelled on STOP
        // and restarted on START, refreshing at once and then every 2 minutes.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            periodicRefresh(homeViewModel)
        }
    }

    // Toast cada vez que el catálogo se actualiza.
    LaunchedEffect(Unit) {
        // Each emission of the updates flow shows one toast; the collector lives as long as this
        // screen is composed.
        homeViewModel.updates.collect {
            Toast.makeText(context, "Actualizado correctamente — hay listas nuevas", Toast.LENGTH_SHORT).show()
        }
    }

    // Ciclo de vida: pausar el video en ON_STOP y reanudarlo en ON_START si hay un canal cargado.
    // The observer is re-registered if the owner or view model changes, and removed on dispose so
    // it does not outlive the screen.
    DisposableEffect(lifecycleOwner, playerViewModel) {
        // Only ON_STOP and ON_START act; ON_START resumes playback only when a channel is loaded,
        // so an empty player is never started.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> playerViewModel.exoPlayer.pause()
                Lifecycle.Event.ON_START ->
                    if (playerViewModel.currentChannel.value != null) playerViewModel.exoPlayer.play()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Target used when the current channel's row has no requester, for example when no channel is
    // playing.
    val settingsFocusRequester = remember { FocusRequester() } // foco del botón de Configuración, usado como respaldo
    // Requesters are keyed by channel id and created lazily when a row is first composed, so only
    // rows that have been composed have one.
    val channelFocusRequesters = remember { mutableStateMapOf<Long, FocusRequester>() }
    // La lista vive entre entradas al fullscreen para conservar su posición de scroll.
    val channelListState = rememberTvLazyListState()

    // Recuperar el foco al canal actual cada vez que cambia la visibilidad del sidebar.
    LaunchedEffect(showSidebar) {
        // Keyed on showSidebar, so this runs on first composition and on every fullscreen toggle,
        // but does nothing when entering fullscreen.
        if (!showSidebar) return@LaunchedEffect
        val currentId = currentChannel?.id

        if (currentId != null) {
            // Índice absoluto del canal en la lista, contando las cabeceras de categoría
            val showHeaders = groupedChannels.size > 1 || groupedChannels.firstOrNull()?.first != "Sin categoría"
            var targetIndex = -1
            var index = 0
            // Walks groups in list order, counting one slot per header when shown and one per
            // channel. Example: groups News [a, b] and Sports [c], current c: News header 0, a 1,
            // b 2, Sports header 3, so c is at 4.
            for ((_, channels) in groupedChannels) {
                if (showHeaders) index++
                for (channel in channels) {
                    if (channel.id == currentId) {
                        targetIndex = index
                        break
                    }
                    index++
                }
                if (targetIndex >= 0) break
            }

            if (targetIndex >= 0) {
                // Scrolling first brings the row into composition so its focus requester can be
                // registered before focus is requested.
                runCatching { channelListState.scrollToItem(targetIndex) }
            }
        }
        delay(50) // esperar a que la fila exista para enfocarla
        // If the current channel's row was never composed, or no channel is loaded, focus falls
        // back to the Configuración button.
        val requester = currentId?.let { channelFocusRequesters[it] }
        if (requester != null) {
            runCatching { requester.requestFocus() }
        } else {
            runCatching { settingsFocusRequester.requestFocus() }
        }
    }

    // --- Marcación por números (como en el control de TV): los dígitos se acumulan y, tras
    // 2 s sin teclear, se carga el canal con ese número.
    val numeros by homeViewModel.numeros.collectAsState()
    val porNumero by homeViewModel.porNumero.collectAsState()
    var marcado by remember { mutableStateOf("") }

    // Each new digit changes marcado and restarts this effect, cancelling the previous delay, so
    // the 2-second window counts from the last key pressed.
    LaunchedEffect(marcado) {
        if (marcado.isEmpty()) return@LaunchedEffect
        delay(2000) // ventana para seguir tecleando el número
        // Leading zeros vanish in parsing: "007" looks up number 7. A string that fails to parse
        // uses -1 as the key.
        val chan = porNumero[marcado.toIntOrNull() ?: -1]
        if (chan != null) {
            playerViewModel.loadChannel(chan)
            playerViewModel.setFullscreen(true) // salta directo a pantalla completa
        }
        // Cleared whether or not a channel matched; the change restarts the effect, which then
        // exits at the empty check.
        marcado = ""
    }

    // --- Estado para el PIN de Configuración ---
    val appSettings by app.settingsDataStore.settings.collectAsState(
        AppSettings()
    )
    // While true the PIN dialog is shown; both its success and cancel callbacks set it back to
    // false.
    var requestingPinForSettings by remember { mutableStateOf(false) }

    // Configuración:
    //  - Si configPin está vacío → abre la pantalla directo.
    //  - Si hay PIN configurado → muestra el diálogo y, en éxito, navega.
    fun abrirConfiguracion() {
        // A blank PIN, including whitespace only, counts as no PIN and opens Settings directly;
        // this path is shared by the button and AccountGuard.
        if (appSettings.configPin.isNotBlank()) {
            requestingPinForSettings = true
        } else {
            navController.navigate(Screen.Settings.route)
        }
    }

    // Confirmación de salida: el primer BACK muestra el toast; el segundo dentro de los siguientes 2
    // segundos cierra la app. Pasado el plazo, el contador se resetea solo.
    var backPressedOnce by remember { mutableStateOf(false) }
    // Each time the flag becomes true a 2-second timer starts; resetting it restarts the effect
    // with false, which does nothing.
    LaunchedEffect(backPressedOnce) {
        if (backPressedOnce) {
            delay(2_000)
            backPressedOnce = false
        }
    }

    // Manejo del botón BACK del control remoto:
    //   1) si hay fullscreen abierto, lo cierra.
    //   2) primer BACK con la lista visible: muestra toast y arma el contador.
    //   3) segundo BACK dentro de la ventana: pausa el video y cierra la app.
    BackHandler {
        // Fullscreen is checked first, so a BACK while in fullscreen never counts toward the exit
        // confirmation.
        if (isFullscreen) {
            playerViewModel.setFullscreen(false)
        } else if (backPressedOnce) {
            // Pausar antes de cerrar la actividad.
            playerViewModel.exoPlayer.pause()
            (context as? Activity)?.finish()
        } else {
            // Arming the flag also starts the reset timer in the effect above.
            backPressedOnce = true
            Toast.makeText(
                context,
                "Presiona atras de nuevo para salir",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    // onPreviewKeyEvent sees keys before the focused row or player, so digit presses are captured
    // here whatever holds focus.
    Box(modifier = Modifier.fillMaxSize().onPreviewKeyEvent { teclaNumero(marcado, { marcado = it }, it) }) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
        ) {
            // --- SIDEBAR (oculto en pantalla completa) ---
            if (showSidebar) {
            Column(
                modifier = Modifier
                    .width(360.dp)
                    .fillMaxHeight()
                    .padding(24.dp)
            ) {
                // Título con versión
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "IPTV Fire TV",
                        style = MaterialTheme.typography.titleLarge
                    )
                    Spacer(modifier = Modifier.size(10.dp))
                    Text(
                        "v3.4",
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                Spacer(modifier = Modifier.size(16.dp))

                Button(
                    onClick = { abrirConfiguracion() },
                    modifier = Modifier.fillMaxWidth().focusRequester(settingsFocusRequester).touchClickable { abrirConfiguracion() }
                ) {
                    Text("Configuracion")
                }

                Spacer(modifier = Modifier.size(24.dp))

                // Emptiness is checked on the flat channel list, while the list itself is built
                // from the grouped form.
                if (channelsFromRoom.isEmpty()) {
                    Text(
                        "No hay canales. Ve a Configuracion para agregar el primero.",
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                } else {
                    // Headers are hidden only when the single group is "Sin categoría"; any other
                    // name, or two or more groups, shows them.
                    val showHeaders = groupedChannels.size > 1 || groupedChannels.firstOrNull()?.first != "Sin categoría"

                    TvLazyColumn(
                        state = channelListState,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        groupedChannels.forEach { (category, channels) ->
                            if (showHeaders) {
                                // The "hdr_" string keys keep header items distinct from channel
                                // items, whose keys are Long ids.
                                item(key = "hdr_$category") { CategoryHeader(category) }
                            }
                            // getOrPut registers a requester on a row's first composition, and the
                            // focus effect above looks it up by channel id.
                            items(channels, key = { it.id }) { channel ->
                                val focusRequester = channelFocusRequesters.getOrPut(channel.id) { FocusRequester() }
                                // A channel missing from numeros shows 0, which the item renders
                                // as "000".
                                ChannelSidebarItem(
                                    channel = channel,
                                    number = numeros[channel.id] ?: 0,
                                    isSelected = currentChannel?.id == channel.id,
                                    onClick = { playerViewModel.loadChannel(channel.id) },
                                    modifier = Modifier.focusRequester(focusRequester)
                                )
                            }
                        }
                    }
                }
            }
            }

            // --- PLAYER ---
            // Con el sidebar visible ocupa el resto del ancho; en fullscreen llena todo.
            Box(
                modifier = if (showSidebar) {
                    // Inside the Row, weight(1f) gives the player all width left after the 360 dp
                    // sidebar.
                    Modifier.fillMaxHeight().weight(1f)
                } else {
                    Modifier.fillMaxSize()
                }
            ) {
                PlayerPane(
                    viewModel = playerViewModel,
                    isFullscreen = isFullscreen,
                    onToggleFullscreen = { playerViewModel.toggleFullscreen() },
                    modifier = Modifier.fillMaxSize()
                )
            }
        }

        // Indicador de número marcado (aparece arriba a la derecha al teclear el control remoto).
        if (marcado.isNotEmpty()) {
            // The dialed digits turn red while the typed number has no channel; "0" or any other
            // unassigned number shows red.
            val existe = porNumero.containsKey(marcado.toIntOrNull() ?: -1)
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(28.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.Black.copy(alpha = 0.82f))
                    .padding(horizontal = 26.dp, vertical = 14.dp)
            ) {
                Text(
                    text = marcado,
                    color = if (existe) Color.White else AccentRed,
                    fontSize = 42.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // Drawn after the main Row inside the Box, so it and the guards and dialog below are
        // layered over the sidebar and player.
        MessageTicker(app)

        // --- AccountGuard: puede abrir Configuración o pausar el video ---
        AccountGuard(
            application = app,
            onOpenSettings = { abrirConfiguracion() },
            onBlocked = { playerViewModel.exoPlayer.pause() }
        )

        // --- Guard de actualización ---
        UpdateGuard(app)

        // --- Diálogo de PIN de Configuración ---
        if (requestingPinForSettings) {
            // On success the request flag is cleared before navigating, so the dialog is gone when
            // returning to this screen.
            PinDialog(
                expectedPin = appSettings.configPin,
                onSuccess = {
                    requestingPinForSettings = false
                    navController.navigate(Screen.Settings.route)
                },
                onCancel = { requestingPinForSettings = false }
            )
        }
    }
}

/**
 * Marcación de canal por números: 0-9 acumulan hasta 4 dígitos (consumidos aquí para que
 * no lleguen al reproductor).
 */
private fun teclaNumero(
    marcado: String,
    onMarcado: (String) -> Unit,
    event: KeyEvent
): Boolean {
    // Only KeyDown is handled; KeyUp of a digit returns false and passes on.
    if (event.type != KeyEventType.KeyDown) return false
    val dígito = when (event.key) {
        Key.Zero, Key.NumPad0 -> "0"; Key.One, Key.NumPad1 -> "1"; Key.Two, Key.NumPad2 -> "2"
        Key.Three, Key.NumPad3 -> "3"; Key.Four, Key.NumPad4 -> "4"; Key.Five, Key.NumPad5 -> "5"
        Key.Six, Key.NumPad6 -> "6"; Key.Seven, Key.NumPad7 -> "7"; Key.Eight, Key.NumPad8 -> "8"
        Key.Nine, Key.NumPad9 -> "9"
        else -> return false // otras teclas siguen su curso normal
    }
    // A fifth digit is dropped but still consumed by returning true, so the number stays at most 4
    // digits and always parses as an Int.
    if (marcado.length < 4) onMarcado(marcado + dígito)
    return true
}


/**
 * Pantalla mostrada mientras el reproductor no está listo.
 */
@Composable
private fun StartupSplash() {
    // Static centered icon, title, version label and spinner on black; it has no state and no
    // callbacks.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                imageVector = Icons.Filled.Tv,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.size(16.dp))
            Text(
                text = "IPTV Fire TV",
                color = Color.White,
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(Modifier.size(6.dp))
            Text(
                text = "versión 3.4",
                color = Color.White.copy(alpha = 0.55f),
                style = MaterialTheme.typography.labelMedium
            )
            Spacer(Modifier.size(24.dp))
            CircularProgressIndicator(
                color = MaterialTheme.colorScheme.primary
            )
        }
    }
}

/**
 * Category label in upper case, cut with an ellipsis on one line, followed by a faint 1 dp divider
 * that fills the remaining width.
 */
@Composable
internal fun CategoryHeader(category: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 16.dp, end = 4.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            category.uppercase(),
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(modifier = Modifier.size(10.dp))
        Box(
            modifier = Modifier
                .weight(1f)
                .height(1.dp)
                .background(Color.White.copy(alpha = 0.12f))
        )
    }
}

/**
 * One sidebar row; both the Card's onClick and touchClickable call the same callback, covering
 * remote-control and touch selection.
 */
@Composable
internal fun ChannelSidebarItem(
    channel: ChannelEntity,
    number: Int,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().touchClickable(onClick)
    ) {
        // IntrinsicSize.Min gives the row a definite height, so the selection stripe's
        // fillMaxHeight matches the content's height.
        Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Franja de color para el canal actual
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .fillMaxHeight()
                    .background(if (isSelected) AccentRed else Color.Transparent)
            )

            Row(
                modifier = Modifier
                    .weight(1f)
                    .background(
                        if (isSelected) Color.White.copy(alpha = 0.06f) else Color.Transparent
                    )
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Padded to three digits: 7 shows "007", while 1234 stays "1234" since padStart
                // never truncates.
                Text(
                    text = number.toString().padStart(3, '0'),
                    modifier = Modifier.width(38.dp),
                    color = if (isSelected) AccentRed else MaterialTheme.colorScheme.secondary,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium
                )

                // The logo and its spacer are left out when the logo string is blank, and the name
                // then starts right after the number.
                if (channel.logo.isNotBlank()) {
                    AsyncImage(
                        model = channel.logo,
                        contentDescription = null,
                        modifier = Modifier.size(44.dp),
                        contentScale = ContentScale.Fit
                    )
                    Spacer(modifier = Modifier.size(14.dp))
                }

                Text(
                    text = channel.name,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge
                )

                // The selected row gets a red dot after the name, in addition to the red stripe,
                // red number and tinted background.
                if (isSelected) {
                    Spacer(modifier = Modifier.size(8.dp))
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(AccentRed)
                    )
                }
            }
        }
    }
}
