/*
 * Wraps app content in a TV Material theme built from the palette colors and default typography,
 * then sets the inherited content color inside that theme.
 */
package com.talrenor.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Typography
import androidx.tv.material3.darkColorScheme

/**
 * Color slots not named here keep the darkColorScheme defaults, and secondary reuses the gray text
 * color.
 */
private val TvColorScheme = darkColorScheme(
    primary = AccentRed,
    secondary = TextSecondary,
    background = BackgroundDark,
    onBackground = TextPrimary,
    surface = SurfaceDark,
    onSurface = TextPrimary,
)

/**
 * The library's default type scale, with no font or size overrides.
 */
private val TvTypography = Typography()

/** Dark theme for the app; content defaults to the on-background color. */
@Composable
fun IPTVFireTVTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = TvColorScheme,
        typography = TvTypography
    ) {
        CompositionLocalProvider(LocalContentColor provides TvColorScheme.onBackground) {
            content()
        }
    }
}
