/*
 * Shows a TV settings screen that reads a settings snapshot from a view model and writes each
 * change back through the view model's setters. The view model is built from the application's
 * settings data store and channel repository. Navigation buttons open the login, channel form,
 * channel list and auto-load destinations, and a back button pops the stack. Every control gets
 * the same action twice, once as onClick and once through touchClickable, so both handlers must be
 * changed together. Focus is requested on the first button once, when the screen enters
 * composition.
 */
package com.talrenor.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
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
import com.talrenor.app.ui.components.touchClickable
import com.talrenor.app.ui.navigation.Screen

@Composable
fun SettingsScreen(navController: NavController) {
    // The cast throws ClassCastException if the application object is not an IPTVApplication, so
    // the screen depends on that application class.
    val app = LocalContext.current.applicationContext as IPTVApplication
    // The factory runs only when the current ViewModelStoreOwner holds no SettingsViewModel yet,
    // so recompositions reuse the same instance and its state.
    val viewModel: SettingsViewModel = viewModel(
        factory = viewModelFactory {
            initializer { SettingsViewModel(app.settingsDataStore, app.channelRepository) }
        }
    )
    // Collecting the flow as state makes every later read of settings recompose this screen when a
    // setter publishes a new value.
    val settings by viewModel.settings.collectAsState()
    val firstFocus = remember { FocusRequester() }
    // Keyed on Unit, this runs once per entry into composition, after the requester below is
    // attached, so D-pad navigation starts on the first button.
    LaunchedEffect(Unit) { firstFocus.requestFocus() }

    // Scrolling is applied before padding, so the 48 dp inset scrolls with the content instead of
    // staying fixed around it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(48.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Configuracion", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.size(32.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Button(onClick = { navController.navigate(Screen.Login.route) }, modifier = Modifier.focusRequester(firstFocus).touchClickable { navController.navigate(Screen.Login.route) }) { Text("Cambiar fuente") }
            Button(onClick = { navController.navigate(Screen.ChannelForm.createRoute()) }, modifier = Modifier.touchClickable { navController.navigate(Screen.ChannelForm.createRoute()) }) { Text("Agregar canal") }
            Button(onClick = { navController.navigate(Screen.ChannelList.route) }, modifier = Modifier.touchClickable { navController.navigate(Screen.ChannelList.route) }) { Text("Gestionar canales") }
            Button(onClick = { navController.navigate(Screen.AutoLoad.route) }, modifier = Modifier.touchClickable { navController.navigate(Screen.AutoLoad.route) }) { Text("Autocargar") }
        }

        Spacer(Modifier.size(32.dp))

        SettingRow("Reconexion automatica") {
            // The same remembered interaction source goes to the indicator box and the switch, so
            // the box sees the switch's focus and press interactions across recompositions.
            val reconnectInteraction = remember { MutableInteractionSource() }
            FocusIndicatorBox(reconnectInteraction) {
                Switch(
                    checked = settings.autoReconnect,
                    onCheckedChange = viewModel::setAutoReconnect,
                    modifier = Modifier.touchClickable { viewModel.setAutoReconnect(!settings.autoReconnect) },
                    interactionSource = reconnectInteraction
                )
            }
        }

        SettingRow("Calidad automatica (ABR)") {
            val abrInteraction = remember { MutableInteractionSource() }
            FocusIndicatorBox(abrInteraction) {
                Switch(
                    checked = settings.autoQuality,
                    onCheckedChange = viewModel::setAutoQuality,
                    modifier = Modifier.touchClickable { viewModel.setAutoQuality(!settings.autoQuality) },
                    interactionSource = abrInteraction
                )
            }
        }

        // Both buttons step by 5 seconds and keep 5 to 60 for multiples of 5. At 10, minus sets 5,
        // and at 5 it does nothing. At 55, plus sets 60, and at 60 it does nothing.
        SettingRow("Tiempo de espera: ${settings.timeoutSeconds}s") {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                val minusInteraction = remember { MutableInteractionSource() }
                val plusInteraction = remember { MutableInteractionSource() }
                FocusIndicatorBox(minusInteraction) {
                    Button(onClick = { if (settings.timeoutSeconds > 5) viewModel.setTimeoutSeconds(settings.timeoutSeconds - 5) }, modifier = Modifier.touchClickable { if (settings.timeoutSeconds > 5) viewModel.setTimeoutSeconds(settings.timeoutSeconds - 5) }, interactionSource = minusInteraction) { Text("-") }
                }
                FocusIndicatorBox(plusInteraction) {
                    Button(onClick = { if (settings.timeoutSeconds < 60) viewModel.setTimeoutSeconds(settings.timeoutSeconds + 5) }, modifier = Modifier.touchClickable { if (settings.timeoutSeconds < 60) viewModel.setTimeoutSeconds(settings.timeoutSeconds + 5) }, interactionSource = plusInteraction) { Text("+") }
                }
            }
        }

        Spacer(Modifier.size(32.dp))
        // This returns to whichever destination opened settings, not to a fixed route.
        Button(onClick = { navController.popBackStack() }, modifier = Modifier.touchClickable { navController.popBackStack() }) { Text("Volver") }
    }
}

@Composable
private fun SettingRow(label: String, control: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, style = MaterialTheme.typography.bodyLarge)
        control()
    }
}
