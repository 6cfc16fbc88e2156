/*
 * Defines the kinds of game events, such as moves, wins, draws, rejected moves and clicks, that
 * call for user feedback.
 */
package com.example.ui

import com.example.engine.Player

sealed interface GameFeedbackEvent {
    data class MovePlaced(val player: Player) : GameFeedbackEvent
    data object SmallBoardWon : GameFeedbackEvent
    data object GameWon : GameFeedbackEvent
    data object GameDraw : GameFeedbackEvent
    data object MoveRejected : GameFeedbackEvent
    data object UiClick : GameFeedbackEvent
}
