package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// ============================================================
// GridShift Semantic Color Extension
// Provides mark-specific colors beyond Material3 ColorScheme
// Consumed via LocalGridShiftColors.current
// ============================================================

/**
 * Semantic colors for GridShift's domain-specific elements.
 * These map to game concepts (marks, accents, panels) rather
 * than generic Material roles, giving precise design control.
 */
data class GridShiftSemanticColors(
    // Mark X palette
    val markX: Color = MarkXColor,
    val markXHighlight: Color = MarkXHighlight,
    val markXSubtle: Color = MarkXSubtle,
    // Mark O palette
    val markO: Color = MarkOColor,
    val markOHighlight: Color = MarkOHighlight,
    val markOSubtle: Color = MarkOSubtle,
    // Accent
    val accent: Color = AccentViolet,
    val accentSubtle: Color = AccentVioletSubtle,
    // Panels & surfaces
    val panelSurface: Color = PanelSurface,
    val panelLow: Color = PanelSurfaceLow,
    val panelHigh: Color = PanelSurfaceHigh,
    // Grid structure
    val gridLineSubtle: Color = GridLineSubtle,
    val gridLineActive: Color = GridLineActive,
    // Tertiary content
    val textMuted: Color = TextMuted,
    val drawBadge: Color = DrawBadgeColor,
)
