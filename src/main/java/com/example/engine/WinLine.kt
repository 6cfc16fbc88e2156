/*
 * One of the eight three-in-a-row lines of a 3x3 grid, named by its type and listing its three
 * coordinates; the engine uses the same lines for cells in a small board and boards on the macro
 * grid.
 */
package com.example.engine

enum class WinLineType {
    ROW_0,
    ROW_1,
    ROW_2,
    COL_0,
    COL_1,
    COL_2,
    DIAG_MAIN,
    DIAG_ANTI
}

data class WinLine(val type: WinLineType, val coords: List<GridCoord>)
