/*
 * Models one 3x3 sub-board as its grid position, cell owners (null for empty), status and optional
 * winning line; empty() builds an open board with all cells null.
 */
package com.example.engine

data class SmallBoardState(
    val coord: GridCoord,
    val cells: List<List<Player?>>,
    val status: SmallBoardStatus = SmallBoardStatus.OPEN,
    val winningLine: WinLine? = null
) {
    fun cellAt(row: Int, col: Int): Player? = cells[row][col]

    /**
     * True only when no cell is null; a board can be won before it is full.
     */
    fun isFull(): Boolean = cells.all { row -> row.all { it != null } }

    fun isClosed(): Boolean = status.isClosed()

    companion object {
        fun empty(row: Int, col: Int): SmallBoardState {
            return SmallBoardState(
                coord = GridCoord(row, col),
                cells = List(3) { List(3) { null } }
            )
        }
    }
}
