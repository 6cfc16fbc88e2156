/*
 * Holds a row and column, rejecting any value outside 0..2 with IllegalArgumentException.
 */
package com.example.engine

data class GridCoord(val row: Int, val col: Int) {
    init {
        require(row in 0..2 && col in 0..2) {
            "Coordinates must be in 0..2, got ($row, $col)"
        }
    }
}
