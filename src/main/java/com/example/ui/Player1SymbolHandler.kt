/*
 * Passes the symbol picked for player 1 on to the view model.
 */
package com.example.ui

import com.example.engine.Player

internal class Player1SymbolHandler(
    private val viewModel: GameViewModel,
) : (Player) -> Unit {
    override fun invoke(player: Player) = viewModel.updatePlayer1Symbol(player)
}
