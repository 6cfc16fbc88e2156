/*
 * Passes the chosen game mode straight on to the view model.
 */
package com.example.ui

import com.example.settings.GameMode

internal class GameModeHandler(
    private val viewModel: GameViewModel,
) : (GameMode) -> Unit {
    override fun invoke(mode: GameMode) = viewModel.updateGameMode(mode)
}
