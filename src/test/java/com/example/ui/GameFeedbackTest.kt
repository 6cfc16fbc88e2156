/*
 * Robolectric test that GameFeedbackCollector turns each GameFeedbackEvent into a tone through
 * FeedbackManager and a haptic on its View, gated by the soundEnabled and hapticsEnabled flags
 * held in a Compose state.
 */
package com.example.ui

import android.view.View
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.example.engine.Player
import com.example.feedback.FeedbackManager
import com.example.settings.GameSettings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class GameFeedbackTest {
    private val events = listOf(
        GameFeedbackEvent.MovePlaced(Player.X), GameFeedbackEvent.MovePlaced(Player.O), GameFeedbackEvent.SmallBoardWon,
        GameFeedbackEvent.GameWon, GameFeedbackEvent.GameDraw, GameFeedbackEvent.MoveRejected, GameFeedbackEvent.UiClick,
    )

    /** Each event gets its own tone only with sound on, and a haptic on its view only with haptics on. */
    @Test
    fun eachCuePlaysOnlyWhenItsSwitchIsOn() = runBlocking {
        val manager = FeedbackManager()
        val settings = mutableStateOf(GameSettings())
        // All four on/off combinations run over one manager and one state object, with only the
        // state's value changing.
        for (sound in listOf(true, false)) for (haptics in listOf(true, false)) {
            settings.value = GameSettings(soundEnabled = sound, hapticsEnabled = haptics)
            // The recorded tones are cleared so that the count covers only this round's events.
            ShadowToneGenerator.reset()
            val hapticsPlayed = events.count { event ->
                val view = View(ApplicationProvider.getApplicationContext())
                GameFeedbackCollector(manager, view, settings).emit(event)
                shadowOf(view).lastHapticFeedbackPerformed() != -1
            }
            val tones = ShadowToneGenerator.getPlayedTones().map { it.type() }
            // The test counts distinct tone types, so with sound on the seven events must give
            // seven different tones, and with sound off none.
            assertEquals("sound $sound", if (sound) events.size else 0, tones.toSet().size)
            assertEquals("haptics $haptics", if (haptics) events.size else 0, hapticsPlayed)
        }
        // The manager is released once, after every combination has used it.
        manager.release()
    }
}
