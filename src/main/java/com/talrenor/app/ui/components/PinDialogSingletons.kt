/*
 * Holds the PIN dialog's enter and cancel button labels as top-level RowScope lambdas.
 */
package com.talrenor.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text

// PinDialog
internal val pinDialogEnterLabel: @Composable RowScope.() -> Unit = { Text("Entrar") }
/**
 * Same RowScope receiver form as the enter label.
 */
internal val pinDialogCancelLabel: @Composable RowScope.() -> Unit = { Text("Cancelar") }
