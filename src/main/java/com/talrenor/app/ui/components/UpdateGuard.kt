/*
 * Shows a full-screen update prompt when the update repository reports a newer version, then
 * drives its download and install. A keyed effect polls the repository and stores any result in
 * composable state. The rest of the function renders only while that state is non-null. The
 * buttons launch a coroutine that downloads with progress callbacks, then either installs the file
 * or records an error. The optional prompt can be hidden with a postpone flag; the mandatory one
 * cannot.
 */
package com.talrenor.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.talrenor.app.IPTVApplication
import com.talrenor.app.data.repository.AppUpdate
import com.talrenor.app.data.repository.UpdateRepository
import com.talrenor.app.data.settings.AppSettings
import com.talrenor.app.ui.theme.AccentRed

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Guardián global de versiones: mientras la app está en uso consulta el servidor
 * cada 6 horas y, si hay una versión nueva, ofrece descargarla e instalarla.
 *
 * - Opcional: superpone un aviso que se puede posponer.
 * - Obligatoria: el aviso no se puede cerrar ni omitir.
 */
@Composable
fun UpdateGuard(app: IPTVApplication) {
    val ctx = LocalContext.current
    // Until the data store emits, the AppSettings() defaults are used, so the effect below may
    // first run with a blank URL and restart once the stored URL arrives.
    val settings by app.settingsDataStore.settings.collectAsState(initial = AppSettings())
    // remember keeps one repository across recompositions, so polling and downloads share the same
    // instance.
    val repo = remember { UpdateRepository() }
    val scope = rememberCoroutineScope()

    // Null means no pending update. Nothing here clears it once set, so the loop stops querying
    // and the prompt stays until it is installed or postponed.
    var update by remember { mutableStateOf<AppUpdate?>(null) }
    var posponer by remember { mutableStateOf(false) }   // ocultar el aviso opcional
    var descargando by remember { mutableStateOf(false) }
    // Percentage written by the download callback; a negative value renders the progress text
    // without a number.
    var progreso by remember { mutableStateOf(0) }
    var errorMsg by remember { mutableStateOf<String?>(null) }

    // Re-comprobar periódicamente mientras la app está en uso. Tras cada consulta
    // espera el intervalo antes de volver a consultar.
    LaunchedEffect(settings.serverUrl) {
        while (true) {
            // Skips the query while an update is already held or no server is set, but keeps
            // sleeping; a later URL change is picked up by the key restart.
            if (update == null && settings.serverUrl.isNotBlank()) {
                update = repo.buscar(settings.serverUrl, 24)
            }
            // 21,600,000 ms is six hours.
            delay(21_600_000L)
        }
    }

    // With no update the composable emits nothing, leaving the screen underneath untouched.
    val u = update ?: return
    // Aviso opcional ya pospuesto → no molestar.
    if (posponer && !u.obligatoria) return

    // A translucent black scrim covers the whole screen behind the centered dialog.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.88f)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .width(560.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Actualización disponible", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.size(10.dp))
            // The notes are appended after a blank line only when they are non-blank. For example,
            // with empty notes the text is just "Versión 2.1".
            Text(
                "Versión ${u.versionName}" + if (u.notes.isNotBlank()) "\n\n${u.notes}" else "",
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodyMedium
            )
            if (u.obligatoria) {
                Spacer(Modifier.size(10.dp))
                Text(
                    "Esta actualización es obligatoria.",
                    color = AccentRed,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // While downloading, the progress text replaces the buttons, so a second download
            // cannot be started from this dialog.
            if (descargando) {
                Spacer(Modifier.size(20.dp))
                Text(
                    if (progreso >= 0) "Descargando… $progreso%" else "Descargando…",
                    style = MaterialTheme.typography.bodyLarge
                )
            } else {
                // Present only after a failed download; it is cleared at the start of the next
                // attempt.
                errorMsg?.let {
                    Spacer(Modifier.size(12.dp))
                    Text(it, color = AccentRed)
                }
                Spacer(Modifier.size(24.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    // Each interaction source is passed to both its wrapper box and its button, so
                    // both react to the same focus and press events.
                    val ok = remember { MutableInteractionSource() }
                    val later = remember { MutableInteractionSource() }
                    // The touch click and the Button's onClick run the same download sequence, so
                    // touch and remote presses behave alike.
                    FocusIndicatorBox(interactionSource = ok, modifier = Modifier.touchClickable {
                        errorMsg = null
                        descargando = true
                        scope.launch {
                            // The callback writes progreso, which recomposes the progress text; a
                            // null result means the download failed.
                            val apk = repo.descargar(ctx, u) { progreso = it }
                            // Cleared before installing or reporting an error, so on failure the
                            // error text and buttons show again.
                            descargando = false
                            if (apk != null) repo.instalar(ctx, apk)
                            else errorMsg = "No se pudo descargar. Revisa tu conexión."
                        }
                    }) {
                        Button(
                            onClick = {
                                errorMsg = null
                                descargando = true
                                scope.launch {
                                    val apk = repo.descargar(ctx, u) { progreso = it }
                                    descargando = false
                                    if (apk != null) repo.instalar(ctx, apk)
                                    else errorMsg = "No se pudo descargar. Revisa tu conexión."
                                }
                            },
                            interactionSource = ok
                        ) { Text("Actualizar") }
                    }
                    // Mandatory updates get no postpone button, and the early return above ignores
                    // posponer for them.
                    if (!u.obligatoria) {
                        // Postponing only hides the prompt for this composition. update stays set,
                        // so polling does not query again either.
                        FocusIndicatorBox(interactionSource = later, modifier = Modifier.touchClickable { posponer = true }) {
                            Button(onClick = { posponer = true }, interactionSource = later) { Text("Más tarde") }
                        }
                    }
                }
            }
        }
    }
}
