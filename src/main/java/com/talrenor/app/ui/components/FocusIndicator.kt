/*
 * Wraps any content in a box that shows a red glow and red border only while the given interaction
 * source reports focus. Focus state comes solely from that source; the box itself is not
 * focusable.
 */
package com.talrenor.app.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.talrenor.app.ui.theme.AccentRed

/**
 * The interaction source must be the one the focusable content or modifier emits into, or the
 * indicator never turns on.
 */
@Composable
fun FocusIndicatorBox(
    interactionSource: MutableInteractionSource,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Recomposes whenever focus interactions arrive on the source, switching between the focused
    // and unfocused styling.
    val isFocused by interactionSource.collectIsFocusedAsState()
    // One shape is shared so the shadow and border corners line up.
    val shape = RoundedCornerShape(8.dp)
    // The border is always 3dp wide and only turns transparent when unfocused, so the layout size
    // stays the same when focus changes; the 4dp padding keeps content clear of the border.
    Box(
        modifier = modifier
            .then(
                if (isFocused) Modifier.shadow(
                    elevation = 12.dp,
                    shape = shape,
                    ambientColor = AccentRed,
                    spotColor = AccentRed
                ) else Modifier
            )
            .border(
                width = 3.dp,
                color = if (isFocused) AccentRed else Color.Transparent,
                shape = shape
            )
            .padding(4.dp),
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}
