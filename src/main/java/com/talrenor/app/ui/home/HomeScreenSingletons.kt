/*
 * Keeps one shared row-content lambda that draws a settings icon, an 8dp gap and a label, so every
 * caller reuses the same instance.
 */
package com.talrenor.app.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text

internal object HomeScreenSingletons {

    /**
     * The RowScope receiver lets this lambda fill any row-content slot; the icon has a null
     * contentDescription, so only the Text gives it a label.
     */
    internal val settingsButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Filled.Settings,
            contentDescription = null
        )
        Spacer(Modifier.size(8.dp))
        Text("Configuracion")
    }
}
