/*
 * The app's type scale: Silkscreen for display and headline text, Plus Jakarta Sans for titles,
 * body and labels, and JetBrains Mono for figures that should not shift as they change.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.R

/**
 * Each family holds one font resource, so any weight set below is matched against that single
 * file.
 */
private val pixelFontFamily = FontFamily(Font(R.font.silkscreen))
private val bodyFontFamily = FontFamily(Font(R.font.plus_jakarta_sans))

/** Fixed-width digits for move counts and ratings. */
val monoNumberFontFamily = FontFamily(Font(R.font.jetbrains_mono))

/**
 * These are Material 3's default styles. Most styles below copy their size, line height and
 * spacing from them and change only the family, so they follow the defaults.
 */
private val defaults = Typography()

/**
 * displayLarge alone is built from a bare TextStyle and takes nothing else from the default.
 * headlineMedium keeps the default style but sets its own 22 sp size and 28 sp line height.
 */
val Typography = Typography(
    displayLarge = TextStyle(fontFamily = pixelFontFamily, fontSize = 44.sp, lineHeight = 52.sp, letterSpacing = 2.sp),
    displayMedium = defaults.displayMedium.copy(fontFamily = pixelFontFamily),
    displaySmall = defaults.displaySmall.copy(fontFamily = pixelFontFamily),
    headlineLarge = defaults.headlineLarge.copy(fontFamily = pixelFontFamily),
    headlineMedium = defaults.headlineMedium.copy(fontFamily = pixelFontFamily, fontSize = 22.sp, lineHeight = 28.sp),
    headlineSmall = defaults.headlineSmall.copy(fontFamily = pixelFontFamily),
    titleLarge = defaults.titleLarge.copy(fontFamily = bodyFontFamily, fontWeight = FontWeight.Bold),
    titleMedium = defaults.titleMedium.copy(fontFamily = bodyFontFamily, fontWeight = FontWeight.SemiBold),
    titleSmall = defaults.titleSmall.copy(fontFamily = bodyFontFamily, fontWeight = FontWeight.SemiBold),
    bodyLarge = defaults.bodyLarge.copy(fontFamily = bodyFontFamily),
    bodyMedium = defaults.bodyMedium.copy(fontFamily = bodyFontFamily),
    bodySmall = defaults.bodySmall.copy(fontFamily = bodyFontFamily),
    labelLarge = defaults.labelLarge.copy(fontFamily = bodyFontFamily, fontWeight = FontWeight.SemiBold),
    labelMedium = defaults.labelMedium.copy(fontFamily = bodyFontFamily),
    labelSmall = defaults.labelSmall.copy(fontFamily = bodyFontFamily),
)
