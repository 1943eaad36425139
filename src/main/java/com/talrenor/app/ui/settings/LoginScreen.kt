/*
 * Builds the login form for a TV layout, backed by a SettingsViewModel that is created from the
 * application's settings data store and channel repository. The three text fields show the view
 * model's input values and send every edit back through its setters. The "Entrar" button calls
 * loginAndLoad, and the text beside it follows importStatus. A final button pops the navigation
 * back stack.
 */
package com.talrenor.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.talrenor.app.IPTVApplication
import com.talrenor.app.ui.components.FocusIndicatorBox
import com.talrenor.app.ui.components.TvEditableField
import com.talrenor.app.ui.components.touchClickable
import com.talrenor.app.ui.theme.AccentRed

@Composable
fun LoginScreen(navController: NavController) {
    // The cast requires the application object to be an IPTVApplication, and Kotlin throws
    // ClassCastException if it is not.
    val app = LocalContext.current.applicationContext as IPTVApplication
    // viewModel returns the existing instance for the current ViewModelStoreOwner when there is
    // one, so the initializer runs only on first creation, and typed inputs and the status survive
    // recomposition.
    val settingsViewModel: SettingsViewModel =
        viewModel(
            factory = viewModelFactory {
                initializer { SettingsViewModel(app.settingsDataStore, app.channelRepository) }
            },
        )

    // Because verticalScroll comes before padding, the 48dp padding sits inside the scrolling
    // content and scrolls with it.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(48.dp),
    ) {
        Text("Acceso del equipo", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.size(12.dp))
        Text(
            "Escribe la dirección del servidor y las credenciales de este equipo. La app cargará sola sus canales activos.",
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.size(32.dp))
        Column(modifier = Modifier.width(560.dp)) {
            // The fields are controlled: each shows the view model's current value, so the text
            // changes only when the matching setter updates that state.
            TvEditableField(
                label = "Servidor (ej. http://192.168.1.100:8080)",
                value = settingsViewModel.serverUrlInput,
                onValueChange = { settingsViewModel.setServerUrl(it) },
            )
            Spacer(Modifier.size(16.dp))
            TvEditableField(
                label = "Usuario",
                value = settingsViewModel.usernameInput,
                onValueChange = { settingsViewModel.setUsername(it) },
            )
            Spacer(Modifier.size(16.dp))
            TvEditableField(
                label = "Contraseña",
                value = settingsViewModel.passwordInput,
                onValueChange = { settingsViewModel.setPassword(it) },
            )
        }
        Spacer(Modifier.size(24.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // remember keeps one interaction source across recompositions, so FocusIndicatorBox
            // and Button observe the same focus and press state.
            val loginInteraction = remember { MutableInteractionSource() }
            FocusIndicatorBox(loginInteraction) {
                // onClick handles activation through the Button itself, while touchClickable adds
                // a touch handler, and both call loginAndLoad.
                Button(
                    onClick = { settingsViewModel.loginAndLoad() },
                    interactionSource = loginInteraction,
                    modifier = Modifier.touchClickable { settingsViewModel.loginAndLoad() },
                ) {
                    Text("Entrar")
                }
            }
            Spacer(Modifier.size(16.dp))
            // Idle renders nothing, Loading and Error show fixed or supplied text, and Success
            // reports status.count, for example "Acceso correcto: 12 canales".
            when (val status = settingsViewModel.importStatus) {
                is ImportStatus.Idle -> Unit
                is ImportStatus.Loading -> Text("Conectando...", color = MaterialTheme.colorScheme.secondary)
                is ImportStatus.Success -> Text("Acceso correcto: ${status.count} canales")
                is ImportStatus.Error -> Text(status.message, color = AccentRed)
            }
        }
        Spacer(Modifier.size(32.dp))
        // Like the login button, this is wired for both click and touch, and both leave the screen
        // by popping the back stack.
        Button(
            onClick = { navController.popBackStack() },
            modifier = Modifier.touchClickable { navController.popBackStack() },
        ) {
            Text("Atr\u00e1s")
        }
    }
}
