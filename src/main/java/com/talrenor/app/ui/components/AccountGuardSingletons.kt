package com.talrenor.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text

// AccountGuard
internal val accountGuardSettingsLabel: @Composable RowScope.() -> Unit = { Text("Ir a Configuración") }
