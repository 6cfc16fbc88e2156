/*
 * Plays the game's sound and haptic cues. Sound comes from the platform's ToneGenerator, one tone
 * per event and a different one for each player's moves, and only when sound is on; haptics go
 * through the view that asked, only when haptics are on. One instance is shared by the game
 * screens and released with the activity.
 */
package com.example.feedback

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import com.example.engine.Player

class FeedbackManager {

    /** Made on the first sound and dropped by release(); null when the platform has no tone output. */
    private var toneGenerator: ToneGenerator? = null

    fun playMove(soundEnabled: Boolean, hapticsEnabled: Boolean, view: View, player: Player) {
        val tone = if (player == Player.X) ToneGenerator.TONE_PROP_BEEP else ToneGenerator.TONE_PROP_ACK
        play(soundEnabled, hapticsEnabled, view, tone, 60, HapticFeedbackConstants.CLOCK_TICK)
    }

    fun playSmallBoardWin(soundEnabled: Boolean, hapticsEnabled: Boolean, view: View) =
        play(soundEnabled, hapticsEnabled, view, ToneGenerator.TONE_PROP_BEEP2, 150, HapticFeedbackConstants.CONTEXT_CLICK)

    fun playVictory(soundEnabled: Boolean, hapticsEnabled: Boolean, view: View) =
        play(soundEnabled, hapticsEnabled, view, ToneGenerator.TONE_CDMA_CONFIRM, 600, HapticFeedbackConstants.LONG_PRESS)

    fun playDraw(soundEnabled: Boolean, hapticsEnabled: Boolean, view: View) =
        play(soundEnabled, hapticsEnabled, view, ToneGenerator.TONE_PROP_PROMPT, 400, HapticFeedbackConstants.LONG_PRESS)

    fun playInvalidMove(soundEnabled: Boolean, hapticsEnabled: Boolean, view: View) =
        play(soundEnabled, hapticsEnabled, view, ToneGenerator.TONE_PROP_NACK, 200, rejectHaptic)

    fun playUiClick(soundEnabled: Boolean, hapticsEnabled: Boolean, view: View) =
        play(soundEnabled, hapticsEnabled, view, ToneGenerator.TONE_CDMA_PIP, 40, HapticFeedbackConstants.KEYBOARD_TAP)

    /** REJECT came with API 30; older phones ignore it, so they get a long press instead. */
    private val rejectHaptic =
        if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS

    fun release() {
        toneGenerator?.release()
        toneGenerator = null
    }

    private fun play(soundEnabled: Boolean, hapticsEnabled: Boolean, view: View, tone: Int, durationMs: Int, haptic: Int) {
        if (soundEnabled) {
            val generator = toneGenerator
                ?: runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 80) }.getOrNull()?.also { toneGenerator = it }
            generator?.startTone(tone, durationMs)
        }
        if (hapticsEnabled) view.performHapticFeedback(haptic)
    }
}
