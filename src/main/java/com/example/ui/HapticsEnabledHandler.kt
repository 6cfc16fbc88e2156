/*
 * Forwards the haptics on or off switch to the view model.
 */
package com.example.ui

internal class HapticsEnabledHandler(
    private val viewModel: GameViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.updateHapticsEnabled(enabled)
}
