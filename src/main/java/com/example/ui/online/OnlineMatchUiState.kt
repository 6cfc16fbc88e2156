/*
 * Holds one immutable snapshot of what the online match screen shows for a given match and user:
 * the board, turn, both players, presence, rematch progress and any error.
 */
package com.example.ui.online

import com.example.engine.Player
import com.example.engine.UltimateGameState
import com.example.engine.UltimateTicTacToeEngine
import com.example.online.OnlineMatchModel

/**
 * Defaults describe a match before other data arrives: a fresh board with X starting, this side as
 * X against O, both ratings 1000, and the opponent counted online.
 */
data class OnlineMatchUiState(
    val matchId: String,
    val uid: String,
    val matchModel: OnlineMatchModel? = null,
    val gameState: UltimateGameState = UltimateTicTacToeEngine.createInitialState(Player.X),
    val isMyTurn: Boolean = false,
    val mySymbol: Player = Player.X,
    val opponentSymbol: Player = Player.O,
    val myName: String? = null,
    val opponentName: String? = null,
    val myRating: Int = 1000,
    val opponentRating: Int = 1000,
    val opponentOnline: Boolean = true,
    val canClaimTimeoutWin: Boolean = false,
    val rematchRequestedByMe: Boolean = false,
    val rematchRequestedByOpponent: Boolean = false,
    val nextMatchId: String? = null,
    val errorCode: OnlineMatchError? = null,
    val errorDetail: String? = null,
)
