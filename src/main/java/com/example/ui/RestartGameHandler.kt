/*
 * A no-argument callback that asks the view model to restart the game.
 */
package com.example.ui

internal class RestartGameHandler(
    private val viewModel: GameViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.restartGame()
}
