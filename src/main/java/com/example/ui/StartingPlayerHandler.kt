/*
 * Passes the chosen starting player option straight on to the view model.
 */
package com.example.ui

import com.example.settings.StartingPlayerChoice

internal class StartingPlayerHandler(
    private val viewModel: GameViewModel,
) : (StartingPlayerChoice) -> Unit {
    override fun invoke(choice: StartingPlayerChoice) = viewModel.updateStartingPlayer(choice)
}
