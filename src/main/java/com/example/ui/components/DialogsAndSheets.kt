package com.example.ui.components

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
