/*
 * Defines the fixed opaque ARGB colors that the theme maps into its dark TV color scheme.
 */
package com.talrenor.app.ui.theme

import androidx.compose.ui.graphics.Color

/** App color palette. */
val BackgroundDark = Color(0xFF0A0A0A)
val SurfaceDark = Color(0xFF1A1A1A)
val AccentRed = Color(0xFFE50914)
val TextPrimary = Color(0xFFFFFFFF)
val TextSecondary = Color(0xFFB3B3B3)
