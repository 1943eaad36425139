package com.talrenor.app.ui.channellist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text

// Button contents used by the channel list screen.
internal val channelListBackLabel: @Composable RowScope.() -> Unit = { Text("Volver") }

internal val channelListEditLabel: @Composable RowScope.() -> Unit = { Text("Editar") }

internal val channelListDeleteLabel: @Composable RowScope.() -> Unit = { Text("Eliminar") }

internal val channelListCancelLabel: @Composable RowScope.() -> Unit = { Text("Cancelar") }

/**
 * Same text as channelListDeleteLabel but a separate value, so editing one label leaves the other
 * unchanged.
 */
internal val channelListConfirmDeleteLabel: @Composable RowScope.() -> Unit = { Text("Eliminar") }
