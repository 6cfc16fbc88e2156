/*
 * Renders an online match. A route collects the view model's UI state and feedback events, and a
 * stateless screen lays out a header, two player cards, a status banner, the board and, once the
 * game has ended, a rematch bar. Data flows one way: OnlineMatchRoute reads uiState and passes it
 * down, while cell clicks, forfeit and rematch requests travel back up as view-model method
 * references. Feedback events are collected in a separate effect and played through
 * FeedbackManager. The private helpers all read theme colours from LocalGridShiftColors and derive
 * their text and highlights from the same uiState, so they agree on turn, score and outcome.
 */
package com.example.ui.online

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.foundation.BorderStroke
import com.example.R
import com.example.engine.Player
import com.example.feedback.FeedbackManager
import com.example.settings.DataStoreSettingsRepository
import com.example.settings.GameSettings
import com.example.ui.components.PixelGridEmblem
import com.example.ui.components.PixelMark
import com.example.ui.components.UltimateGameBoard
import com.example.ui.localization.ProvideAppLocalization
import com.example.ui.localization.appString
import com.example.ui.theme.LocalGridShiftColors
import com.example.ui.theme.monoNumberFontFamily

/**
 * Connects an OnlineMatchViewModel to the stateless screen. It also forwards feedback events and
 * reports an assigned next match through onPlayAgain.
 */
@Composable
fun OnlineMatchRoute(
    viewModel: OnlineMatchViewModel,
    feedback: FeedbackManager,
    onMatchLeft: () -> Unit,
    onPlayAgain: (String) -> Unit
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so no
    // states are received while the screen is stopped. Each emitted state recomposes the route and
    // everything below it.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The hosting View is captured here so it can be handed to every feedback call.
    val view = LocalView.current

    // The stored settings, so the sound and haptics switches and the language apply here too.
    val context = LocalContext.current
    val settingsRepository = remember { DataStoreSettingsRepository(context.applicationContext) }
    val currentSettings = settingsRepository.settingsFlow.collectAsStateWithLifecycle(GameSettings())

    // The effect is keyed on viewModel, feedbackManager and view. If any of them changes, the
    // running collection is cancelled and a new one starts; otherwise it lives as long as the
    // route stays in composition. Events are handled one at a time, so play calls happen in
    // emission order.
    LaunchedEffect(viewModel, feedback, view) {
        viewModel.feedbackEvents.collect(OnlineMatchFeedbackCollector(feedback, view, currentSettings))
    }

    // Navigate to the next match once one has been assigned
    val nextMatchId = uiState.nextMatchId
    if (nextMatchId != null) {
        // An effect keyed on the id, so each assigned match is reported once, not on every
        // recomposition.
        LaunchedEffect(nextMatchId) { onPlayAgain(nextMatchId) }
    }

    // OnlineMatchScreen keeps no state of its own. Everything it shows comes from uiState, and
    // every action is a bound method of this viewModel.
    ProvideAppLocalization(language = currentSettings.value.language) {
        OnlineMatchScreen(
            uiState = uiState,
            onCellClick = viewModel::makeMove,
            onLeaveMatch = viewModel::forfeit,
            onBack = onMatchLeft,
            onRequestRematch = viewModel::requestRematch
        )
    }
}

/**
 * Lays out the whole match screen from one uiState snapshot. The four Int values of onCellClick
 * are passed straight to UltimateGameBoard without being read here.
 */
@Composable
fun OnlineMatchScreen(
    uiState: OnlineMatchUiState,
    onCellClick: (Int, Int, Int, Int) -> Unit,
    onLeaveMatch: () -> Unit,
    onBack: () -> Unit,
    onRequestRematch: () -> Unit
) {
    val colors = LocalGridShiftColors.current
    val backgroundColor = MaterialTheme.colorScheme.background
    // The accent colour at 8% alpha is the inner stop of the background glow, which fades to
    // transparent.
    val centerTint = colors.accent.copy(alpha = 0.08f)

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = backgroundColor,
        contentWindowInsets = WindowInsets.safeDrawing
    ) { innerPadding ->
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .drawBehind {
                    // drawBehind comes before the padding modifiers, so it paints the full area,
                    // including the system-inset region. The gradient is centred at half the width
                    // and 12% of the height, with a radius of 65% of the larger side, and fills the
                    // whole area. For a 400×800 area, the gradient centre is (200, 96) with radius
                    // 520.
                    drawRect(backgroundColor)
                    drawRect(
                        brush = Brush.radialGradient(
                            listOf(centerTint, Color.Transparent),
                            center = Offset(size.width * 0.5f, size.height * 0.12f),
                            radius = size.maxDimension * 0.65f
                        )
                    )
                }
                .padding(innerPadding)
                .padding(horizontal = 14.dp, vertical = 10.dp)
        ) {
            // widthIn caps the column at 560dp and align centres it on wide screens. The weighted
            // board takes all height left between the header group and the optional rematch bar.
            Column(
                modifier = Modifier
                    .widthIn(max = 560.dp)
                    .fillMaxSize()
                    .align(Alignment.Center),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Top Headers & Player HUD Cards
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Header Title Row & Leave Button
                    TopHeaderBar(
                        onBack = onBack,
                        onLeaveMatch = onLeaveMatch
                    )

                    // Row of Player Cards
                    PlayerCardsRow(uiState = uiState)

                    // Status banner
                    StatusBanner(uiState = uiState)
                }

                // Central Game Board
                BoxWithConstraints(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The board is a square whose side is the smallest of the available width, the
                    // available height (after the 8dp vertical padding) and 520dp. For example, a
                    // 360×300dp space gives a 300dp board.
                    val boardSize = minOf(maxWidth, maxHeight, 520.dp)
                    UltimateGameBoard(
                        gameState = uiState.gameState,
                        onCellClick = onCellClick,
                        modifier = Modifier.size(boardSize)
                    )
                }

                // Action / Rematch panel
                if (uiState.gameState.gameStatus.isEnded()) {
                    // The bar only appears once the game has ended. When it does, its height is
                    // taken from the weighted board area, so the board shrinks to fit.
                    RematchControlBar(
                        uiState = uiState,
                        onRequestRematch = onRequestRematch
                    )
                }
            }
        }
    }
}

/**
 * Shows a back button, the emblem and title on the left, and the forfeit button on the right.
 */
@Composable
private fun TopHeaderBar(onBack: () -> Unit, onLeaveMatch: () -> Unit) {
    val colors = LocalGridShiftColors.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back only calls onBack. It does not forfeit; forfeiting is done only by the outlined
            // button.
            IconButton(onClick = onBack, content = onlineMatchBackIcon)
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .border(1.dp, colors.gridLineActive, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) {
                PixelGridEmblem(modifier = Modifier.size(22.dp))
            }
            Text(
                text = appString(R.string.online_match_title),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.headlineMedium
            )
        }
        // In the route, onLeaveMatch is viewModel::forfeit, shown in the theme's error colour.
        OutlinedButton(
            onClick = onLeaveMatch,
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = MaterialTheme.colorScheme.error
            ),
            content = onlineMatchLeaveForfeitText
        )
    }
}

@Composable
private fun PlayerCardsRow(uiState: OnlineMatchUiState) {
    // isMyTurn is computed once and used for both cards. The opponent card is highlighted only
    // when it is not my turn and the game has not ended.
    val isMyTurn = uiState.isMyTurn

    // Boards won per symbol
    val scoreForX = uiState.gameState.xBoardsWon
    val scoreForO = uiState.gameState.oBoardsWon
    val myScore = if (uiState.mySymbol == Player.X) scoreForX else scoreForO
    val oppScore = if (uiState.opponentSymbol == Player.X) scoreForX else scoreForO

    // Each label is the player's name, or a localised fallback when the name is null, followed by
    // the rating in parentheses. The opponent's status line switches between the connected and
    // offline strings based on opponentOnline.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // My Player Card (YOU)
        PlayerHudCard(
            label = "${uiState.myName ?: appString(R.string.online_you)} (${uiState.myRating})",
            player = uiState.mySymbol,
            boardsWon = myScore,
            isActive = isMyTurn,
            statusLabel = "You",
            modifier = Modifier.weight(1f)
        )

        // Opponent Card (OPPONENT)
        PlayerHudCard(
            label = "${uiState.opponentName ?: appString(R.string.online_opponent)} (${uiState.opponentRating})",
            player = uiState.opponentSymbol,
            boardsWon = oppScore,
            isActive = !isMyTurn && !uiState.gameState.gameStatus.isEnded(),
            statusLabel = if (uiState.opponentOnline) appString(R.string.online_connected) else appString(R.string.online_offline),
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * Shows one player's mark, label, boards won and status line. Colours depend on the player's
 * symbol and on whether the card is active.
 */
@Composable
private fun PlayerHudCard(
    label: String,
    player: Player,
    boardsWon: Int,
    isActive: Boolean,
    statusLabel: String,
    modifier: Modifier = Modifier
) {
    val colors = LocalGridShiftColors.current
    val markColor = if (player == Player.X) colors.markX else colors.markO
    // An active card gets its mark colour at 85% alpha as the border, a 1.5dp stroke and the
    // higher panel colour. An inactive card uses the subtle grid line, 1dp and the low panel
    // colour.
    val borderColor = if (isActive) markColor.copy(alpha = 0.85f) else colors.gridLineSubtle
    val backgroundColor = if (isActive) colors.panelHigh else colors.panelLow

    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(backgroundColor)
            .border(
                width = if (isActive) 1.5.dp else 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(12.dp)
            )
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                PixelMark(player = player, modifier = Modifier.size(18.dp))
                Text(
                    text = label,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Text(
                text = "$boardsWon",
                color = markColor,
                style = MaterialTheme.typography.titleLarge,
                fontFamily = monoNumberFontFamily
            )
        }

        // Offline is detected by comparing statusLabel with the localised offline string. The
        // error colour therefore appears only when the caller passes exactly that string. My card
        // passes "You", so it is never shown in red.
        val localizedOffline = appString(R.string.online_offline)
        Text(
            text = statusLabel,
            color = if (statusLabel == localizedOffline) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Shows one line describing the match state, plus the move count on the right.
 */
@Composable
private fun StatusBanner(uiState: OnlineMatchUiState) {
    val colors = LocalGridShiftColors.current
    val status = uiState.gameState.gameStatus
    
    // An ended game takes priority over turn state, so a finished match never shows a turn
    // message.
    val statusText = when {
        status.isEnded() -> {
            // The winner is matched against my symbol and then the opponent's. Any other result,
            // including null, is shown as a draw.
            when (status.winnerOrNull()) {
                uiState.mySymbol -> appString(R.string.online_you_won)
                uiState.opponentSymbol -> appString(R.string.online_opponent_won)
                else -> appString(R.string.online_draw_match)
            }
        }
        uiState.isMyTurn -> "Your Turn — Make your move"
        else -> "Opponent's Turn..."
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, colors.gridLineSubtle)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = statusText,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleSmall
            )
            // The move count is formatted through the online_move_count resource, with
            // the match's move count as the argument.
            Text(
                text = appString(R.string.online_move_count, uiState.matchModel?.moveCount ?: 0),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
                fontFamily = monoNumberFontFamily
            )
        }
    }
}

/**
 * Shows rematch progress and a request button. It is only composed after the game has ended.
 */
@Composable
private fun RematchControlBar(uiState: OnlineMatchUiState, onRequestRematch: () -> Unit) {
    val colors = LocalGridShiftColors.current
    val meReq = uiState.rematchRequestedByMe
    val oppReq = uiState.rematchRequestedByOpponent

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, colors.accent)
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = appString(R.string.online_rematch),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium
                )
                // Both flags are checked first, so a mutual request shows the starting message
                // rather than either waiting message.
                val requestHint = when {
                    meReq && oppReq -> appString(R.string.online_starting_new_match)
                    meReq -> appString(R.string.online_waiting_opponent)
                    oppReq -> appString(R.string.online_opponent_requested_rematch)
                    else -> appString(R.string.online_tap_request_rematch)
                }
                Text(
                    text = requestHint,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            Button(
                onClick = onRequestRematch,
                enabled = !meReq,
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.accent
                )
            ) {
                Text(
                    if (meReq) appString(R.string.online_requested) else appString(R.string.online_rematch)
                )
            }
        }
    }
}
