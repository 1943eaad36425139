/*
 * Shows a full-screen dimmed overlay that asks for a key, keeping the typed text and an error flag
 * in remembered state inside one composable. Both the Continue button and its wrapper modifier
 * call the local submit function, which either invokes onSuccess or sets the error flag and clears
 * the text. Typing again clears the error. Cancel only forwards onCancel and leaves the state as
 * it is.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.talrenor.app.ui.theme.AccentRed

/**
 * Pide la clave para continuar. La entrada, sin espacios al inicio ni al final, se
 * compara con [expectedPin]; si no coincide se muestra el error y se vacía el campo.
 */
@Composable
fun PinDialog(
    expectedPin: String,
    onSuccess: () -> Unit,
    onCancel: () -> Unit,
) {
    // This is held only across recompositions, so the typed key is lost once the dialog leaves
    // composition.
    var pin by remember { mutableStateOf("") }
    // This is true only between a failed submit and the next edit.
    var pinError by remember { mutableStateOf(false) }

    fun submit() {
        // Only the typed text is trimmed and expectedPin is compared as given, so input " 1234 "
        // matches "1234", but an expectedPin with surrounding spaces can never match. On success
        // neither pin nor pinError is reset.
        if (pin.trim() == expectedPin) onSuccess() else { pinError = true; pin = "" }
    }

    // Black at 85% alpha covers the whole area behind the centred card.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.85f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .width(460.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Configuración protegida", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.size(10.dp))
            Text(
                "Escribe la clave para continuar. Si no la tienes, comunícate con tu proveedor.",
                color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.size(20.dp))
            // Every edit also clears pinError, so the error message disappears as soon as typing
            // resumes.
            TvEditableField("Clave", pin, { pin = it; pinError = false })
            if (pinError) {
                Spacer(Modifier.size(10.dp))
                Text("Clave incorrecta", color = AccentRed, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.size(24.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                // Each button shares one remembered interaction source with its FocusIndicatorBox,
                // so the box receives the same interactions the Button emits.
                val okInteraction = remember { MutableInteractionSource() }
                val cancelInteraction = remember { MutableInteractionSource() }
                // The wrapper modifier and the Button's onClick both route to submit, so either
                // path runs the same check.
                FocusIndicatorBox(okInteraction, Modifier.touchClickable { submit() }) {
                    Button(onClick = { submit() }, interactionSource = okInteraction) { Text("Continuar") }
                }
                FocusIndicatorBox(cancelInteraction, Modifier.touchClickable(onCancel)) {
                    Button(onClick = onCancel, interactionSource = cancelInteraction) { Text("Cancelar") }
                }
            }
        }
    }
}
