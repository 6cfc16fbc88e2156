/*
 * Builds one dark Material3 color scheme and one shape set from the palette constants.
 * GridShiftTheme installs them through MaterialTheme and also provides a GridShiftSemanticColors
 * value through LocalGridShiftColors. Composables inside the theme read Material roles from
 * MaterialTheme and game-specific colors, such as mark tints, from LocalGridShiftColors.current.
 * Both views draw on the same constants, so X mint is also the secondary color and O pink is also
 * tertiary.
 */
package com.example.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp

/**
 * CompositionLocal for [GridShiftSemanticColors].
 * Provided by [GridShiftTheme], consumed throughout the component tree.
 */
val LocalGridShiftColors = staticCompositionLocalOf { GridShiftSemanticColors() }

// ============================================================
// GridShift Dark Color Scheme — Cosmic / Neon Theme
// Maps semantic design tokens to Material3 color roles
// ============================================================

private val GridShiftColorScheme = darkColorScheme(
    // Primary maps to accent violet
    primary = AccentViolet,
    onPrimary = BaseBackground,
    primaryContainer = AccentVioletMuted,
    onPrimaryContainer = TextPrimary,

    // Secondary maps to X mint (recurring visual accent)
    secondary = MarkXColor,
    onSecondary = BaseBackground,
    secondaryContainer = MarkXSubtle,
    onSecondaryContainer = MarkXColor,

    // Tertiary maps to O pink
    tertiary = MarkOColor,
    onTertiary = BaseBackground,
    tertiaryContainer = MarkOSubtle,
    onTertiaryContainer = MarkOColor,

    // Surfaces
    background = BaseBackground,
    onBackground = TextPrimary,
    surface = PanelSurface,
    onSurface = TextPrimary,
    surfaceVariant = PanelSurfaceHigh,
    onSurfaceVariant = TextSecondary,

    // Error
    error = StatusError,
    onError = BaseBackground,

    // Outline
    outline = GridLineActive,
    outlineVariant = GridLineSubtle,

    // Surface containers (Material 3 expressive)
    surfaceContainer = PanelSurface,
    surfaceContainerHigh = PanelSurfaceHigh,
    surfaceContainerHighest = PanelSurfaceHighest,
    surfaceContainerLow = PanelSurfaceLow,
    surfaceContainerLowest = BaseBackground,
)

// ============================================================
// Shapes — Consistent rounded geometry system
// ============================================================
private val GridShiftShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(22.dp),
)

/**
 * GridShift Theme — Premium dark cosmic experience.
 *
 * Design language:
 * - Deep layered dark surfaces (no pure black)
 * - Luminous neon accents with controlled glow
 * - Typography with high legibility on dark backgrounds
 * - Semantic color extensions for game-domain concepts
 * - Material3 expressive surface containers
 */
@Composable
fun GridShiftTheme(
    content: @Composable () -> Unit
) {
    // Created from the constructor defaults only, so it equals the fallback that
    // LocalGridShiftColors yields outside any provider. The theme takes no parameter for passing
    // in a different set.
    val semanticColors = GridShiftSemanticColors()

    // The provider encloses MaterialTheme so that content sees both the semantic colors and the
    // Material scheme. Reading LocalGridShiftColors.current anywhere inside content returns
    // semanticColors.
    CompositionLocalProvider(LocalGridShiftColors provides semanticColors) {
        // GridShiftColorScheme and GridShiftShapes are private file-level values built once, so
        // every call passes the same instances. Typography is a package-level value referenced by
        // name.
        MaterialTheme(
            colorScheme = GridShiftColorScheme,
            typography = Typography,
            shapes = GridShiftShapes,
            content = content
        )
    }
}
