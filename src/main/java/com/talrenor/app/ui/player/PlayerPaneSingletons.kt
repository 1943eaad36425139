/*
 * Holds fixed composable content for the player pane's states (no channel, connecting, account in
 * use) and the retry button label. Each lambda is built once when the object initializes, so every
 * caller receives the same instance.
 */
package com.talrenor.app.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.talrenor.app.ui.theme.AccentRed

object PlayerPaneSingletons {
    // Shown when no channel is selected
    internal val noChannelContent: @Composable () -> Unit = {
        Text("Selecciona un canal de la lista", color = Color.White)
    }

    // Shown while the channel is loading
    internal val connectingContent: @Composable () -> Unit = {
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
        Text("Conectando al canal...", modifier = Modifier.padding(top = 16.dp))
    }

    // Shown when the account is already in use on another device
    internal val inUseContent: @Composable () -> Unit = {
        Text(
            "USUARIO EN USO",
            color = AccentRed,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
        Text(
            "Esta cuenta ya se está viendo en otro aparato.",
            modifier = Modifier.padding(top = 12.dp),
            color = Color.White,
            textAlign = TextAlign.Center
        )
        Text(
            "Cierra la app en el otro equipo, o pide más pantallas a tu proveedor.",
            modifier = Modifier.padding(top = 6.dp),
            color = Color.White.copy(alpha = 0.7f),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    // Label of the retry button
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text("Reintentar")
    }
}
