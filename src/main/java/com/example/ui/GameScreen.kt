/*
 * Draws the local game, pass-and-play or versus the computer, from GameViewModel's UI state in the
 * language chosen in settings: a top bar (restart, settings, rules), whose turn it is and where to
 * play, the board, the rejection hint, and the result dialog, settings sheet and rules dialog when
 * their flags are set. Feedback events are played through GameFeedbackCollector.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.AppConfig
import com.example.R
import com.example.engine.MoveRejectionReason
import com.example.engine.Player
import com.example.engine.UltimateGameState
import com.example.feedback.FeedbackManager
import com.example.settings.GameMode
import com.example.settings.GameSettings
import com.example.ui.components.GameResultDialog
import com.example.ui.components.PixelGridEmblem
import com.example.ui.components.RulesDialog
import com.example.ui.components.SettingsBottomSheet
import com.example.ui.components.UltimateGameBoard
import com.example.ui.localization.ProvideAppLocalization
import com.example.ui.localization.appString
import com.example.ui.theme.LocalGridShiftColors
import com.example.ui.theme.monoNumberFontFamily

/**
 * Ties the view model to the screen. State is collected with collectAsStateWithLifecycle, which
 * stops collecting while the lifecycle is below STARTED, and every user action goes back to the
 * view model through a handler object or a setter.
 */
@Composable
fun GridShiftRoute(viewModel: GameViewModel, feedback: FeedbackManager) {
    // Each new UiState recomposes the route, and gameState and settings below are read from this
    // same snapshot.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // The hosting Android view, which haptic feedback is performed through.
    val view = LocalView.current
    // A State read afresh by the collector on every event, so a switch flipped mid-game applies at once.
    val currentSettings = rememberUpdatedState(state.settings)
    // Keyed on viewModel, feedback and view only. The collection restarts if one of those changes,
    // but not when settings change, because settings reach the collector through currentSettings
    // instead.
    LaunchedEffect(viewModel, feedback, view) {
        // collect suspends for as long as the effect lives and is cancelled when the route leaves
        // composition, so no events are played while it is gone.
        viewModel.feedbackEvents.collect(GameFeedbackCollector(feedback, view, currentSettings))
    }
    // Remembered per view model, so one handler instance serves the restart icon, the result
    // dialog's play again and the settings sheet's restart button across recompositions.
    val restart = remember(viewModel) { RestartGameHandler(viewModel) }
    val gameState = state.gameState
    val settings = state.settings

    // Everything below sits inside this provider, including the dialogs and the sheet, so each
    // appString call resolves in settings.language. A language change recomposes the whole tree
    // with the new strings.
    ProvideAppLocalization(language = settings.language) {
        // safeDrawing insets keep the content clear of system bars and cutouts, and innerPadding
        // carries them into the column.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            containerColor = MaterialTheme.colorScheme.background,
            contentWindowInsets = WindowInsets.safeDrawing
        ) { innerPadding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The top bar has the emblem and the name at the start, then a weighted spacer,
                // then the three action icons.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    PixelGridEmblem(modifier = Modifier.size(26.dp))
                    Text(
                        text = AppConfig.APP_NAME,
                        style = MaterialTheme.typography.headlineMedium,
                        color = MaterialTheme.colorScheme.onBackground
                    )
                    // weight(1f) takes all the width the other children leave, so the icons stay
                    // at the trailing edge whatever the name's length.
                    Spacer(modifier = Modifier.weight(1f))
                    IconButton(onClick = restart, content = ComposableSingletonsGameScreen.restartIcon)
                    // Only flips a flag in the view model; the sheet appears when
                    // state.showSettingsSheet comes back true.
                    IconButton(onClick = { viewModel.setShowSettings(true) }, content = ComposableSingletonsGameScreen.settingsIcon)
                    IconButton(onClick = { viewModel.setShowRules(true) }, content = ComposableSingletonsGameScreen.rulesIcon)
                }

                StatusPanel(state)

                // Because it is weighted, this box gets the height left after the top bar, the
                // status panel and the hint row, and exposes it as maxWidth and maxHeight.
                BoxWithConstraints(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    // The board is square and as large as fits, capped at 520dp. In a 360 by 600dp
                    // box it is 360dp, and in an 800 by 900dp box it is 520dp.
                    UltimateGameBoard(
                        gameState = gameState,
                        onCellClick = remember(viewModel) { CellTapHandler(viewModel) },
                        modifier = Modifier.size(minOf(maxWidth, maxHeight, 520.dp))
                    )
                }

                // The hint row keeps its height, so the board does not jump when a hint comes and goes.
                Column(
                    modifier = Modifier.heightIn(min = 48.dp),
                    verticalArrangement = Arrangement.Center
                ) {
                    val hint = state.rejectionHint
                    // A rejection hint wins over the end-of-match button. With neither, the
                    // fixed-height row stays empty.
                    if (hint != null) {
                        Surface(
                            color = MaterialTheme.colorScheme.errorContainer,
                            shape = MaterialTheme.shapes.medium
                        ) {
                            // rejectionText picks the resource id, and appString resolves it in
                            // the chosen language.
                            Text(
                                text = appString(rejectionText(hint.reason)),
                                color = MaterialTheme.colorScheme.onErrorContainer,
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)
                            )
                        }
                    } else if (gameState.gameStatus.isEnded() && !state.showResultDialog) {
                        // Shown only after the game has ended and the result dialog was closed, so
                        // the player can bring the dialog back.
                        OutlinedButton(onClick = remember(viewModel) { OpenResultDialogHandler(viewModel) }) {
                            Text(text = appString(R.string.match_complete))
                        }
                    }
                }
            }
        }

        if (state.showResultDialog) {
            // winnerOrNull is null for a draw, so winnerName is null too and the dialog shows the
            // draw text.
            GameResultDialog(
                gameState = gameState,
                winnerName = gameState.gameStatus.winnerOrNull()?.let { playerName(settings, it) },
                onPlayAgain = restart,
                onDismiss = remember(viewModel) { DismissResultDialogHandler(viewModel) }
            )
        }

        // Each callback hands one setting to its handler for the view model. The sheet's
        // apply-and-restart runs the same shared restart handler as the top bar.
        if (state.showSettingsSheet) {
            SettingsBottomSheet(
                settings = settings,
                pendingRuleChangeNotice = state.pendingRuleChangeNotice,
                onDismiss = { viewModel.setShowSettings(false) },
                onGameModeChange = GameModeHandler(viewModel),
                onCpuDifficultyChange = CpuDifficultyHandler(viewModel),
                onStartingPlayerChange = StartingPlayerHandler(viewModel),
                onPlayer1SymbolChange = Player1SymbolHandler(viewModel),
                onSoundEnabledChange = SoundEnabledHandler(viewModel),
                onHapticsEnabledChange = HapticsEnabledHandler(viewModel),
                onLanguageChange = LanguageHandler(viewModel),
                onRestartGame = restart
            )
        }

        if (state.showRulesDialog) {
            RulesDialog(onDismiss = { viewModel.setShowRules(false) })
        }
    }
}

/** Whose turn it is, the CPU at work or where to play, the move count and each side's boards won. */
@Composable
private fun StatusPanel(state: GameUiState) {
    // Theme colours for the marks and the muted text.
    val colors = LocalGridShiftColors.current
    val gameState = state.gameState
    val settings = state.settings
    Column(
        modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The turn and target lines show only while the game runs; the tallies row below stays
        // after it ends.
        if (!gameState.gameStatus.isEnded()) {
            val turn = gameState.currentTurn
            // Gives the player's name and the mark letter, coloured in that mark's colour.
            Text(
                text = appString(R.string.player_turn, playerName(settings, turn), turn.name),
                style = MaterialTheme.typography.titleMedium,
                color = if (turn == Player.X) colors.markX else colors.markO
            )
            // A non-null activeBoard names the board the next move must go in; null shows the
            // free-choice hint.
            val target = gameState.activeBoard
            Text(
                text = when {
                    // While the computer is thinking, its text replaces the target hint, whatever
                    // activeBoard holds.
                    state.isCpuThinking -> appString(R.string.cpu_thinking)
                    // Coordinates are shown counting from 1, so an activeBoard at row 0, col 2 is
                    // passed as 1 and 3.
                    target != null -> appString(
                        R.string.target_board_hint,
                        appString(R.string.board_coords_label, target.row + 1, target.col + 1)
                    )
                    else -> appString(R.string.free_choice_hint)
                },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
        }
        // Player one's tally is on the start side, the move count in the middle and player two's
        // tally on the end side.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The tallies follow the chosen symbols, so player one's count is X's or O's depending
            // on settings.
            val p1 = settings.player1Symbol
            Text(
                text = appString(R.string.boards_won_label, playerName(settings, p1), gameState.boardsWonBy(p1)),
                style = MaterialTheme.typography.labelMedium,
                color = if (p1 == Player.X) colors.markX else colors.markO
            )
            Text(
                text = appString(R.string.move_counter, gameState.moveCount),
                style = MaterialTheme.typography.labelMedium,
                fontFamily = monoNumberFontFamily,
                color = colors.textMuted
            )
            // player2Symbol is read from settings as it stands, not worked out here.
            val p2 = settings.player2Symbol
            Text(
                text = appString(R.string.boards_won_label, playerName(settings, p2), gameState.boardsWonBy(p2)),
                style = MaterialTheme.typography.labelMedium,
                color = if (p2 == Player.X) colors.markX else colors.markO
            )
        }
    }
}

/**
 * Picks the engine's tally for the given mark: xBoardsWon for X, oBoardsWon for O.
 */
private fun UltimateGameState.boardsWonBy(player: Player): Int =
    if (player == Player.X) xBoardsWon else oBoardsWon

/** Player 1, or player 2 — the CPU when playing versus the computer. */
@Composable
private fun playerName(settings: GameSettings, symbol: Player): String = when {
    // The name follows settings.isPlayerOneTurn for this mark. Any other mark is player two, shown
    // as the CPU in versus-computer mode.
    settings.isPlayerOneTurn(symbol) -> appString(R.string.player_one)
    settings.gameMode == GameMode.VS_COMPUTER -> appString(R.string.cpu_label)
    else -> appString(R.string.player_two)
}

/**
 * A when over the enum used as a value must cover every reason, so a new MoveRejectionReason does
 * not compile until it is given a string here.
 */
private fun rejectionText(reason: MoveRejectionReason): Int = when (reason) {
    MoveRejectionReason.GAME_ALREADY_ENDED -> R.string.reject_game_ended
    MoveRejectionReason.OUT_OF_TURN -> R.string.reject_out_of_turn
    MoveRejectionReason.BOARD_CLOSED -> R.string.reject_board_closed
    // Coordinates off the grid can't come from a tap; the wrong-board text is the nearest.
    MoveRejectionReason.MUST_PLAY_IN_TARGET_BOARD, MoveRejectionReason.INVALID_COORDINATES -> R.string.reject_wrong_board
    MoveRejectionReason.CELL_OCCUPIED -> R.string.reject_cell_occupied
}
