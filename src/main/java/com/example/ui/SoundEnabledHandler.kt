/*
 * Forwards the sound on or off switch to the view model.
 */
package com.example.ui

internal class SoundEnabledHandler(
    private val viewModel: GameViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.updateSoundEnabled(enabled)
}
