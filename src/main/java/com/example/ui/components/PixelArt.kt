/*
 * Draws small pixel-art glyphs on Compose canvases from grids of characters. In these grids '.'
 * leaves a cell empty, 'H' takes the highlight colour and any other character takes the base
 * colour. Each renderer fits the grid into the largest centred square of the canvas. PixelMark
 * adds a grow-in animation driven by progress, and PixelPatternCanvas draws the static icons.
 * PixelGridEmblem builds its 7x7 board from row and column tests instead of a pattern.
 */
package com.example.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import com.example.engine.Player
import com.example.ui.theme.LocalGridShiftColors
import kotlin.math.abs
import kotlin.math.min

/**
 * Every pattern has nine rows of nine characters. The renderers read the width from the first row
 * only, so all rows must be that long.
 */
private val PIXEL_X_PATTERN = listOf(
    "HH.....HH",
    "HXX...XXH",
    ".XXH.HXX.",
    "..XXXXX..",
    "...XXX...",
    "..XXXXX..",
    ".XXX.XXX.",
    "XXX...XXX",
    "XX.....XX"
)

private val PIXEL_O_PATTERN = listOf(
    "..HHHHH..",
    ".HXXXXXH.",
    "HXX...XXH",
    "XX.....XX",
    "XX.....XX",
    "XX.....XX",
    "XXX...XXX",
    ".XXXXXXX.",
    "..XXXXX.."
)

private val PIXEL_CROWN_PATTERN = listOf(
    ".........",
    ".H.....H.",
    ".XH.H.HX.",
    ".XXHXHXX.",
    ".XXXXXXX.",
    ".XXXXXXX.",
    ".HHHHHHH.",
    ".XXXXXXX.",
    "........."
)

private val PIXEL_DRAW_PATTERN = listOf(
    ".........",
    ".........",
    ".HHHHHHH.",
    ".XXXXXXX.",
    ".........",
    ".HHHHHHH.",
    ".XXXXXXX.",
    ".........",
    "........."
)

private val PIXEL_LOCK_PATTERN = listOf(
    "...HHH...",
    "..H...H..",
    "..X...X..",
    ".HHHHHHH.",
    ".XXXXXXX.",
    ".XXX.XXX.",
    ".XXXXXXX.",
    ".XXXXXXX.",
    "........."
)

@Composable
fun PixelMark(
    player: Player,
    modifier: Modifier = Modifier,
    progress: Float = 1f,
    alpha: Float = 1f,
    color: Color? = null
) {
    val colors = LocalGridShiftColors.current
    // A non-null color replaces both the base and the highlight colour, so the whole mark draws in
    // one flat colour.
    val markColor = color ?: if (player == Player.X) colors.markX else colors.markO
    val highlightColor = color ?: if (player == Player.X) colors.markXHighlight else colors.markOHighlight
    
    // Any player other than X gets the O pattern.
    val pattern = if (player == Player.X) PIXEL_X_PATTERN else PIXEL_O_PATTERN
    
    Canvas(modifier = modifier) {
        val clampedProgress = progress.coerceIn(0f, 1f)
        // Progress is clamped, but alpha is not, so only alpha at or below zero skips drawing
        // here.
        if (clampedProgress <= 0f || alpha <= 0f) return@Canvas
        
        val rows = pattern.size
        val cols = pattern[0].length
        
        // Square size
        val minDim = min(size.width, size.height)
        // The cell size is based on the row count for both axes, which keeps cells square. For
        // example, a 180x90 canvas gives minDim 90, pixelSize 10, startX 45 and startY 0.
        val pixelSize = minDim / rows.toFloat()
        val startX = (size.width - minDim) / 2f
        val startY = (size.height - minDim) / 2f
        
        val centerRow = (rows - 1) / 2f
        val centerCol = (cols - 1) / 2f
        // For a 9x9 pattern, centerRow and centerCol are both 4, so totalDist is 8.
        val totalDist = centerRow + centerCol // Manhattan distance from the center to a corner
        
        for (r in 0 until rows) {
            val rowStr = pattern[r]
            for (c in 0 until cols) {
                val char = rowStr[c]
                if (char != '.') {
                    // Calculate symmetric distance from center to create an animated grow effect starting at the center!
                    val dist = (abs(r - centerRow) + abs(c - centerCol)) / totalDist
                    val weightRange = 0.45f // Stagger range over 45% of animation duration
                    val delay = dist * weightRange
                    val maxAvailable = 1f - delay
                    // Each cell animates over the window from delay to 1. A corner cell has delay
                    // 0.45, so at progress 0.725 it gets 0.275 / 0.55 = 0.5. The centre cell has
                    // delay 0 and simply follows progress. maxAvailable never drops below 0.55,
                    // and every cell reaches 1 when progress is 1.
                    val localProgress = ((clampedProgress - delay) / maxAvailable).coerceIn(0f, 1f)
                    
                    if (localProgress <= 0f) continue
                    
                    // Scale the square by its local progress
                    val drawSize = pixelSize * localProgress
                    // The padding keeps each shrunken square centred in its cell.
                    val padding = (pixelSize - drawSize) / 2f
                    
                    val pixelColor = if (char == 'H') highlightColor else markColor
                    // Each cell fades in on the same local progress that scales it, multiplied by
                    // the caller's alpha.
                    val pixelAlpha = alpha * localProgress
                    
                    drawRect(
                        color = pixelColor.copy(alpha = pixelAlpha),
                        topLeft = Offset(
                            x = startX + c * pixelSize + padding,
                            y = startY + r * pixelSize + padding
                        ),
                        size = Size(drawSize + 0.4f, drawSize + 0.4f) // slight overlap between neighbouring pixels
                    )
                }
            }
        }
    }
}

@Composable
fun PixelCrownIcon(
    baseColor: Color,
    highlightColor: Color,
    modifier: Modifier = Modifier
) {
    PixelPatternCanvas(PIXEL_CROWN_PATTERN, baseColor, highlightColor, modifier)
}

@Composable
fun PixelDrawIcon(
    color: Color,
    modifier: Modifier = Modifier
) {
    // The highlight is the same colour with its alpha scaled to 85 percent, so 'H' rows look
    // slightly lighter.
    PixelPatternCanvas(PIXEL_DRAW_PATTERN, color, color.copy(alpha = (color.alpha * 0.85f).coerceIn(0f, 1f)), modifier)
}

@Composable
fun PixelLockIcon(
    color: Color,
    modifier: Modifier = Modifier
) {
    // Passing one colour twice makes 'H' and other cells look identical.
    PixelPatternCanvas(PIXEL_LOCK_PATTERN, color, color, modifier)
}

@Composable
fun PixelPatternCanvas(
    pattern: List<String>,
    baseColor: Color,
    highlightColor: Color,
    modifier: Modifier = Modifier
) {
    // The pattern needs at least one row, because its width is read from pattern[0]. Cells draw at
    // full size with the given colours and no animation.
    Canvas(modifier = modifier) {
        val rows = pattern.size
        val cols = pattern[0].length
        
        val minDim = min(size.width, size.height)
        val pixelSize = minDim / rows.toFloat()
        val startX = (size.width - minDim) / 2f
        val startY = (size.height - minDim) / 2f
        
        for (r in 0 until rows) {
            val rowStr = pattern[r]
            for (c in 0 until cols) {
                val char = rowStr[c]
                if (char != '.') {
                    val pixelColor = if (char == 'H') highlightColor else baseColor
                    // The extra 0.4 added to the size makes neighbouring rects overlap, so no
                    // seams show between cells.
                    drawRect(
                        color = pixelColor,
                        topLeft = Offset(
                            x = startX + c * pixelSize,
                            y = startY + r * pixelSize
                        ),
                        size = Size(pixelSize + 0.4f, pixelSize + 0.4f)
                    )
                }
            }
        }
    }
}

@Composable
fun PixelGridEmblem(modifier: Modifier = Modifier) {
    val colors = LocalGridShiftColors.current
    Canvas(modifier = modifier) {
        val cols = 7
        val rows = 7
        val minDim = min(size.width, size.height)
        val pixelSize = minDim / cols.toFloat()
        val startX = (size.width - minDim) / 2f
        val startY = (size.height - minDim) / 2f
        
        for (r in 0 until rows) {
            for (c in 0 until cols) {
                val isBoundary = r == 0 || r == rows - 1 || c == 0 || c == cols - 1
                // Rows and columns 0, 2, 4 and 6 become lines, which leaves cells 1, 3 and 5 open
                // as a 3x3 board. The marks drawn afterwards fill cells (1,1), (5,5) and (3,3).
                val isCenterLines = r == 2 || r == 4 || c == 2 || c == 4
                
                if (isBoundary || isCenterLines) {
                    // Where a cell is both boundary and centre line, the boundary test wins, so
                    // the whole outer frame uses the accent colour.
                    val borderColor = if (isBoundary) colors.accent else colors.gridLineActive
                    drawRect(
                        color = borderColor,
                        topLeft = Offset(startX + c * pixelSize, startY + r * pixelSize),
                        size = Size(pixelSize + 0.4f, pixelSize + 0.4f)
                    )
                }
            }
        }
        
        // Draw pixel marks inside the grid
        // X top-left cell
        drawRect(colors.markX, Offset(startX + 1 * pixelSize, startY + 1 * pixelSize), Size(pixelSize + 0.4f, pixelSize + 0.4f))
        // O bottom-right cell
        drawRect(colors.markO, Offset(startX + 5 * pixelSize, startY + 5 * pixelSize), Size(pixelSize + 0.4f, pixelSize + 0.4f))
        // Accent Center
        drawRect(colors.accent, Offset(startX + 3 * pixelSize, startY + 3 * pixelSize), Size(pixelSize + 0.4f, pixelSize + 0.4f))
    }
}
