/*
 * Shows a labelled text value as a focusable TV card that turns into an editable outlined text
 * field when clicked, and back into the card when the keyboard's Done action fires. A single
 * isEditing flag picks which of the two is composed. A LaunchedEffect keyed on that flag moves
 * focus into the new text field and shows the soft keyboard, then returns focus to the card once
 * editing ends. Every keystroke goes straight to the caller's onValueChange, so the caller owns
 * the value.
 */
package com.talrenor.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.Composable
import androidx.tv.material3.Card
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.talrenor.app.ui.theme.AccentRed
import com.talrenor.app.ui.theme.BackgroundDark
import com.talrenor.app.ui.theme.SurfaceDark
import androidx.compose.material3.MaterialTheme as M3MaterialTheme

@Composable
fun TvEditableField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    var isEditing by remember { mutableStateOf(false) }
    // Tells the effect whether a false isEditing follows an edit session, so focus is not pulled
    // onto the card on first composition.
    var wasEditing by remember { mutableStateOf(false) }
    val displayFocusRequester = remember { FocusRequester() }
    val editFocusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Track when we request keyboard so we can return focus on DONE
    LaunchedEffect(isEditing) {
        if (isEditing) {
            wasEditing = true
            // Focus the field so the keyboard appears
            editFocusRequester.requestFocus()
            // The controller can be null when none is provided; then only focus is requested.
            keyboardController?.show()
        } else if (wasEditing) {
            // The card's requester attaches only once the card composes again, so the request
            // below is wrapped in runCatching in case it runs before that.
            wasEditing = false
            // Return focus to display state
            runCatching { displayFocusRequester.requestFocus() }
        }
    }

    if (isEditing) {
        // The text field comes from material3 rather than TV material, so it gets its own dark
        // scheme using the app's accent as primary.
        M3MaterialTheme(
            colorScheme = darkColorScheme(
                primary = AccentRed,
                background = BackgroundDark,
                surface = SurfaceDark
            )
        ) {
            OutlinedTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = modifier
                    .fillMaxWidth()
                    .focusRequester(editFocusRequester),
                label = { Text(label) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = { isEditing = false }
                )
            )
        }
    } else {
        // The caller's modifier goes on whichever of card or field is showing; editing opens
        // through the TV onClick and through touchClickable.
        Card(
            onClick = { isEditing = true },
            modifier = modifier
                .fillMaxWidth()
                .focusRequester(displayFocusRequester)
                .touchClickable { isEditing = true }
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp)
            ) {
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.secondary
                )
                // A blank value shows a placeholder prompt instead.
                Text(
                    text = value.ifBlank { "Presiona OK para escribir" },
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
    }
}
