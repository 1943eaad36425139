// Stand-in for androidx.tv:tv-material3, which Maven Central does not serve: only the members that
// the app calls, each handing on to Compose Material 3.
package androidx.tv.material3

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalTextStyle

typealias Typography = androidx.compose.material3.Typography

val LocalContentColor: ProvidableCompositionLocal<Color> = androidx.compose.material3.LocalContentColor

fun darkColorScheme(
    primary: Color,
    secondary: Color,
    background: Color,
    onBackground: Color,
    surface: Color,
    onSurface: Color,
): ColorScheme = androidx.compose.material3.darkColorScheme(
    primary = primary,
    secondary = secondary,
    background = background,
    onBackground = onBackground,
    surface = surface,
    onSurface = onSurface,
)

object MaterialTheme {
    val colorScheme: ColorScheme
        @Composable get() = androidx.compose.material3.MaterialTheme.colorScheme
    val typography: Typography
        @Composable get() = androidx.compose.material3.MaterialTheme.typography
}

@Composable
fun MaterialTheme(colorScheme: ColorScheme, typography: Typography, content: @Composable () -> Unit) =
    androidx.compose.material3.MaterialTheme(colorScheme = colorScheme, typography = typography, content = content)

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTextStyle.current,
) = androidx.compose.material3.Text(
    text = text,
    modifier = modifier,
    color = color,
    fontSize = fontSize,
    fontWeight = fontWeight,
    textAlign = textAlign,
    overflow = overflow,
    softWrap = softWrap,
    maxLines = maxLines,
    style = style,
)

@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) = androidx.compose.material3.Icon(imageVector, contentDescription, modifier, tint)

/**
 * Unlike the tv-material3 Button, which scales up and changes colour when focused, this takes
 * Compose Material 3's Button look, with no focus scaling.
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    interactionSource: MutableInteractionSource? = null,
    content: @Composable RowScope.() -> Unit,
) = androidx.compose.material3.Button(
    onClick = onClick,
    modifier = modifier,
    interactionSource = interactionSource,
    content = content,
)

/**
 * Likewise, the tv-material3 Card scales on focus, while the Compose Material 3 Card used here
 * does not.
 */
@Composable
fun Card(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) = androidx.compose.material3.Card(onClick = onClick, modifier = modifier, content = content)

@Composable
fun Switch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    interactionSource: MutableInteractionSource? = null,
) = androidx.compose.material3.Switch(
    checked = checked,
    onCheckedChange = onCheckedChange,
    modifier = modifier,
    interactionSource = interactionSource,
)
