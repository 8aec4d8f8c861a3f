/*
 * Builds a dark and a light Material 3 colour scheme from a small set of named palette values. It
 * wraps content in MaterialTheme using the scheme that matches the system dark-mode setting. The
 * palette is private, so other code reaches these colours only through MaterialTheme.colorScheme.
 * Both schemes set surfaceTint to transparent, so elevated Material surfaces get no tint overlay
 * derived from the primary colour. Any colour role not passed explicitly keeps the library default
 * of darkColorScheme or lightColorScheme.
 */
package ru.bradelin.viewer.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Палитра BradeLin.
private val Graphite = Color(0xFF1D2121)
/**
 * These values feed DarkColors, and each is reused across several roles: Ink serves as
 * onBackground, onSurface and inverseSurface, and Panel serves as both surface and
 * surfaceContainerLow.
 */
private val Panel = Color(0xFF272B2C)
private val Raised = Color(0xFF303536)
private val Ink = Color(0xFFEEF3F1)
private val Muted = Color(0xFFB4BFBA)
private val Accent = Color(0xFF91DAB0)
private val Selected = Color(0xFF2C483A)

/**
 * These values feed LightColors. Graphite and Ink from the dark set become the light inverse
 * surface pair, and Accent and Green swap between primary and inversePrimary in the two schemes.
 */
private val Paper = Color(0xFFF2F3F2)
private val LightInset = Color(0xFFF7F8F7)
private val LightInk = Color(0xFF202623)
private val LightMuted = Color(0xFF59635D)
private val Green = Color(0xFF116B42)
private val LightSelected = Color(0xFFDEEEE3)

/**
 * The dark scheme sets the full surface-container ladder explicitly, from surfaceContainerLowest
 * to surfaceContainerHighest, with surfaceDim equal to the background.
 */
private val DarkColors = darkColorScheme(
    primary = Accent,
    onPrimary = Color(0xFF14261B),
    primaryContainer = Selected,
    onPrimaryContainer = Ink,
    secondary = Muted,
    onSecondary = Graphite,
    secondaryContainer = Raised,
    onSecondaryContainer = Ink,
    background = Graphite,
    onBackground = Ink,
    surface = Panel,
    onSurface = Ink,
    surfaceVariant = Raised,
    onSurfaceVariant = Muted,
    surfaceTint = Color.Transparent,
    surfaceBright = Color(0xFF3B4142),
    surfaceContainerLow = Panel,
    surfaceContainer = Raised,
    surfaceContainerHigh = Color(0xFF363B3C),
    surfaceContainerHighest = Color(0xFF3C4243),
    surfaceContainerLowest = Color(0xFF181B1B),
    surfaceDim = Graphite,
    outline = Color(0xFF929C97),
    outlineVariant = Color(0xFF42494A),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF520E0C),
    errorContainer = Color(0xFF542B2C),
    onErrorContainer = Color(0xFFFFDAD6),
    tertiary = Color(0xFFD8B576),
    onTertiary = Color(0xFF34260F),
    tertiaryContainer = Color(0xFF483820),
    onTertiaryContainer = Color(0xFFF4D8A5),
    inverseSurface = Ink,
    inverseOnSurface = Graphite,
    inversePrimary = Green,
)

/**
 * The light scheme mirrors the dark one role by role. Here primaryContainer and secondaryContainer
 * share LightSelected, and surfaceContainer equals the background.
 */
private val LightColors = lightColorScheme(
    primary = Green,
    onPrimary = Color.White,
    primaryContainer = LightSelected,
    onPrimaryContainer = LightInk,
    secondary = Color(0xFF3E6550),
    onSecondary = Color.White,
    secondaryContainer = LightSelected,
    onSecondaryContainer = LightInk,
    tertiary = Color(0xFF78562B),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFF6E5CB),
    onTertiaryContainer = Color(0xFF39260E),
    background = Paper,
    onBackground = LightInk,
    surface = Color.White,
    onSurface = LightInk,
    surfaceVariant = LightInset,
    onSurfaceVariant = LightMuted,
    surfaceTint = Color.Transparent,
    inverseSurface = Graphite,
    inverseOnSurface = Ink,
    inversePrimary = Accent,
    outline = Color(0xFF78837D),
    outlineVariant = Color(0xFFCFD6D2),
    error = Color(0xFFB3261E),
    onError = Color.White,
    errorContainer = Color(0xFFFCE5E2),
    onErrorContainer = Color(0xFF651714),
    surfaceBright = Color.White,
    surfaceContainerLow = LightInset,
    surfaceContainer = Paper,
    surfaceContainerHigh = Color(0xFFEAEDEA),
    surfaceContainerHighest = Color(0xFFE4E9E5),
    surfaceContainerLowest = Color.White,
    surfaceDim = Color(0xFFE0E5E1),
)

/**
 * Тема BradeLin: тёмная или светлая схема по системной настройке.
 */
@Composable
fun BradeLinTheme(content: @Composable () -> Unit) {
    // The scheme is chosen on each composition from the current system setting, and this function
    // has no parameter to override it.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content,
    )
}
