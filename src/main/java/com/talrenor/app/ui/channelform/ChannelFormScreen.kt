package com.talrenor.app.ui.channelform

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

/**
 * CHANNEL FORM - Formulario agregar/editar canal.
 * Pantalla simple: Nombre, URL, Guardar, Cancelar.
 */
@Composable
fun ChannelFormScreen(
    viewModel: ChannelFormViewModel,
    onBack: () -> Unit
) {
    // Keyed on Unit, so the collector starts once and survives recomposition. Each save event
    // navigates back.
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
        // The title follows whether an id was passed, even if no channel with that id was found.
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

        TextField(
            value = viewModel.url,
            onValueChange = viewModel::onUrlChange,
            singleLine = false,
            modifier = Modifier.fillMaxWidth()
        )

        // Any edit to either field clears this, so it shows only until the next change.
        viewModel.errorMessage?.let {
            Text(text = it, color = Color.Red)
        }

        Button(onClick = viewModel::save) {
            Text(if (viewModel.isEditing) "Actualizar" else "Guardar")
        }

        // Cancel calls onBack directly, leaving without calling save.
        Button(onClick = onBack) {
            Text("Cancelar")
        }
    }
}
