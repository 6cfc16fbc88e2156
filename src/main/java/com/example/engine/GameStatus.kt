/*
 * Whole-game outcome; every value except IN_PROGRESS counts as ended, and only the two wins name a
 * player.
 */
package com.example.engine

enum class GameStatus {
    IN_PROGRESS,
    WON_X,
    WON_O,
    DRAW;

    fun winnerOrNull(): Player? = when (this) {
        WON_X -> Player.X
        WON_O -> Player.O
        IN_PROGRESS, DRAW -> null
    }

    fun isEnded(): Boolean = this != IN_PROGRESS
}
