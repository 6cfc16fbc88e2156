/*
 * The dialogs and sheets laid over the menu and the game. RulesDialog lists the three rules.
 * SettingsBottomSheet shows every setting with its current value selected and hands each change to
 * its callback; while a rule change waits for the next game it also shows the notice and the
 * apply-and-restart button. GameResultDialog shows a finished game's outcome and tallies. All text
 * comes from appString, so callers compose these inside ProvideAppLocalization.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.R
import com.example.engine.Player
import com.example.engine.UltimateGameState
import com.example.settings.AppLanguage
import com.example.settings.CpuDifficulty
import com.example.settings.GameMode
import com.example.settings.GameSettings
import com.example.settings.StartingPlayerChoice
import com.example.ui.localization.appString
import com.example.ui.theme.LocalGridShiftColors
import com.example.ui.theme.monoNumberFontFamily
import kotlinx.coroutines.launch

/**
 * The close icon beside the title, the close button and a tap outside all call onDismiss.
 */
@Composable
fun RulesDialog(onDismiss: () -> Unit) {
    val colors = LocalGridShiftColors.current
    // onDismissRequest fires on a back press or a tap outside, and both go to the same onDismiss
    // as the buttons.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Because it is weighted, the title takes the row's free width and the close icon
                // sits at the end.
                Text(
                    text = appString(R.string.rules_title),
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f)
                )
                // Calls the same onDismiss as the confirm button; the dialog keeps no state of its
                // own.
                IconButton(onClick = onDismiss, content = ComposableSingletonsDialogsAndSheets.closeIcon)
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Numbered in the mono face, so the three numbers line up under each other.
                listOf(R.string.rules_point_1, R.string.rules_point_2, R.string.rules_point_3)
                    .forEachIndexed { index, point ->
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // index starts at 0, so the three points are numbered 1, 2 and 3, in
                            // the accent colour.
                            Text(
                                text = "${index + 1}",
                                fontFamily = monoNumberFontFamily,
                                color = colors.accent,
                                style = MaterialTheme.typography.bodyLarge
                            )
                            // Each point's text is a resource resolved in the current language.
                            Text(text = appString(point), style = MaterialTheme.typography.bodyMedium)
                        }
                    }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsDialogsAndSheets.closeText)
        },
        containerColor = MaterialTheme.colorScheme.surface
    )
}

/**
 * Opens fully expanded, and its content scrolls, so every row is reachable on a short screen. The
 * close controls let the sheet slide away before onDismiss drops it; a swipe or a tap outside
 * calls onDismiss once the sheet has hidden itself.
 */
@OptIn(ExperimentalMaterial3Api::class)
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
    val colors = LocalGridShiftColors.current
    // skipPartiallyExpanded = true leaves the sheet only two states, hidden and expanded, so it
    // never rests halfway open.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // This scope is tied to the composition, so a hide still running when the sheet leaves
    // composition is cancelled.
    val scope = rememberCoroutineScope()
    // Hides the sheet first and calls onDismiss when the hide job ends. invokeOnCompletion also
    // runs on cancellation, so onDismiss is called even if the animation is cut short. Calling
    // onDismiss first would remove the sheet without its slide-out.
    val close: () -> Unit = {
        scope.launch { sheetState.hide() }.invokeOnCompletion { onDismiss() }
    }

    // A swipe down or a tap outside hides the sheet itself before this request, so onDismiss can
    // drop it at once.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        // The scroll modifier comes before the padding, so the padding belongs to the scrolled
        // content and the bottom 24dp scrolls into view with the last row.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // The header has a weighted title and a close icon that runs the animated close.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = appString(R.string.settings),
                    style = MaterialTheme.typography.headlineSmall,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.weight(1f)
                )
                IconButton(onClick = close, content = ComposableSingletonsDialogsAndSheets.closeIcon)
            }

            // Shown only while a game under way started under other rules; restarting applies them.
            if (pendingRuleChangeNotice) {
                // The notice sits on the accentSubtle tint, set apart from the setting rows.
                Surface(color = colors.accentSubtle, shape = MaterialTheme.shapes.medium) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text(
                            text = appString(R.string.apply_restart_notice),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                        // Runs the caller's restart as it stands; the sheet does not close itself
                        // here.
                        Button(
                            onClick = onRestartGame,
                            colors = ButtonDefaults.buttonColors(containerColor = colors.accent),
                            content = ComposableSingletonsDialogsAndSheets.applyAndRestartContent
                        )
                    }
                }
            }

            // Each choice row shows the value from settings as selected. A tap on a chip only
            // calls back, and the selection moves once new settings arrive.
            SettingChoices(
                title = appString(R.string.setting_game_mode),
                options = listOf(
                    GameMode.LOCAL_2P to appString(R.string.mode_local_pass_play),
                    GameMode.VS_COMPUTER to appString(R.string.mode_vs_computer)
                ),
                selected = settings.gameMode,
                onSelect = onGameModeChange
            )
            // Difficulty is shown in both modes; nothing here hides it for pass-and-play.
            SettingChoices(
                title = appString(R.string.setting_difficulty),
                options = listOf(
                    CpuDifficulty.EASY to appString(R.string.diff_easy),
                    CpuDifficulty.MEDIUM to appString(R.string.diff_medium),
                    CpuDifficulty.HARD to appString(R.string.diff_hard)
                ),
                selected = settings.cpuDifficulty,
                onSelect = onCpuDifficultyChange
            )
            // The starting player is chosen by seat, not by mark.
            SettingChoices(
                title = appString(R.string.setting_starting_player),
                options = listOf(
                    StartingPlayerChoice.PLAYER_1 to appString(R.string.player_one),
                    StartingPlayerChoice.PLAYER_2 to appString(R.string.player_two)
                ),
                selected = settings.startingPlayerChoice,
                onSelect = onStartingPlayerChange
            )
            // The marks are the same in every language, so their names are shown as they are.
            SettingChoices(
                title = appString(R.string.setting_p1_symbol),
                options = Player.entries.map { it to it.name },
                selected = settings.player1Symbol,
                onSelect = onPlayer1SymbolChange
            )
            // Sound and haptics are plain switches bound to the stored flags.
            SettingSwitch(
                title = appString(R.string.setting_sound),
                description = appString(R.string.setting_sound_desc),
                checked = settings.soundEnabled,
                onCheckedChange = onSoundEnabledChange
            )
            SettingSwitch(
                title = appString(R.string.setting_haptics),
                description = appString(R.string.setting_haptics_desc),
                checked = settings.hapticsEnabled,
                onCheckedChange = onHapticsEnabledChange
            )
            // The language names also go through appString, so their labels follow the current
            // language.
            SettingChoices(
                title = appString(R.string.setting_language),
                options = listOf(
                    AppLanguage.SYSTEM to appString(R.string.lang_system),
                    AppLanguage.ENGLISH to appString(R.string.lang_english),
                    AppLanguage.ARABIC to appString(R.string.lang_arabic)
                ),
                selected = settings.language,
                onSelect = onLanguageChange
            )

            // Runs the same animated close as the header icon, with a minimum height of 48dp.
            OutlinedButton(
                onClick = close,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                content = ComposableSingletonsDialogsAndSheets.closeText
            )
        }
    }
}

/** A titled row of chips, one per option, with the current value's chip selected. */
@Composable
private fun <T> SettingChoices(
    title: String,
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
) {
    // The title sits above the chips, 6dp apart.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // FlowRow wraps the chips onto a new line when they don't fit the width.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Selection is by equality with selected. One chip is selected when selected is among
            // the options, and none when it is not. Tapping the selected chip calls onSelect again
            // with the same value.
            options.forEach { (value, label) ->
                FilterChip(
                    selected = value == selected,
                    onClick = { onSelect(value) },
                    label = { Text(label) }
                )
            }
        }
    }
}

/** The whole row toggles, so a tap on the title works as well as one on the switch. */
@Composable
private fun SettingSwitch(
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // toggleable on the whole row makes it one control with the switch role for accessibility, and
    // onValueChange receives the opposite of checked.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Because it is weighted, the text column takes the free width and pushes the switch to
        // the end.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurface)
            Text(
                text = description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // With onCheckedChange null, the switch only shows the state. The row's toggleable handles
        // taps, so one tap changes the value once.
        Switch(checked = checked, onCheckedChange = null)
    }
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
    // gridLineActive colours the border, and the mark colours tint the crown.
    val colors = LocalGridShiftColors.current
    // The icon and the subtitle follow gameStatus, while the heading follows winnerName. The game
    // screen passes a winnerName only when winnerOrNull is non-null, so the two agree.
    val winner = gameState.gameStatus.winnerOrNull()
    // Dialog sends back presses and taps outside to onDismiss, like the close icon and the close
    // button.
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
                // The header holds the match-complete label, weighted to the free width, and a
                // close icon at the end.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = appString(R.string.match_complete),
                        style = MaterialTheme.typography.labelLarge,
                        color = colors.textMuted,
                        modifier = Modifier.weight(1f),
                    )
                    IconButton(onClick = onDismiss, content = ComposableSingletonsDialogsAndSheets.closeIcon)
                }
                if (winner != null) {
                    // x selects the base and highlight colours for the winner's crown.
                    val x = winner == Player.X
                    PixelCrownIcon(
                        baseColor = if (x) colors.markX else colors.markO,
                        highlightColor = if (x) colors.markXHighlight else colors.markOHighlight,
                        modifier = Modifier.size(56.dp),
                    )
                } else {
                    // A draw gets the draw badge at 48dp instead of the 56dp crown.
                    PixelDrawIcon(color = colors.drawBadge, modifier = Modifier.size(48.dp))
                }
                Text(
                    text = if (winnerName != null) appString(R.string.player_wins, winnerName) else appString(R.string.game_draw),
                    style = MaterialTheme.typography.headlineSmall,
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                )
                // The subtitle is chosen by whether there is a winner, not by winnerName.
                Text(
                    text = appString(if (winner != null) R.string.victory_subtitle else R.string.draw_subtitle),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                // Four tally lines, each a format string filled with one count: X's boards, O's
                // boards, drawn boards and total moves.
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
                // Play again runs the caller's callback; this dialog does not dismiss itself
                // first.
                Button(
                    onClick = onPlayAgain,
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsDialogsAndSheets.playAgainText,
                )
                // Calls the same onDismiss as the header icon and the outside tap.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsDialogsAndSheets.closeText,
                )
            }
        }
    }
}
