/*
 * Immutable entry for one move: who played, which board and cell, and both resulting statuses.
 */
package com.example.engine

data class MoveRecord(
    val moveNumber: Int,
    val player: Player,
    val boardCoord: GridCoord,
    val cellCoord: GridCoord,
    val boardStatusAfterMove: SmallBoardStatus,
    val gameStatusAfterMove: GameStatus
)
