/*
 * Turns game feedback events collected from a flow into sound and haptic output through the
 * feedback manager, drawn on the given view. Each event maps to exactly one manager call, and the
 * current sound and haptics switches are passed along with it, so the manager decides what to
 * play.
 */
package com.example.ui

import android.view.View

import androidx.compose.runtime.State

import com.example.feedback.FeedbackManager
import com.example.settings.GameSettings

import kotlinx.coroutines.flow.FlowCollector

internal class GameFeedbackCollector(
    private val feedbackManager: FeedbackManager,
    private val view: View,
    private val currentSettings: State<GameSettings>,
) : FlowCollector<GameFeedbackEvent> {
    override suspend fun emit(value: GameFeedbackEvent) {
        // Settings are read fresh on every event, so a toggle changed mid-game takes effect on the
        // next event without rebuilding the collector.
        val settings = currentSettings.value
        // Only MovePlaced carries data, its player, which is passed on; the other events are
        // matched as single objects.
        when (value) {
            is GameFeedbackEvent.MovePlaced -> feedbackManager.playMove(
                settings.soundEnabled,
                settings.hapticsEnabled,
                view,
                value.player,
            )

            GameFeedbackEvent.SmallBoardWon -> feedbackManager.playSmallBoardWin(
                settings.soundEnabled,
                settings.hapticsEnabled,
                view,
            )

            GameFeedbackEvent.GameWon -> feedbackManager.playVictory(
                settings.soundEnabled,
                settings.hapticsEnabled,
                view,
            )

            GameFeedbackEvent.GameDraw -> feedbackManager.playDraw(
                settings.soundEnabled,
                settings.hapticsEnabled,
                view,
            )

            GameFeedbackEvent.MoveRejected -> feedbackManager.playInvalidMove(
                settings.soundEnabled,
                settings.hapticsEnabled,
                view,
            )

            GameFeedbackEvent.UiClick -> feedbackManager.playUiClick(
                settings.soundEnabled,
                settings.hapticsEnabled,
                view,
            )
        }
    }
}
