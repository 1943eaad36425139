/*
 * Shows a TV screen that lists the stored channels, each with edit and delete actions, and asks
 * for confirmation before any deletion. ChannelListScreen builds a ChannelListViewModel from the
 * application's channel repository, collects its channels flow as state, and renders either an
 * empty message or a lazy column of ChannelListRow items. A row's delete button only records that
 * channel in channelPendingDelete. viewModel.deleteChannel runs only when DeleteConfirmDialog's
 * confirm button is pressed, after which the pending state is cleared. Focus starts on the back
 * button, and moves to the dialog's cancel button when the dialog appears.
 */
package com.talrenor.app.ui.channellist

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import androidx.tv.foundation.lazy.list.TvLazyColumn
import androidx.tv.foundation.lazy.list.items
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.talrenor.app.IPTVApplication
import com.talrenor.app.data.local.ChannelEntity
import com.talrenor.app.ui.components.FocusIndicatorBox
import com.talrenor.app.ui.navigation.Screen

@Composable
fun ChannelListScreen(navController: NavController) {
    // The cast needs the application class to be IPTVApplication; any other application class
    // throws ClassCastException here.
    val application = LocalContext.current.applicationContext as IPTVApplication
    // viewModel() reuses the instance held by the current ViewModelStoreOwner, so the initializer
    // runs only when no ChannelListViewModel exists there yet, not on every recomposition.
    val viewModel: ChannelListViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                ChannelListViewModel(
                    repository = application.channelRepository,
                )
            }
        },
    )
    // Each emission of the flow recomposes the screen, so a deleted channel disappears from the
    // list only when the repository-backed flow emits a new list.
    val channels by viewModel.channels.collectAsState()
    // Null means no dialog is shown; a non-null value is the channel whose deletion is waiting for
    // confirmation.
    var channelPendingDelete by remember { mutableStateOf<ChannelEntity?>(null) }
    val backFocusRequester = remember { FocusRequester() }

    // The Unit key runs this once when the screen enters composition. The back button is composed
    // whether or not the list is empty, so it is a dependable first target for D-pad focus.
    LaunchedEffect(Unit) {
        backFocusRequester.requestFocus()
    }

    // Enabled only while the dialog is open, so Back closes the dialog without deleting; with no
    // dialog, Back is left to other handlers.
    BackHandler(enabled = channelPendingDelete != null) {
        channelPendingDelete = null
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(48.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Lista de canales",
                style = MaterialTheme.typography.headlineMedium,
            )
            Spacer(Modifier.size(32.dp))

            if (channels.isEmpty()) {
                Text(
                    text = "Todavia no hay canales agregados.",
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                TvLazyColumn(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Each row's callbacks capture its own channel, so the edit route and the
                    // staged deletion always refer to the row that was pressed.
                    items(channels) { channel ->
                        ChannelListRow(
                            channel = channel,
                            onEdit = {
                                navController.navigate(Screen.ChannelForm.createRoute(channel.id))
                            },
                            onDelete = { channelPendingDelete = channel },
                        )
                    }
                }
            }

            Spacer(Modifier.size(32.dp))
            // popBackStack returns to whichever destination opened this screen.
            Button(
                onClick = { navController.popBackStack() },
                modifier = Modifier.focusRequester(backFocusRequester),
            ) {
                Text(text = "Volver")
            }
        }
    }

    // The dialog is composed only while a channel is pending. Confirm deletes and then clears the
    // state; cancel only clears it.
    channelPendingDelete?.let { channel ->
        DeleteConfirmDialog(
            channelName = channel.name,
            onConfirm = {
                viewModel.deleteChannel(channel)
                channelPendingDelete = null
            },
            onCancel = { channelPendingDelete = null },
        )
    }
}

@Composable
private fun ChannelListRow(
    channel: ChannelEntity,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text column all width left after the buttons, so long names and URLs
        // are cut with an ellipsis instead of pushing the buttons off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = channel.name,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = channel.url,
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.size(12.dp))
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each button shares its interaction source with its FocusIndicatorBox, so the box
            // sees that button's focus and press interactions; remember keeps one source per row
            // across recompositions.
            val editInteractionSource = remember { MutableInteractionSource() }
            val deleteInteractionSource = remember { MutableInteractionSource() }

            FocusIndicatorBox(interactionSource = editInteractionSource) {
                Button(
                    onClick = onEdit,
                    interactionSource = editInteractionSource,
                ) {
                    Text(text = "Editar")
                }
            }
            FocusIndicatorBox(interactionSource = deleteInteractionSource) {
                Button(
                    onClick = onDelete,
                    interactionSource = deleteInteractionSource,
                ) {
                    Text(text = "Eliminar")
                }
            }
        }
    }
}

@Composable
private fun DeleteConfirmDialog(
    channelName: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // Focus lands on Cancel when the dialog opens, so an immediate select press from the initial
    // focus cancels instead of deleting.
    val cancelFocusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        cancelFocusRequester.requestFocus()
    }

    // A black scrim at 0.7 alpha fills the available space behind a centered 480dp card.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.7f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .width(480.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Eliminar canal",
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.size(12.dp))
            // The channel name is interpolated inside quotes, so an empty name shows as an empty
            // pair of quotes.
            Text(
                text = "Seguro que quieres eliminar \"$channelName\"? Esta accion no se puede deshacer.",
            )
            Spacer(Modifier.size(24.dp))
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                val cancelInteractionSource = remember { MutableInteractionSource() }
                val confirmInteractionSource = remember { MutableInteractionSource() }

                // Cancel is placed first and carries the focus requester from the top of this
                // function.
                FocusIndicatorBox(interactionSource = cancelInteractionSource) {
                    Button(
                        onClick = onCancel,
                        modifier = Modifier.focusRequester(cancelFocusRequester),
                        interactionSource = cancelInteractionSource,
                    ) {
                        Text(text = "Cancelar")
                    }
                }
                // Confirm only calls onConfirm; the caller both deletes the channel and closes the
                // dialog.
                FocusIndicatorBox(interactionSource = confirmInteractionSource) {
                    Button(
                        onClick = onConfirm,
                        interactionSource = confirmInteractionSource,
                    ) {
                        Text(text = "Eliminar")
                    }
                }
            }
        }
    }
}
