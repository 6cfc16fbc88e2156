/*
 * The reasons a move can be refused, carried by MoveResult.Rejected.
 */
package com.example.engine

enum class MoveRejectionReason {
    GAME_ALREADY_ENDED,
    OUT_OF_TURN,
    INVALID_COORDINATES,
    BOARD_CLOSED,
    MUST_PLAY_IN_TARGET_BOARD,
    CELL_OCCUPIED
}
