package com.example.settings

/**
 * Who takes the first move. Kept as a symbolic rather than positional choice so
 * it stays correct after the player swaps X/O assignments.
 */
enum class StartingPlayerChoice { PLAYER_1, PLAYER_2 }
