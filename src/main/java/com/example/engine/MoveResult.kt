/*
 * A move attempt yields either the next state with its move record, or a rejection reason plus the
 * current state.
 */
package com.example.engine

sealed interface MoveResult {
    data class Accepted(val newState: UltimateGameState, val moveRecord: MoveRecord) : MoveResult
    data class Rejected(val reason: MoveRejectionReason, val currentState: UltimateGameState) : MoveResult
}
