/*
 * Identifies one move by its sub-board position and the cell inside that sub-board.
 */
package com.example.ai

data class AIMove(
    val boardRow: Int,
    val boardCol: Int,
    val cellRow: Int,
    val cellCol: Int
)
