package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.R
import com.example.engine.UltimateGameState
import com.example.ui.localization.appString
import com.example.ui.theme.LocalGridShiftColors
import com.example.ui.theme.monoNumberFontFamily

import androidx.compose.runtime.Composable
import com.example.engine.Player
import com.example.settings.AppLanguage
import com.example.settings.CpuDifficulty
import com.example.settings.GameMode
import com.example.settings.GameSettings
import com.example.settings.StartingPlayerChoice

// SKELETON: the rules dialog, settings sheet and result dialog, to be written.
@Composable
fun RulesDialog(onDismiss: () -> Unit) {
}

@Composable
fun SettingsBottomSheet(
    settings: GameSettings,
    pendingRuleChangeNotice: Boolean,
    onDismiss: () -> Unit,
    onGameModeChange: (GameMode) -> Unit,
    onCpuDifficultyChange: (CpuDifficulty) -> Unit,
    onStartingPlayerChange: (StartingPlayerChoice) -> Unit,
    onPlayer1SymbolChange: (Player) -> Unit,
    onSoundEnabledChange: (Boolean) -> Unit,
    onHapticsEnabledChange: (Boolean) -> Unit,
    onLanguageChange: (AppLanguage) -> Unit,
    onRestartGame: () -> Unit,
) {
}

/**
 * The end of a game: the winner (winnerName, null for a draw) or the draw, the board tallies and the
 * move count, with play again and close. Closing only hides it; the game screen can open it again.
 */
@Composable
fun GameResultDialog(
    gameState: UltimateGameState,
    winnerName: String?,
    onPlayAgain: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalGridShiftColors.current
    val winner = gameState.gameStatus.winnerOrNull()
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, colors.gridLineActive),
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = appString(R.string.match_complete),
                        style = MaterialTheme.typography.labelLarge,
                        color = colors.textMuted,
                        modifier = Modifier.weight(1f),
                    )
                    IconButton(onClick = onDismiss, content = ComposableSingletonsDialogsAndSheets.`lambda$1427434037`)
                }
                if (winner != null) {
                    val x = winner == Player.X
                    PixelCrownIcon(
                        baseColor = if (x) colors.markX else colors.markO,
                        highlightColor = if (x) colors.markXHighlight else colors.markOHighlight,
                        modifier = Modifier.size(56.dp),
                    )
                } else {
                    PixelDrawIcon(color = colors.drawBadge, modifier = Modifier.size(48.dp))
                }
                Text(
                    text = if (winnerName != null) appString(R.string.player_wins, winnerName) else appString(R.string.game_draw),
                    style = MaterialTheme.typography.headlineSmall,
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = appString(if (winner != null) R.string.victory_subtitle else R.string.draw_subtitle),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    listOf(
                        R.string.stat_x_boards to gameState.xBoardsWon,
                        R.string.stat_o_boards to gameState.oBoardsWon,
                        R.string.stat_draw_boards to gameState.drawBoards,
                        R.string.stat_total_moves to gameState.moveCount,
                    ).forEach { (id, count) ->
                        Text(
                            text = appString(id, count),
                            style = MaterialTheme.typography.bodyMedium,
                            fontFamily = monoNumberFontFamily,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                }
                Button(
                    onClick = onPlayAgain,
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsDialogsAndSheets.`lambda$1540326943`,
                )
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsDialogsAndSheets.`lambda$1752327974`,
                )
            }
        }
    }
}
