/*
 * Two composable overloads draw the same add/edit channel form: name and URL fields, an optional
 * error line, and save and cancel buttons. Both read their state from ChannelFormViewModel and
 * pass every edit back through onNameChange and onUrlChange. Pressing save runs validation in the
 * view model, which emits on saved only after the repository write. Each overload collects saved
 * and then leaves the screen, one through an onBack callback and the other by popping the
 * NavController back stack. The second overload builds its own view model, giving it the
 * application's channel repository and the optional channel id that picks edit or add mode.
 */
package com.talrenor.app.ui.channelform

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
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
import com.talrenor.app.ui.components.TvEditableField
import com.talrenor.app.ui.theme.AccentRed

/**
 * CHANNEL FORM - Formulario agregar/editar canal.
 * Pantalla simple: Nombre, URL, Guardar, Cancelar.
 */
@Composable
fun ChannelFormScreen(
    viewModel: ChannelFormViewModel,
    onBack: () -> Unit
) {
    // Keyed on Unit, so collection starts once and survives recomposition; saved has no replay, so
    // an emission made while nothing is collecting is lost.
    LaunchedEffect(Unit) {
        viewModel.saved.collect { onBack() }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(80.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        // isEditing depends only on whether an id was passed, not on whether that channel was
        // actually found.
        Text(
            text = if (viewModel.isEditing) "Editar canal" else "Nuevo canal",
            style = MaterialTheme.typography.headlineSmall,
            color = Color.White
        )

        TextField(
            value = viewModel.name,
            onValueChange = viewModel::onNameChange,
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )

        // Multi-line so that long stream URLs wrap instead of scrolling sideways.
        TextField(
            value = viewModel.url,
            onValueChange = viewModel::onUrlChange,
            singleLine = false,
            modifier = Modifier.fillMaxWidth()
        )

        // Shown only while non-null; any edit to either field clears it again.
        viewModel.errorMessage?.let {
            Text(text = it, color = Color.Red)
        }

        // When validation fails, save only sets errorMessage and the screen stays open.
        Button(onClick = viewModel::save) {
            Text(if (viewModel.isEditing) "Actualizar" else "Guardar")
        }

        // Leaves without calling save, so the typed values are never stored.
        Button(onClick = onBack) {
            Text("Cancelar")
        }
    }
}

@Composable
fun ChannelFormScreen(
    channelId: Long?,
    navController: NavController
) {
    val context = LocalContext.current
    // This cast throws ClassCastException if the application class is not IPTVApplication.
    val application = context.applicationContext as IPTVApplication
    
    // The factory runs only when no instance exists yet for the current ViewModelStoreOwner. Later
    // recompositions reuse that instance, so a different channelId passed afterwards never reaches
    // it.
    val viewModel: ChannelFormViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                ChannelFormViewModel(
                    repository = application.channelRepository,
                    editingChannelId = channelId
                )
            }
        }
    )
    
    // Pops the back stack only after save has finished writing to the repository.
    LaunchedEffect(Unit) {
        viewModel.saved.collect {
            navController.popBackStack()
        }
    }
    
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(48.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = if (viewModel.isEditing) "Editar canal" else "Agregar canal",
            style = MaterialTheme.typography.headlineMedium
        )
        
        Spacer(modifier = Modifier.size(32.dp))
        
        // Limits the fields to 560dp instead of the full screen width.
        Column(
            modifier = Modifier.width(560.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            TvEditableField(
                label = "Nombre del canal",
                value = viewModel.name,
                onValueChange = viewModel::onNameChange
            )

            Spacer(modifier = Modifier.size(20.dp))

            TvEditableField(
                label = "URL (.m3u8)",
                value = viewModel.url,
                onValueChange = viewModel::onUrlChange
            )
        }
        
        // Copied into a local because errorMessage is a delegated property, which the compiler
        // cannot smart-cast to non-null.
        val errorMessage = viewModel.errorMessage
        if (errorMessage != null) {
            Spacer(modifier = Modifier.size(16.dp))
            Text(
                text = errorMessage,
                color = AccentRed,
                style = MaterialTheme.typography.bodyLarge
            )
        }
        
        Spacer(modifier = Modifier.size(32.dp))
        
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Button(
                onClick = { viewModel.save() },
            ) {
                Text(text = if (viewModel.isEditing) "Actualizar" else "Guardar")
            }

            // Goes back without calling save, the same as onBack in the first overload.
            Button(
                onClick = { navController.popBackStack() },
            ) {
                Text(text = "Cancelar")
            }
        }
    }
}
