/*
 * Renders a TV settings page for loading the channel list from a JSON URL. The user can type the
 * URL, toggle automatic loading, start an import at once, or go back. A single SettingsViewModel
 * backs the page: settings arrive as collected state, the URL input and import status are read
 * straight from the view model, and every control writes back through a view-model call. The
 * switch and the import button each share a remembered interaction source with FocusIndicatorBox,
 * so the box reacts to that control's interactions.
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import androidx.tv.material3.Switch
import androidx.tv.material3.Text
import com.talrenor.app.IPTVApplication
import com.talrenor.app.ui.components.FocusIndicatorBox
import com.talrenor.app.ui.components.TvEditableField
import com.talrenor.app.ui.components.touchClickable
import com.talrenor.app.ui.theme.AccentRed

@Composable
fun AutoLoadScreen(navController: NavController) {
    val context = LocalContext.current
    // The cast throws ClassCastException if the application object is not an IPTVApplication.
    val app = context.applicationContext as IPTVApplication
    // A factory is needed because SettingsViewModel takes constructor arguments. The initializer
    // runs only when no instance exists yet for the current ViewModelStoreOwner, so recompositions
    // reuse the same view model.
    val viewModel: SettingsViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                SettingsViewModel(app.settingsDataStore, app.channelRepository)
            }
        }
    )
    // collectAsState with no initial value reads a StateFlow, and every emission recomposes this
    // screen.
    val settings by viewModel.settings.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(48.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Carga automatica de canales", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.size(12.dp))
        Text(
            "Descarga la lista de canales desde un JSON (por ejemplo, alojado en GitHub) y reemplaza los canales guardados.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.secondary
        )
        Spacer(Modifier.size(32.dp))

        Column(modifier = Modifier.width(560.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The field shows the view model's input value and passes each edit to setAutoLoadUrl.
            TvEditableField("URL del JSON de canales", viewModel.autoLoadUrlInput, viewModel::setAutoLoadUrl)
        }
        Spacer(Modifier.size(16.dp))

        Row(
            modifier = Modifier.width(560.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text("Activar carga automatica", style = MaterialTheme.typography.bodyLarge)
            val switchSource = remember { MutableInteractionSource() }
            FocusIndicatorBox(interactionSource = switchSource) {
                // Both the switch's own change callback and the touch handler update the setting.
                // The touch path computes the new value from the current state, so false becomes
                // true. The switch only shows the new position after the settings flow emits it.
                Switch(
                    checked = settings.autoLoadEnabled,
                    onCheckedChange = viewModel::setAutoLoadEnabled,
                    modifier = Modifier.touchClickable(onClick = {
                        viewModel.setAutoLoadEnabled(!settings.autoLoadEnabled)
                    }),
                    interactionSource = switchSource
                )
            }
        }
        Spacer(Modifier.size(16.dp))

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            val importSource = remember { MutableInteractionSource() }
            FocusIndicatorBox(interactionSource = importSource) {
                // The button's onClick and the touch handler both call importNow.
                Button(
                    onClick = { viewModel.importNow() },
                    modifier = Modifier.touchClickable(onClick = { viewModel.importNow() }),
                    interactionSource = importSource
                ) { Text("Actualizar lista ahora") }
            }
            Spacer(Modifier.size(16.dp))
            // Binding status lets each branch smart-cast to read count or message. Idle draws
            // nothing, leaving only the button in the row.
            when (val status = viewModel.importStatus) {
                is ImportStatus.Idle -> {}
                is ImportStatus.Loading -> Text("Actualizando...", color = MaterialTheme.colorScheme.secondary)
                is ImportStatus.Success -> Text("Se cargaron ${status.count} canales")
                is ImportStatus.Error -> Text(status.message, color = AccentRed)
            }
        }

        Spacer(Modifier.size(32.dp))
        // popBackStack returns to the previous destination. This button has no FocusIndicatorBox,
        // unlike the controls above it.
        Button(
            onClick = { navController.popBackStack() },
            modifier = Modifier.touchClickable(onClick = { navController.popBackStack() })
        ) {
            Text("Volver")
        }
    }
}
