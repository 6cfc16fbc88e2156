/*
 * Draws an Ultimate Tic-Tac-Toe board as nine small-board sectors, each holding nine clickable
 * cells, with animated win lines and a confetti burst on top. UltimateGameBoard reads the game
 * state, works out for each sector whether it is playable or the active one, and passes one shared
 * pulsing alpha down to SmallBoardSector. SmallBoardSector renders a BoardCell for each cell and
 * passes clicks upward with the board coordinates added. Small-board wins and the macro win both
 * use drawSteppedPixelBeam, at different block sizes. Animation progress lives in Animatables that
 * LaunchedEffects restart from zero whenever the game status or win line changes.
 */
package com.example.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.engine.GameStatus
import com.example.engine.GridCoord
import com.example.engine.Player
import com.example.engine.SmallBoardState
import com.example.engine.SmallBoardStatus
import com.example.engine.UltimateGameState
import com.example.engine.WinLine
import com.example.ui.localization.appString
import com.example.ui.theme.LocalGridShiftColors
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Ultimate Tic-Tac-Toe board: a 3×3 grid of small boards.
 *
 * Active-board pulse: the active sector's border alpha pulses 0.68 ↔ 1.0 on a
 * FastOutSlowIn loop; a winning macro line sweeps in, followed by a confetti burst.
 */
@Composable
fun UltimateGameBoard(
    gameState: UltimateGameState,
    onCellClick: (boardRow: Int, boardCol: Int, cellRow: Int, cellCol: Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalGridShiftColors.current

    // One infinite transition drives the pulse for every sector, so all highlighted borders
    // brighten and dim in step.
    val infiniteTransition = rememberInfiniteTransition(label = "active_board_pulse")
    // Runs 0.68 to 1.0 in 950 ms, then back in reverse, so one full bright-dim cycle takes 1900
    // ms.
    val borderPulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.68f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 950, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "active_pulse_alpha",
    )

    // Remembered so progress survives recomposition. Only the effect below writes these values;
    // the overlay only reads them.
    val macroWinProgress = remember { Animatable(0f) }
    val macroConfettiProgress = remember { Animatable(0f) }
    // Keyed on status and macro line, so a new result cancels any running sequence and starts it
    // again from zero.
    LaunchedEffect(gameState.gameStatus, gameState.winningMacroLine) {
        if (gameState.winningMacroLine != null) {
            macroWinProgress.snapTo(0f)
            macroConfettiProgress.snapTo(0f)
            // animateTo suspends, so the 480 ms beam finishes before the 1200 ms confetti starts;
            // the whole sequence takes about 1.7 s.
            macroWinProgress.animateTo(1f, tween(480, easing = FastOutSlowInEasing))
            macroConfettiProgress.animateTo(1f, tween(1200, easing = LinearEasing))
        } else {
            // Resets both values when the line clears, so a later win replays from the start
            // instead of showing a finished line.
            macroWinProgress.snapTo(0f)
            macroConfettiProgress.snapTo(0f)
        }
    }

    // Forces left-to-right layout so column 0 is always on the left, matching the grid indices and
    // the overlay's x coordinates, even under a right-to-left locale.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Box(
            modifier = modifier
                .aspectRatio(1f)
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surfaceContainerLow)
                .border(1.5.dp, colors.gridLineSubtle, RoundedCornerShape(16.dp))
                .padding(8.dp)
                .testTag("ultimate_board"),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                // Rows and columns share weight 1 with 7 dp gaps, so the nine sectors are equal
                // squares inside the square, padded box.
                for (boardRow in 0 until 3) {
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                    ) {
                        for (boardCol in 0 until 3) {
                            val smallBoard = gameState.boardAt(boardRow, boardCol)
                            val isPlayable = gameState.isBoardPlayable(boardRow, boardCol)
                            // Playable and active are separate flags: several boards can be
                            // playable, but only the one equal to activeBoard is marked active,
                            // and only while the game is in progress.
                            val isActiveBoard =
                                gameState.gameStatus == GameStatus.IN_PROGRESS &&
                                    gameState.activeBoard == GridCoord(boardRow, boardCol)

                            // The cell callback captures this loop's boardRow and boardCol,
                            // turning the sector's two-argument click into the four-argument
                            // onCellClick.
                            SmallBoardSector(
                                state = smallBoard,
                                gameState = gameState,
                                isPlayable = isPlayable,
                                isActiveBoard = isActiveBoard,
                                borderPulseAlpha = borderPulseAlpha,
                                onCellClick = { cellRow, cellCol ->
                                    onCellClick(boardRow, boardCol, cellRow, cellCol)
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight(),
                            )
                        }
                    }
                }
            }

            val macroLine = gameState.winningMacroLine
            // Drawn after the grid in the same Box, so the macro beam and confetti paint over
            // every sector. Nothing is shown while the game is still in progress, even if a line
            // exists.
            if (macroLine != null && gameState.gameStatus != GameStatus.IN_PROGRESS) {
                // Only WON_X selects markX; any other ended status that has a macro line gets
                // markO.
                val macroWinnerColor = when (gameState.gameStatus) {
                    GameStatus.WON_X -> colors.markX
                    else -> colors.markO
                }
                MacroVictoryOverlay(
                    line = macroLine,
                    progress = macroWinProgress.value,
                    confettiProgress = macroConfettiProgress.value,
                    winnerColor = macroWinnerColor,
                    confettiColor = colors.accent,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}

// ─── Small board sector ─────────────────────────────────────────────────────

@Composable
private fun SmallBoardSector(
    state: SmallBoardState,
    gameState: UltimateGameState,
    isPlayable: Boolean,
    isActiveBoard: Boolean,
    borderPulseAlpha: Float,
    onCellClick: (Int, Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalGridShiftColors.current
    // The active sector's border takes the colour of the player whose turn it is.
    val activePlayer = gameState.currentTurn
    val promptColor = if (activePlayer == Player.X) colors.markX else colors.markO

    // First match wins: a closed board is always dim even if it is active, then active is
    // brightest, then playable; all others match closed.
    val sectorContainer by animateColorAsState(
        targetValue = when {
            state.isClosed() -> colors.panelLow
            isActiveBoard -> colors.panelHigh
            isPlayable -> colors.panelSurface
            else -> colors.panelLow
        },
        animationSpec = tween(220),
        label = "sector_bg",
    )

    // Board results take priority over highlighting, so a won or drawn board never pulses. Only
    // the active and playable branches read borderPulseAlpha.
    val sectorBorderColor: Color = when {
        state.status == SmallBoardStatus.WON_X -> colors.markX.copy(alpha = 0.55f)
        state.status == SmallBoardStatus.WON_O -> colors.markO.copy(alpha = 0.55f)
        state.status == SmallBoardStatus.DRAW -> colors.drawBadge.copy(alpha = 0.35f)
        isActiveBoard -> promptColor.copy(alpha = borderPulseAlpha)
        // Playable but not active borders pulse at a lower alpha: 0.68×0.65≈0.44 up to 0.65.
        isPlayable -> colors.accent.copy(alpha = borderPulseAlpha * 0.65f)
        else -> colors.gridLineSubtle.copy(alpha = 0.45f)
    }
    // Fades between border states over 200 ms; the pulse is already a per-frame value, so it
    // passes through almost unchanged.
    val animatedBorder by animateColorAsState(
        targetValue = sectorBorderColor,
        animationSpec = tween(200),
        label = "sector_border",
    )
    // Thicker borders for active (2.2 dp) and playable (1.5 dp) sectors add a cue besides colour.
    val borderWidth = when {
        isActiveBoard -> 2.2.dp
        isPlayable -> 1.5.dp
        else -> 1.0.dp
    }

    val winLineDraw = remember { Animatable(0f) }
    // Restarts the 260 ms sweep when this board's status or line changes and clears it otherwise,
    // in the same way as the macro effect.
    LaunchedEffect(state.status, state.winningLine) {
        if (state.winningLine != null) {
            winLineDraw.snapTo(0f)
            winLineDraw.animateTo(
                targetValue = 1f,
                animationSpec = tween(260, easing = FastOutSlowInEasing),
            )
        } else {
            winLineDraw.snapTo(0f)
        }
    }

    // Only used in the AnimatedVisibility condition below: after closing, the veil appears once
    // this value passes 0.01. Reopening sets isClosed false, which hides it at once.
    val lockVeilAlpha by animateFloatAsState(
        targetValue = if (state.isClosed()) 1f else 0f,
        animationSpec = tween(240),
        label = "board_locked_veil",
    )
    // Priority order: closed 0.25, then any ended game 0.72 even for open boards, then playable
    // 1.0, otherwise 0.42.
    val sectorAlpha by animateFloatAsState(
        targetValue = when {
            state.isClosed() -> 0.25f
            gameState.gameStatus.isEnded() -> 0.72f
            isPlayable -> 1f
            else -> 0.42f
        },
        animationSpec = tween(200),
        label = "board_content_alpha",
    )

    val cellGridColor = if (isPlayable) colors.gridLineActive else colors.gridLineSubtle

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(sectorContainer)
            .border(borderWidth, animatedBorder, RoundedCornerShape(10.dp))
            .padding(4.dp)
            .testTag("sector_${state.coord.row}_${state.coord.col}"),
        contentAlignment = Alignment.TopStart,
    ) {
        // The alpha layer wraps only the cell grid. The win line and lock veil are later children
        // of the Box, so sectorAlpha does not fade them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = sectorAlpha },
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            for (cellRow in 0 until 3) {
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    for (cellCol in 0 until 3) {
                        val cellValue = state.cellAt(cellRow, cellCol)
                        val lastMove = gameState.lastMove
                        // A cell is the last move only if both its board coordinate and its cell
                        // coordinate match, because the same cell position appears in all nine
                        // boards.
                        val isLastMoveCell =
                            lastMove != null &&
                                lastMove.boardCoord == state.coord &&
                                lastMove.cellCoord == GridCoord(cellRow, cellCol)
                        BoardCell(
                            value = cellValue,
                            isLastMove = isLastMoveCell,
                            isActive = isPlayable,
                            borderColor = cellGridColor,
                            boardRow = state.coord.row,
                            boardCol = state.coord.col,
                            cellRow = cellRow,
                            cellCol = cellCol,
                            onClick = { onCellClick(cellRow, cellCol) },
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight(),
                        )
                    }
                }
            }
        }

        val winLineLocal = state.winningLine
        // The small win line is drawn only for WON_X or WON_O; a line paired with DRAW or OPEN is
        // ignored.
        if (
            winLineLocal != null &&
            (state.status == SmallBoardStatus.WON_X || state.status == SmallBoardStatus.WON_O)
        ) {
            val winColor = if (state.status == SmallBoardStatus.WON_X) colors.markX else colors.markO
            PixelWinLineCanvas(
                line = winLineLocal,
                progress = winLineDraw.value,
                color = winColor.copy(alpha = 0.65f),
                modifier = Modifier.fillMaxSize(),
            )
        }

        // Locked board — minimal, center large mark only
        AnimatedVisibility(
            visible = state.isClosed() && lockVeilAlpha > 0.01f,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(tween(200)) + scaleIn(
                initialScale = 0.65f,
                animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
            ),
            exit = fadeOut(tween(150)),
        ) {
            // A 0.68-alpha background covers the dimmed cells so the large result mark in the
            // centre stands out.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(7.dp))
                    .background(MaterialTheme.colorScheme.background.copy(alpha = 0.68f)),
                contentAlignment = Alignment.Center,
            ) {
                when (state.status) {
                    SmallBoardStatus.WON_X -> PixelMark(
                        player = Player.X,
                        modifier = Modifier
                            .fillMaxSize(0.62f)
                            .aspectRatio(1f),
                    )
                    SmallBoardStatus.WON_O -> PixelMark(
                        player = Player.O,
                        modifier = Modifier
                            .fillMaxSize(0.62f)
                            .aspectRatio(1f),
                    )
                    SmallBoardStatus.DRAW -> PixelDrawIcon(
                        color = colors.drawBadge,
                        modifier = Modifier
                            .fillMaxSize(0.5f)
                            .aspectRatio(1f),
                    )
                    // An open board cannot reach here while the veil is shown, because visibility
                    // needs isClosed; the branch keeps the when exhaustive.
                    SmallBoardStatus.OPEN -> Unit
                }

                // Tiny lock — corner, not a blocking badge
                PixelLockIcon(
                    color = colors.textMuted.copy(alpha = 0.8f),
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(3.dp)
                        .size(11.dp),
                )
            }
        }
    }
}

// ─── Cell ───────────────────────────────────────────────────────────────────

@Composable
private fun BoardCell(
    value: Player?,
    isLastMove: Boolean,
    isActive: Boolean,
    borderColor: Color,
    boardRow: Int,
    boardCol: Int,
    cellRow: Int,
    cellCol: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalGridShiftColors.current
    // LaunchedEffect also runs when the cell first enters composition, so an existing mark still
    // replays from 0.15; this initial value only affects the frame before the effect starts.
    val markAnim = remember { Animatable(if (value != null) 1f else 0f) }

    LaunchedEffect(value) {
        if (value == null) {
            markAnim.snapTo(0f)
        } else {
            // Starts at 0.15 rather than 0, so the mark is visible at once. With a damping ratio
            // below 1 the spring overshoots past 1 before settling.
            markAnim.snapTo(0.15f)
            markAnim.animateTo(
                targetValue = 1f,
                animationSpec = spring(
                    dampingRatio = 0.62f,
                    stiffness = 460f,
                ),
            )
        }
    }

    // The last-move tint wins over everything else; an empty cell in a playable board is lighter;
    // other cells get the dim default.
    val cellBackground = when {
        isLastMove && value == Player.X -> colors.markXSubtle
        isLastMove && value == Player.O -> colors.markOSubtle
        isActive && value == null -> MaterialTheme.colorScheme.surfaceContainerHighest.copy(alpha = 0.35f)
        else -> MaterialTheme.colorScheme.surfaceContainerLowest.copy(alpha = 0.45f)
    }

    // X and O are literal glyphs; only the empty label comes from string resources.
    val valueLabel = when (value) {
        null -> appString(R.string.cell_empty)
        Player.X -> "X"
        Player.O -> "O"
    }
    // Indices are shifted to one-based for speech: board (0,2), cell (1,1) reads as 1, 3, 2, 2.
    val description = appString(
        R.string.cd_cell_desc,
        boardRow + 1, boardCol + 1,
        cellRow + 1, cellCol + 1,
        valueLabel,
    )

    // Every cell is clickable, including filled cells and cells in boards that are not playable.
    // The click goes to onCellClick unfiltered, so the caller decides whether the move is legal.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(cellBackground)
            .border(
                width = 0.75.dp,
                color = if (isLastMove) colors.accent.copy(alpha = 0.65f) else borderColor.copy(alpha = 0.55f),
                shape = RoundedCornerShape(4.dp),
            )
            .clickable(
                onClick = onClick,
                role = Role.Button,
            )
            .semantics { this.contentDescription = description }
            .testTag("cell_${boardRow}_${boardCol}_${cellRow}_${cellCol}"),
        contentAlignment = Alignment.Center,
    ) {
        if (value != null) {
            PixelMark(
                player = value,
                modifier = Modifier
                    .fillMaxSize(0.72f)
                    .aspectRatio(1f),
                progress = markAnim.value,
            )
        }
        // A 3.5 dp accent square in the bottom-right corner marks the last move alongside the
        // tinted background.
        if (isLastMove) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(2.dp)
                    .size(3.5.dp)
                    .background(colors.accent),
            )
        }
    }
}

// ─── Pixel winning line ─────────────────────────────────────────────────────

@Composable
private fun PixelWinLineCanvas(
    line: WinLine,
    progress: Float,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        // Nothing is drawn before the sweep starts, so a zero-progress line leaves no stray block
        // at the start cell.
        if (progress <= 0f) return@Canvas

        // Only the end coordinates are used; the beam is a straight segment between the centres of
        // the first and last cells. Column 0 maps to x = cellW×0.5.
        val first = line.coords.first()
        val last = line.coords.last()
        val cellW = size.width / 3f
        val cellH = size.height / 3f
        val startCenter = Offset(
            cellW * (first.col + 0.5f),
            cellH * (first.row + 0.5f),
        )
        val endCenter = Offset(
            cellW * (last.col + 0.5f),
            cellH * (last.row + 0.5f),
        )
        // Block size is one eighteenth of the shorter side, at least 3 px: a 180 px sector gives
        // 10 px blocks.
        drawSteppedPixelBeam(
            start = startCenter,
            end = endCenter,
            progress = progress,
            pixelBlockSize = (size.minDimension / 18f).coerceAtLeast(3f),
            color = color,
        )
    }
}

/**
 * Stamps square blocks along the segment from start to end as far as progress, snapping each block
 * to a grid of pixelBlockSize so the line looks stepped.
 */
private fun DrawScope.drawSteppedPixelBeam(
    start: Offset,
    end: Offset,
    progress: Float,
    pixelBlockSize: Float,
    color: Color,
) {
    val dx = end.x - start.x
    val dy = end.y - start.y
    val length = sqrt(dx * dx + dy * dy)
    // A zero-length segment returns early, which also keeps length/stampStep below from dividing
    // by zero.
    if (length <= 0f) return

    // Stamps are 0.72 of a block apart, so neighbouring blocks overlap and leave no gaps.
    val stampStep = pixelBlockSize * 0.72f
    // Example: a 10 px block gives a 7.2 px step; a diagonal of length ≈169.7 at progress 0.5
    // gives 84.85/7.2 → 11. The minimum of 1 means at least two stamps as soon as progress is
    // positive.
    val totalSteps = (length * progress / stampStep).toInt().coerceAtLeast(1)

    for (i in 0..totalSteps) {
        // t is step i over the full-length step count (169.7/7.2≈23.57), clamped to progress. With
        // 11 steps at progress 0.5, the last t ≈0.467.
        val t = (i / (length / stampStep)).coerceIn(0f, progress)
        val x = start.x + dx * t
        val y = start.y + dy * t
        // toInt truncates toward zero, which equals flooring for the positive coordinates here.
        // x=37 with a 10 px block gives 30−5=25, so the block spans 25–35. Stamps that land in the
        // same grid cell overdraw one square.
        drawRect(
            color = color,
            topLeft = Offset(
                (x / pixelBlockSize).toInt() * pixelBlockSize - pixelBlockSize / 2f,
                (y / pixelBlockSize).toInt() * pixelBlockSize - pixelBlockSize / 2f,
            ),
            size = Size(pixelBlockSize, pixelBlockSize),
        )
    }
}

// ─── Pixel macro-victory overlay ─────────────────────────────────────────────

@Composable
private fun MacroVictoryOverlay(
    line: WinLine,
    progress: Float,
    confettiProgress: Float,
    winnerColor: Color,
    confettiColor: Color,
    modifier: Modifier = Modifier,
) {
    // The 28 confetti parameters are computed once for each macro line and reused on every frame
    // instead of being rebuilt while drawing.
    val confettiBlocks = remember(line) {
        buildList {
            // Each entry is (angle, distance factor, size factor) to colour variant. For i=7:
            // angle = π/2 + 0.17 ≈ 1.741 rad, distance 0.25+2×0.14=0.53, size 0.018+0.008=0.026,
            // variant 1.
            repeat(28) { i ->
                add(
                    Triple(
                        i / 28f * (2f * Math.PI.toFloat()) + (i % 3) * 0.17f,
                        0.25f + (i % 5) * 0.14f,
                        0.018f + (i % 3) * 0.008f,
                    ) to i % 3,
                )
            }
        }
    }

    Canvas(modifier = modifier) {
        val first = line.coords.first()
        val last = line.coords.last()
        val cellW = size.width / 3f
        val cellH = size.height / 3f
        val startCenter = Offset(
            cellW * (first.col + 0.5f),
            cellH * (first.row + 0.5f),
        )
        val endCenter = Offset(
            cellW * (last.col + 0.5f),
            cellH * (last.row + 0.5f),
        )

        // The macro beam uses one thirty-sixth of the board's shorter side, at least 6 px: 10 px
        // on a 360 px board. That makes it finer than a sector's line relative to its canvas.
        drawSteppedPixelBeam(
            start = startCenter,
            end = endCenter,
            progress = progress,
            pixelBlockSize = (size.minDimension / 36f).coerceAtLeast(6f),
            color = winnerColor.copy(alpha = 0.92f),
        )

        // Confetti is drawn only while progress is inside this band, so it disappears once the
        // animation rests at 0 or 1.
        if (confettiProgress in 0.01f..0.99f) {
            // The burst starts from the midpoint of the winning segment, which is the middle
            // cell's centre for any straight three-in-a-row.
            val origin = Offset(
                (startCenter.x + endCenter.x) / 2f,
                (startCenter.y + endCenter.y) / 2f,
            )
            // Alpha falls linearly as the burst expands: at progress 0.5, blocks are at
            // 0.5×0.9=0.45 alpha.
            val fade = (1f - confettiProgress).coerceIn(0f, 1f)
            val maxRadius = size.minDimension * 0.45f
            confettiBlocks.forEach { (params, variant) ->
                val (angle, distanceFactor, blockFactor) = params
                // Blocks move out linearly. On a 360 px board maxRadius is 162, so entry 7 at
                // progress 0.5 is 162×0.53×0.5≈42.9 px from the origin.
                val radius = maxRadius * distanceFactor * confettiProgress
                val x = origin.x + radius * cos(angle)
                // The quadratic term adds a downward drift as if under gravity: 9 px at progress
                // 0.5 and 36 px near the end.
                val y = origin.y + radius * sin(angle) + confettiProgress * confettiProgress * 36f
                val blockSize = size.minDimension * blockFactor
                // Variants cycle winner colour, accent and white according to i mod 3.
                val blockColor = when (variant) {
                    0 -> winnerColor
                    1 -> confettiColor
                    else -> Color.White
                }.copy(alpha = fade * 0.9f)
                drawRect(
                    color = blockColor,
                    topLeft = Offset(x - blockSize / 2f, y - blockSize / 2f),
                    size = Size(blockSize, blockSize),
                )
            }
        }
    }
}
