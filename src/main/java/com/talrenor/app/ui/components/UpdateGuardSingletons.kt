/*
 * Holds the update prompt's "update now" and "later" button labels as top-level RowScope lambdas.
 */
package com.talrenor.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text

// UpdateGuard
internal val updateGuardUpdateNowLabel: @Composable RowScope.() -> Unit = { Text("Actualizar ahora") }
/**
 * Same receiver form as the update-now label.
 */
internal val updateGuardLaterLabel: @Composable RowScope.() -> Unit = { Text("Más tarde") }
