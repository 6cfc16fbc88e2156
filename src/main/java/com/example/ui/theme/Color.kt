/*
 * Holds the app's fixed palette as top-level Color constants written as 0xAARRGGBB, where the top
 * byte is alpha. Theme.kt maps them into Material3 color roles, and GridShiftSemanticColors uses
 * them as constructor defaults, so editing a value here changes both at once.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// ============================================================
// GridShift — Premium Cosmic / Neon Visual Language
// Dark elegant surfaces, layered cosmic depth, neon accents
// ============================================================

// === Backgrounds — Deep cosmic layers ===
val BaseBackground = Color(0xFF10121C)          // Deepest space
val PanelSurface = Color(0xFF20263A)             // Glass panel base
val PanelSurfaceLow = Color(0xFF171B2A)          // Subtle variant
val PanelSurfaceHigh = Color(0xFF29314A)         // Elevated surfaces
/**
 * Backs surfaceContainerHighest in the Material scheme and is the lightest of the panel tones.
 */
val PanelSurfaceHighest = Color(0xFF323B58)      // Top-level cards

// === Accent — Luminous violet with soft glow ===
val AccentViolet = Color(0xFF8B7CFF)             // Primary accent — bright neon violet
val AccentVioletMuted = Color(0xFF5D52B8)         // Muted variant for backgrounds
/**
 * Shares its RGB with AccentViolet and differs only in the alpha byte, so a change to the accent
 * hue must be made in both values.
 */
val AccentVioletSubtle = Color(0x2E8B7CFF)        // 18% opacity for glow fills

// === Matchmark Colors -- Vivid but refined ===
val MarkXColor = Color(0xFF55E6A5)               // Neon mint — X mark
val MarkXHighlight = Color(0xFF8FF2C6)            // Lighter glow for X
/**
 * Same RGB as MarkXColor with alpha 0x26, so it tints whatever lies beneath instead of covering
 * it; MarkOSubtle follows the same pattern against MarkOColor.
 */
val MarkXSubtle = Color(0x2655E6A5)               // X fill overlay

val MarkOColor = Color(0xFFFF7799)               // Warm luminous pink — O mark
val MarkOHighlight = Color(0xFFFFA8BE)            // Lighter glow for O
val MarkOSubtle = Color(0x26FF7799)               // O fill overlay

// === Text — Refined hierarchy ===
val TextPrimary = Color(0xFFF2F4FF)              // Ultra-light lavender white
val TextSecondary = Color(0xFF9BA4C4)             // Mid-tone cosmic blue-grey
val TextMuted = Color(0xFF687194)                 // Tertiary — de-emphasised

// === Structural Lines ===
val GridLineSubtle = Color(0xFF2D3550)            // Gossamer separator dividers
val GridLineActive = Color(0xFF47537A)            // Active grid lines and outlines

// === Status ===
val StatusError = Color(0xFFFF6B8B)               // Warm alert red
/**
 * Used only as the drawBadge default in GridShiftSemanticColors and has no Material role.
 */
val DrawBadgeColor = Color(0xFF8E98BA)            // Soft grey-blue for draw
