package com.talrenor.app.ui.channellist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text

// Button contents used by the channel list screen.
internal val lambda1: @Composable RowScope.() -> Unit = { Text("Volver") }

internal val lambda2: @Composable RowScope.() -> Unit = { Text("Editar") }

internal val lambda3: @Composable RowScope.() -> Unit = { Text("Eliminar") }

internal val lambda4: @Composable RowScope.() -> Unit = { Text("Cancelar") }

/**
 * Same text as lambda3 but a separate value, so editing one label leaves the other unchanged.
 */
internal val lambda5: @Composable RowScope.() -> Unit = { Text("Eliminar") }
