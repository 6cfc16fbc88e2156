/*
 * Turns online match feedback events into sound and haptic cues. Used as a flow collector, it maps
 * each emitted event to one FeedbackManager call on the given View. The sound and haptics switches
 * for that call are read from the current settings.
 */
package com.example.ui.online

import android.view.View

import androidx.compose.runtime.State

import com.example.feedback.FeedbackManager
import com.example.settings.GameSettings

import kotlinx.coroutines.flow.FlowCollector

class OnlineMatchFeedbackCollector(
    private val feedbackManager: FeedbackManager,
    private val view: View,
    private val currentSettings: State<GameSettings>
) : FlowCollector<OnlineMatchFeedbackEvent> {

    override suspend fun emit(value: OnlineMatchFeedbackEvent) {
        // Settings are read on every event, so toggling sound or haptics affects the next event
        // without rebuilding the collector.
        val soundEnabled = currentSettings.value.soundEnabled
        val hapticsEnabled = currentSettings.value.hapticsEnabled

        // The when covers every case of the sealed event type, so adding an event breaks
        // compilation until it is handled here.
        when (value) {
            is OnlineMatchFeedbackEvent.MovePlaced ->
                feedbackManager.playMove(soundEnabled, hapticsEnabled, view, value.player)

            OnlineMatchFeedbackEvent.SmallBoardWon ->
                feedbackManager.playSmallBoardWin(soundEnabled, hapticsEnabled, view)

            OnlineMatchFeedbackEvent.GameWon ->
                feedbackManager.playVictory(soundEnabled, hapticsEnabled, view)

            OnlineMatchFeedbackEvent.GameDraw ->
                feedbackManager.playDraw(soundEnabled, hapticsEnabled, view)

            OnlineMatchFeedbackEvent.MoveRejected ->
                feedbackManager.playInvalidMove(soundEnabled, hapticsEnabled, view)

            OnlineMatchFeedbackEvent.UiClick ->
                feedbackManager.playUiClick(soundEnabled, hapticsEnabled, view)
        }
    }
}
