/*
 * Per-board status with the same win and draw values as GameStatus, plus OPEN; any value other
 * than OPEN means closed.
 */
package com.example.engine

enum class SmallBoardStatus {
    OPEN,
    WON_X,
    WON_O,
    DRAW;

    fun winnerOrNull(): Player? = when (this) {
        WON_X -> Player.X
        WON_O -> Player.O
        OPEN, DRAW -> null
    }

    fun isClosed(): Boolean = this != OPEN
}
