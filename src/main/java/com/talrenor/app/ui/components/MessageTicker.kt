package com.talrenor.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.talrenor.app.IPTVApplication
import com.talrenor.app.data.repository.MessageRepository
import com.talrenor.app.data.repository.TickerMessage
import com.talrenor.app.data.settings.AppSettings
import com.talrenor.app.ui.theme.AccentRed
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

private const val CONSULTA_MS = 10_000L
// Velocidad constante de scroll (px/seg): igual para mensajes cortos y largos.
private const val VELOCIDAD_PX_SEG = 190f
private val ALTO_BARRA = 64.dp
private val ESTILO_TEXTO =
    TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Medium)

/**
 * Aviso de ticker tipo cinta en la parte inferior: consulta el repositorio de mensajes
 * cada [CONSULTA_MS] y, si llega alguno, lo desplaza horizontalmente (derecha→izquierda,
 * a velocidad constante) tantas veces como indique el mensaje. Solo se muestra uno a la vez.
 */
@Composable
fun BoxScope.MessageTicker(app: IPTVApplication) {
    val settings by app.settingsDataStore.settings.collectAsState(initial = AppSettings())
    val repo = remember { MessageRepository() }
    var actual by remember { mutableStateOf<TickerMessage?>(null) }

    // Consulta continua. Espera mientras haya un mensaje en pantalla o falten credenciales.
    LaunchedEffect(settings.serverUrl, settings.username, settings.password) {
        while (true) {
            // No fetch runs while a message is shown or the URL or user is blank. The loop still
            // waits CONSULTA_MS between checks.
            if (actual == null &&
                settings.serverUrl.isNotBlank() && settings.username.isNotBlank()
            ) {
                val nuevo = repo.fetchNext(
                    settings.serverUrl, settings.username, settings.password
                )
                if (nuevo != null) actual = nuevo
            }
            delay(CONSULTA_MS)
        }
    }

    // onDone clears the message, which removes the bar and lets the next poll fetch again.
    actual?.let { msg ->
        TickerBar(
            texto = msg.texto,
            veces = msg.repeticiones,
            onDone = { actual = null },
        )
    }
}

@Composable
private fun BoxScope.TickerBar(texto: String, veces: Int, onDone: () -> Unit) {
    val measurer = rememberTextMeasurer()
    // This is measured with ESTILO_TEXTO, so the Text below must keep the same size and weight, or
    // the exit position will not match the drawn width.
    val anchoTexto = remember(texto) {
        measurer.measure(AnnotatedString(texto), ESTILO_TEXTO).size.width.toFloat()
    }

    Box(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
        // Barra semitransparente sobre el video.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(ALTO_BARRA)
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Black.copy(alpha = 0.80f), Color.Black.copy(alpha = 0.94f))
                    )
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Etiqueta fija a la izquierda, del color de acento de la app.
            Box(
                modifier = Modifier
                    .width(118.dp)
                    .fillMaxHeight()
                    .background(AccentRed),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "AVISO",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // Pista del texto: entra por la derecha y sale por la izquierda.
            BoxWithConstraints(
                modifier = Modifier.weight(1f).fillMaxHeight().clipToBounds()
            ) {
                val pistaPx = with(LocalDensity.current) { maxWidth.toPx() }
                // Se recrea al cambiar el texto o el ancho de la pista.
                val desplazamiento = remember(texto, pistaPx) { Animatable(pistaPx) }

                // With a zero track width this returns without calling onDone, so the message
                // stays and polling stays paused until the width changes.
                LaunchedEffect(texto, pistaPx, anchoTexto) {
                    if (pistaPx <= 0f) return@LaunchedEffect
                    // The text starts with its left edge at the track's right edge and ends with
                    // its right edge at the left edge, so it travels the track width plus its own
                    // width. Example: 1500 + 400 = 1900 px at 190 px/s gives 10000 ms. The
                    // 5000–60000 ms clamp makes very short or very long texts move at a different
                    // speed than 190 px/s.
                    val total = pistaPx + anchoTexto
                    // Misma velocidad px/seg para todos: más largo el texto, más tiempo en pantalla.
                    val dur = ((total / VELOCIDAD_PX_SEG) * 1000f)
                        .toInt().coerceIn(5_000, 60_000)
                    // A repetition count of zero or less skips the scroll and calls onDone at
                    // once.
                    repeat(veces) {
                        // Every pass restarts from the right edge, since the previous pass ended
                        // off-screen to the left.
                        desplazamiento.snapTo(pistaPx)
                        desplazamiento.animateTo(-anchoTexto, tween(dur, easing = LinearEasing))
                    }
                    onDone()
                }

                // Unbounded width lets the text lay out wider than the track. The offset only
                // shifts it, and clipToBounds hides the overflow.
                Text(
                    text = texto,
                    color = Color.White,
                    fontSize = ESTILO_TEXTO.fontSize,
                    fontWeight = ESTILO_TEXTO.fontWeight,
                    maxLines = 1,
                    softWrap = false,
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .wrapContentWidth(Alignment.Start, unbounded = true)
                        .offset { IntOffset(desplazamiento.value.roundToInt(), 0) },
                )
            }
        }
        // Filete de acento en el borde superior de la barra.
        Box(modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().height(3.dp).background(AccentRed))
    }
}
