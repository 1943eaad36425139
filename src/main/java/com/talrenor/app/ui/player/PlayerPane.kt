/*
 * Shows a TV video surface that plays a shared player and layers gesture handling, status
 * overlays, a channel banner and a clock over it. PlayerPane reads uiState and currentChannel from
 * the view model as Compose state, and re-renders whenever either emits. Remote keys, taps and
 * vertical swipes call back into the view model to change channel or retry. Fullscreen is owned by
 * the caller: the pane only reads isFullscreen and asks for a change through onToggleFullscreen.
 * Focus tracked through one interaction source drives both the highlight and whether Enter toggles
 * fullscreen.
 */
package com.talrenor.app.ui.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.input.pointer.pointerInput
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * isFullscreen is never changed here. Every toggle path (tap, Enter) only invokes
 * onToggleFullscreen, so the caller must feed the new value back in.
 */
@Composable
fun PlayerPane(
    viewModel: PlayerViewModel,
    isFullscreen: Boolean,
    onToggleFullscreen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val state by viewModel.uiState.collectAsState()
    val channel by viewModel.currentChannel.collectAsState()

    // Destino de foco del control remoto: obtiene foco al entrar en fullscreen.
    val interactionSource = remember { MutableInteractionSource() }
    // True only while the focusable node below holds focus itself. When a child such as the
    // Reintentar button has focus, this is false.
    val isSurfaceFocused by interactionSource.collectIsFocusedAsState()
    val surfaceFocusRequester = remember { FocusRequester() }

    // Keyed on isFullscreen, so it reruns on every change but only requests focus on entry.
    // runCatching absorbs the exception requestFocus throws when the requester is not yet attached
    // to a focusable node.
    LaunchedEffect(isFullscreen) {
        if (isFullscreen) {
            runCatching { surfaceFocusRequester.requestFocus() }
        }
    }

    // Sombra y borde de foco solo fuera de fullscreen.
    val baseMod = modifier
        .fillMaxSize()
        .background(Color.Black)
        .focusRequester(surfaceFocusRequester)

    // Modifier on its own is a no-op, so the shadow exists only while focused outside fullscreen.
    val focusShadowMod = if (isSurfaceFocused && !isFullscreen) {
        Modifier.shadow(
            elevation = 16.dp,
            ambientColor = MaterialTheme.colorScheme.primary,
            spotColor = MaterialTheme.colorScheme.primary,
        )
    } else {
        Modifier
    }

    // focusRequester sits before focusable in the chain, so requests reach this focusable node.
    // onPreviewKeyEvent comes after it, and preview events pass down from the root to the focused
    // node, so this handler sees keys before any focused child button does.
    val finalMod = baseMod
        .then(focusShadowMod)
        .border(
            BorderStroke(
                4.dp,
                if (isSurfaceFocused && !isFullscreen) MaterialTheme.colorScheme.primary
                else Color.Transparent,
            ),
        )
        .focusable(interactionSource = interactionSource)
        // DPAD: Up/Down cambian de canal, Enter alterna fullscreen.
        .onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            // Only KeyDown is handled; KeyUp and other types return false and pass through
            // untouched.
            when (event.key) {
                // Returning true consumes the key. Up steps to the previous channel, the reverse
                // of the swipe mapping below.
                Key.DirectionUp    -> { viewModel.playPreviousChannel(); true }
                Key.DirectionDown  -> { viewModel.playNextChannel(); true }
                // Only while the surface itself has focus: a focused button inside (Reintentar)
                // gets its own Enter.
                Key.Enter, Key.DirectionCenter, Key.NumPadEnter -> {
                    // The block's value is isSurfaceFocused. With the surface focused, Enter
                    // toggles and is consumed. With Reintentar focused, it returns false, so the
                    // button's own click still fires.
                    if (isSurfaceFocused) onToggleFullscreen(); isSurfaceFocused
                }
                else -> false
            }
        }

    // Children draw in declaration order: video, gesture layer, status overlay, banner, clock, so
    // later ones sit on top.
    Box(modifier = finalMod) {
        // factory runs once per view instance. The view only attaches exoPlayer taken from the
        // view model and never releases it.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    player = viewModel.exoPlayer
                    // Sin controles nativos del reproductor.
                    useController = false
                    // Keeps the display awake while this view is attached.
                    keepScreenOn = true
                }
            },
            modifier = Modifier.fillMaxSize(),
        )

        // Gestos montados siempre, tanto en preview como en fullscreen.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // Un tap en cualquier parte alterna fullscreen.
                    detectTapGestures(onTap = { onToggleFullscreen() })
                }
                .pointerInput(Unit) {
                    // Acumula el desplazamiento vertical del gesto; al soltar,
                    // 80 px o más hacia arriba o abajo cambian de canal.
                    var dragAccum = 0f
                    // Drag amounts are negative upward and add up across one gesture. Example:
                    // moves of -30 and -60 total -90, which is at most -80, so the next channel
                    // plays. A total of -50 does nothing. The sum resets after each drag end.
                    detectVerticalDragGestures(
                        onDragEnd = {
                            when {
                                // Upward swipe goes to the next channel and downward to the
                                // previous. Anything between -80 and 80 px is ignored.
                                dragAccum <= -80f -> viewModel.playNextChannel()
                                dragAccum >= 80f -> viewModel.playPreviousChannel()
                            }
                            dragAccum = 0f
                        },
                        onVerticalDrag = { _, dragAmount ->
                            dragAccum += dragAmount
                        },
                    )
                },
        )

        // Overlay de estado (sin selección, loading, reconexión, "en uso", error)
        if (channel == null) {
            // No selected channel takes precedence over any uiState, so a stale error is hidden
            // until a channel exists.
            StatusOverlay { Text("Elegí un canal para comenzar") }
        } else {
            // Playing draws nothing, leaving the video uncovered.
            when (val uiState = state) {
                is PlayerUiState.Loading -> StatusOverlay { Text("Sintonizando…") }
                is PlayerUiState.Reconnecting -> StatusOverlay {
                    // attempt comes straight from the state and is shown as-is.
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                    Text(
                        "Reconectando (intento ${uiState.attempt})...",
                        modifier = Modifier.padding(top = 16.dp),
                    )
                }
                is PlayerUiState.EnUso -> StatusOverlay {
                    Text("Esta señal no está disponible ahora.\nProbando otra entrada…")
                }
                is PlayerUiState.Error -> StatusOverlay {
                    Text(uiState.message)
                    // This button is focusable inside the surface. That is why the Enter branch
                    // above checks surface focus before toggling.
                    Button(
                        onClick = { viewModel.retryNow() },
                        modifier = Modifier.padding(top = 16.dp),
                    ) { Text("Reintentar") }
                }
                is PlayerUiState.Playing -> Unit
            }
        }

        // Banner del canal actual arriba a la izquierda: se muestra 4 s con
        // cada cambio de canal.
        val current = channel
        if (current != null) {
            // Keyed on the channel id, so a new channel starts with the banner visible on its
            // first frame rather than waiting for the effect.
            var showBanner by remember(current.id) { mutableStateOf(true) }
            // Changing id cancels the running effect, including its delay. A quick channel switch
            // therefore gets a full fresh 4 s instead of hiding early.
            LaunchedEffect(current.id) {
                showBanner = true
                delay(4_000L)
                showBanner = false
            }
            // Slides in from a third of its own width to the left. A 300 px banner starts at -100
            // px.
            val enter = fadeIn(tween(250)) + slideInHorizontally(tween(350)) { w -> -w / 3 }
            // Hiding only fades, over 700 ms, with no slide.
            val exit = fadeOut(tween(700))
            AnimatedVisibility(
                modifier = Modifier.align(Alignment.TopStart),
                visible = showBanner,
                enter = enter,
                exit = exit,
            ) {
                    Row(
                        modifier = Modifier
                            .padding(20.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color.Black.copy(alpha = 0.62f))
                            .padding(start = 10.dp, top = 10.dp, end = 18.dp, bottom = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // With a blank logo, both the image and its spacer are skipped, so the
                        // text starts at the row's left padding.
                        if (current.logo.isNotBlank()) {
                            AsyncImage(
                                model = current.logo,
                                contentDescription = null,
                                contentScale = ContentScale.Fit,
                                modifier = Modifier
                                    .size(40.dp)
                                    .clip(RoundedCornerShape(8.dp)),
                            )
                            Spacer(Modifier.size(12.dp))
                        }
                        Column {
                            Text(
                                text = current.name,
                                color = Color.White,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                            )
                            // A blank category drops the second line, leaving only the name.
                            if (current.category.isNotBlank()) {
                                Text(
                                    text = current.category.uppercase(),
                                    color = Color.White.copy(alpha = 0.65f),
                                    fontSize = 11.sp,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
            }
        }

        // Reloj (fecha + HH:mm) en la esquina superior derecha; en fullscreen
        // no se muestra.
        if (!isFullscreen) {
            // Outside fullscreen only. Leaving composition cancels the clock's update loop.
            Clock(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp),
            )
        }

    }
}

@Composable
private fun Clock(modifier: Modifier = Modifier) {
    // Seeded with the current time so the first frame is not empty before the loop runs.
    var text by remember { mutableStateOf(formatNow()) }
    LaunchedEffect(Unit) {
        // Loops until the composable leaves composition. Polling each second shows a minute change
        // within about one second.
        while (true) {
            text = formatNow()
            delay(1_000L)
        }
    }
    Text(
        text = text,
        color = Color.White,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color.Black.copy(alpha = 0.5f))
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/**
 * Day/month/four-digit year, then 24-hour time, in the device locale. A new formatter is built per
 * call, so no SimpleDateFormat instance is shared between callers.
 */
private fun formatNow(): String =
    SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date())

/**
 * Dims the whole pane with 70% black and centres its content, so the video stays faintly visible
 * behind status messages.
 */
@Composable
private fun StatusOverlay(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.7f)),
        contentAlignment = Alignment.Center,
    ) {
        // Stacks multiple children vertically, for example the spinner above the reconnect text.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            content()
        }
    }
}
