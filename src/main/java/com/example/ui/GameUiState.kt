/*
 * Holds the whole screen state in one immutable value: the game, its settings, the CPU busy flag,
 * any move rejection hint, and which dialog or sheet is open.
 */
package com.example.ui

import com.example.engine.Player
import com.example.engine.UltimateGameState
import com.example.engine.UltimateTicTacToeEngine
import com.example.settings.GameSettings

data class GameUiState(
    val gameState: UltimateGameState = UltimateTicTacToeEngine.createInitialState(Player.X),
    val settings: GameSettings = GameSettings(),
    val isCpuThinking: Boolean = false,
    val rejectionHint: RejectionHint? = null,
    val showResultDialog: Boolean = false,
    val showSettingsSheet: Boolean = false,
    val showRulesDialog: Boolean = false,
    val pendingRuleChangeNotice: Boolean = false,
)
