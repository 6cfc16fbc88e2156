/*
 * Immutable snapshot of an ultimate tic-tac-toe position: a 3x3 grid of small boards plus turn,
 * target-board and outcome fields. It also has derived tallies and playability checks that read
 * the grid without changing it.
 */
package com.example.engine

data class UltimateGameState(
    val boards: List<List<SmallBoardState>>, // 3x3 macro grid
    val currentTurn: Player,
    val startingPlayer: Player,
    val activeBoard: GridCoord?,             // null => free board choice
    val gameStatus: GameStatus,
    val winningMacroLine: WinLine?,
    val moveCount: Int,
    val lastMove: MoveRecord?
) {
    /**
     * Recomputed on every access by scanning all nine small boards; nothing is cached in the data
     * class.
     */
    val xBoardsWon: Int get() = boards.sumOf { row -> row.count { it.status == SmallBoardStatus.WON_X } }
    val oBoardsWon: Int get() = boards.sumOf { row -> row.count { it.status == SmallBoardStatus.WON_O } }
    val drawBoards: Int get() = boards.sumOf { row -> row.count { it.status == SmallBoardStatus.DRAW } }
    val openBoards: Int get() = boards.sumOf { row -> row.count { it.status == SmallBoardStatus.OPEN } }

    fun boardAt(row: Int, col: Int): SmallBoardState = boards[row][col]

    fun isBoardPlayable(boardRow: Int, boardCol: Int): Boolean {
        if (gameStatus.isEnded()) return false
        if (boardRow !in 0..2 || boardCol !in 0..2) return false
        if (boards[boardRow][boardCol].isClosed()) return false
        // With no target board, any board that passed the checks above is playable; otherwise only
        // the target board is.
        val active = activeBoard ?: return true
        return active.row == boardRow && active.col == boardCol
    }

    fun isCellPlayable(boardRow: Int, boardCol: Int, cellRow: Int, cellCol: Int): Boolean {
        if (!isBoardPlayable(boardRow, boardCol)) return false
        if (cellRow !in 0..2 || cellCol !in 0..2) return false
        return boards[boardRow][boardCol].cellAt(cellRow, cellCol) == null
    }
}
