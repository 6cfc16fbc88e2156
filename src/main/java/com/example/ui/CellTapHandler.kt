/*
 * Passes a tapped cell's board and cell coordinates, in that order, to the view model.
 */
package com.example.ui

internal class CellTapHandler(
    private val viewModel: GameViewModel,
) : (Int, Int, Int, Int) -> Unit {
    override fun invoke(boardRow: Int, boardCol: Int, cellRow: Int, cellCol: Int) =
        viewModel.onCellTapped(boardRow, boardCol, cellRow, cellCol)
}
