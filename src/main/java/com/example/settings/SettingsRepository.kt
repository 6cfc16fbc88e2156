/*
 * Declares one suspending setter per stored GameSettings field, plus a flow that emits whole
 * snapshots, so callers write single options and observe the combined result.
 */
package com.example.settings

import com.example.engine.Player
import kotlinx.coroutines.flow.Flow

/** Boundary between the UI and persisted game settings. */
interface SettingsRepository {

    /** Live stream of settings. */
    val settingsFlow: Flow<GameSettings>

    suspend fun setGameMode(mode: GameMode)

    suspend fun setCpuDifficulty(difficulty: CpuDifficulty)

    suspend fun setStartingPlayerChoice(choice: StartingPlayerChoice)

    /**
     * Player 2's symbol has no setter because GameSettings derives it.
     */
    suspend fun setPlayer1Symbol(symbol: Player)

    suspend fun setSoundEnabled(enabled: Boolean)

    suspend fun setHapticsEnabled(enabled: Boolean)

    suspend fun setLanguage(language: AppLanguage)
}
