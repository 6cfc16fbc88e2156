/*
 * Holds every user option as one immutable value and derives player-symbol facts from it. Player
 * 2's symbol is computed from Player 1's, and the first mover is resolved from the symbolic
 * starting choice, so swapping symbols never needs a second field kept in step.
 */
package com.example.settings

import com.example.engine.Player

/** Immutable snapshot of all user-configurable options. */
data class GameSettings(
    val gameMode: GameMode = GameMode.LOCAL_2P,
    val cpuDifficulty: CpuDifficulty = CpuDifficulty.MEDIUM,
    val startingPlayerChoice: StartingPlayerChoice = StartingPlayerChoice.PLAYER_1,
    val player1Symbol: Player = Player.X,
    val soundEnabled: Boolean = true,
    val hapticsEnabled: Boolean = true,
    val language: AppLanguage = AppLanguage.SYSTEM
) {
    /** The symbol assigned to Player 2 — always the opponent of Player 1. */
    val player2Symbol: Player get() = player1Symbol.opponent()

    /** Resolves the starting-player choice to the concrete engine symbol to move first. */
    fun resolveStartingSymbol(): Player = when (startingPlayerChoice) {
        // Example: with player1Symbol set to O, PLAYER_1 resolves to O and PLAYER_2 to O's
        // opponent.
        StartingPlayerChoice.PLAYER_1 -> player1Symbol
        StartingPlayerChoice.PLAYER_2 -> player2Symbol
    }

    /** Whether a given board symbol belongs to Player 1. */
    fun isPlayerOneTurn(symbol: Player): Boolean = symbol == player1Symbol
}
