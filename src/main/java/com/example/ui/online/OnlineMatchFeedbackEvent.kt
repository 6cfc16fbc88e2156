/*
 * Sound and haptic cues an online match can request; only MovePlaced carries data, the player who
 * moved.
 */
package com.example.ui.online

import com.example.engine.Player

sealed interface OnlineMatchFeedbackEvent {
    data class MovePlaced(val player: Player) : OnlineMatchFeedbackEvent
    data object SmallBoardWon : OnlineMatchFeedbackEvent
    data object GameWon : OnlineMatchFeedbackEvent
    data object GameDraw : OnlineMatchFeedbackEvent
    data object MoveRejected : OnlineMatchFeedbackEvent
    data object UiClick : OnlineMatchFeedbackEvent
}
