/*
 * The two sides of a game; opponent() maps each side to the other.
 */
package com.example.engine

enum class Player {
    X,
    O;

    fun opponent(): Player = if (this == X) O else X
}
