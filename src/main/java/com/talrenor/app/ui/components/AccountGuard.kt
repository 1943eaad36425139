/*
 * Draws a full-screen black lock screen over the app once the account's status becomes suspended,
 * expired or deleted. The collected settings supply the server URL, username and password, which
 * key a coroutine that repeatedly asks AccountRepository for the status and stores the answer in
 * remembered state. Changing any of those three values cancels that loop and starts a new one. The
 * composable body reads the stored status, drawing nothing unless it blocks and otherwise showing
 * a status-specific title, message and settings button, while onBlocked is called from the loop
 * rather than from drawing.
 */
package com.talrenor.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.talrenor.app.IPTVApplication
import com.talrenor.app.data.repository.AccountRepository
import com.talrenor.app.data.repository.AccountStatus
import com.talrenor.app.data.settings.AppSettings

import kotlinx.coroutines.delay

/**
 * Overlay de bloqueo. Consulta cada [POLL_INTERVAL_MS] el estado de la cuenta. Cuando la cuenta
 * queda [AccountStatus.SUSPENDED], [AccountStatus.EXPIRED] o [AccountStatus.DELETED] avisa con
 * [onBlocked] y dibuja una pantalla negra con un botón que lleva a Ajustes.
 */
@Composable
fun AccountGuard(
    application: IPTVApplication,
    onOpenSettings: () -> Unit,
    onBlocked: () -> Unit,
) {
    val settings by application.settingsDataStore.settings.collectAsState(initial = AppSettings())
    // Remembered so every poll and recomposition reuses one repository instance.
    val repository = remember { AccountRepository() }
    // Starting at ACTIVE means nothing is drawn until a check reports a blocking status; the value
    // is not reset when credentials change, so a blocked screen stays until a new check returns a
    // non-UNKNOWN status.
    var status by remember { mutableStateOf(AccountStatus.ACTIVE) }

    // Se reinicia el chequeo si cambian las credenciales o el servidor.
    LaunchedEffect(settings.serverUrl, settings.username, settings.password) {
        // Runs until the effect is cancelled by a key change or by leaving composition; delay is
        // where that cancellation takes effect.
        while (true) {
            // A blank password is still checked; with a blank username or server the loop only
            // waits.
            if (settings.username.isNotBlank() && settings.serverUrl.isNotBlank()) {
                val checked = repository.check(settings.serverUrl, settings.username, settings.password)
                // UNKNOWN conserva el último estado conocido.
                if (checked != AccountStatus.UNKNOWN) status = checked
                // Fires on every poll while blocked, so onBlocked can run every 15 s, not just
                // once.
                if (status == AccountStatus.SUSPENDED || status == AccountStatus.EXPIRED || status == AccountStatus.DELETED) {
                    onBlocked()
                }
            }
            delay(POLL_INTERVAL_MS)
        }
    }

    // Must list the same three statuses as the loop condition above.
    val blocked = status == AccountStatus.SUSPENDED || status == AccountStatus.EXPIRED || status == AccountStatus.DELETED
    if (!blocked) return

    // The else branch cannot be reached here because of the early return; the same holds for
    // detail.
    val title = when (status) {
        AccountStatus.SUSPENDED -> "USUARIO SUSPENDIDO"
        AccountStatus.EXPIRED -> "SUSCRIPCIÓN VENCIDA"
        AccountStatus.DELETED -> "USUARIO NO VÁLIDO"
        else -> ""
    }
    val detail = when (status) {
        AccountStatus.SUSPENDED -> "Tu servicio está suspendido. Contacta a tu proveedor para reactivarlo."
        AccountStatus.EXPIRED -> "Tu plan venció. Renueva para seguir viendo."
        AccountStatus.DELETED -> "Este equipo fue eliminado o las credenciales cambiaron."
        else -> ""
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineLarge,
            )
            Spacer(Modifier.size(16.dp))
            Text(
                text = detail,
                color = Color.White,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.size(28.dp))
            Button(onClick = onOpenSettings, modifier = Modifier.touchClickable(onClick = onOpenSettings)) {
                Text("Cambiar usuario / contraseña")
            }
        }
    }
}

/**
 * 15 000 ms, so checks are 15 s apart, counted after each check finishes or is skipped.
 */
private const val POLL_INTERVAL_MS = 15_000L
