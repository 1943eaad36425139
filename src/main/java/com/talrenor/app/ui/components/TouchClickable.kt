package com.talrenor.app.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.pointerInput

// The pointer input is keyed on Unit, so the latest onClick is read through rememberUpdatedState
fun Modifier.touchClickable(onClick: () -> Unit): Modifier = composed {
    val currentOnClick by rememberUpdatedState(onClick)
    // Keying on onClick instead would restart the tap detector whenever a new lambda arrives,
    // cancelling any tap in progress.
    pointerInput(Unit) { detectTapGestures { currentOnClick() } }
}
