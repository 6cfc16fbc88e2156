/*
 * Turns the repository's stream of match snapshots into a single UI state and a stream of one-shot
 * feedback events for an online Ultimate Tic-Tac-Toe screen. Each snapshot is read from this
 * player's side: symbol, names, ratings, turn, opponent presence and rematch flags are derived
 * from it, and the board is read back into engine state as its stored position. Moves,
 * forfeits and rematch requests go straight to the repository. The screen sees their effect only
 * through the next snapshot, except for failures, which set an error. A heartbeat writes this
 * player's presence every 15 seconds until the model is cleared.
 */
package com.example.ui.online

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.engine.GameStatus
import com.example.engine.Player
import com.example.engine.UltimateGameState
import com.example.online.OnlineMatchModel
import com.example.online.OnlineRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * [ViewModel] for an online Ultimate Tic-Tac-Toe match. Observes the match, restores the
 * engine state from its cells and keeps this player's presence up to date.
 */
class OnlineMatchViewModel(private val matchId: String, private val uid: String) : ViewModel() {

    private val repository = OnlineRepository()

    /**
     * Holds only the match id and uid until the first non-null snapshot arrives.
     */
    private val _uiState = MutableStateFlow(OnlineMatchUiState(matchId = matchId, uid = uid))
    val uiState: StateFlow<OnlineMatchUiState> = _uiState.asStateFlow()

    /**
     * tryEmit never suspends. An event emitted while nothing collects is not kept, and once 16
     * events sit unconsumed, further ones are dropped.
     */
    private val _feedbackEvents = MutableSharedFlow<OnlineMatchFeedbackEvent>(extraBufferCapacity = 16)
    val feedbackEvents: SharedFlow<OnlineMatchFeedbackEvent> = _feedbackEvents.asSharedFlow()

    /**
     * Highest move count seen so far. It starts at 0, so joining a match already at move 5 emits
     * one event and then stores 5.
     */
    private var lastMoveCount: Int = 0
    /**
     * Kept so that onCleared can cancel the heartbeat.
     */
    private var presenceJob: Job? = null

    init {
        startMatchObservation()
        startPresenceHeartbeat()
    }

    private fun startMatchObservation() {
        viewModelScope.launch {
            repository.observeMatch(matchId).collect { match ->
                if (match == null) return@collect

                // Any uid other than playerX is treated as the O side.
                val iAmX = (uid == match.playerX)
                val mySym = if (iAmX) Player.X else Player.O
                val oppSym = mySym.opponent()

                val mName = match.names[uid] ?: if (iAmX) "Player X" else "Player O"
                val opponentUid = if (iAmX) match.playerO else match.playerX
                val oppName = match.names[opponentUid] ?: "Opponent"

                val mRating = match.ratings[uid] ?: 1000
                val oRating = match.ratings[opponentUid] ?: 1000

                // True only while the status is "active" and the turn string matches this player's
                // symbol.
                val isTurnNow = match.status == "active" && match.turn == (if (iAmX) "X" else "O")

                // A missing presence entry counts as 0, so an opponent who has never pinged shows
                // as absent. With a 15 s heartbeat, the 60 s window tolerates about three missed
                // pings; for example, last seen 45 s ago still counts as present.
                val lastSeen = match.presence[opponentUid] ?: 0L
                val timeSinceSeen = System.currentTimeMillis() - lastSeen
                val isOppPresent = timeSinceSeen < 60_000L
                val isStale = (match.status == "active" && !isOppPresent && timeSinceSeen > 60_000L)

                val oppRematchTrigger = match.rematch[opponentUid] == true
                val hasMyRematchTrigger = match.rematch[uid] == true

                val updatedState = restoreEngineState(match)

                // Dispatch feedback events if normal moves advanced
                if (match.moveCount > lastMoveCount) {
                    lastMoveCount = match.moveCount
                    // A finished game takes priority over MovePlaced. A snapshot that jumps
                    // several moves at once still yields only one event.
                    when (updatedState.gameStatus) {
                        GameStatus.WON_X, GameStatus.WON_O -> _feedbackEvents.tryEmit(OnlineMatchFeedbackEvent.GameWon)
                        GameStatus.DRAW -> _feedbackEvents.tryEmit(OnlineMatchFeedbackEvent.GameDraw)
                        else -> {
                            // A missing lastMove, or any "by" value other than "X", is reported as
                            // O.
                            val movedBy = (match.lastMove?.get("by") as? String)
                            val p = if (movedBy == "X") Player.X else Player.O
                            _feedbackEvents.tryEmit(OnlineMatchFeedbackEvent.MovePlaced(p))
                        }
                    }
                }

                // Only the derived fields are replaced; errorCode and errorDetail carry over from the
                // current state.
                _uiState.update { current ->
                    current.copy(
                        matchModel = match,
                        gameState = updatedState,
                        isMyTurn = isTurnNow,
                        mySymbol = mySym,
                        opponentSymbol = oppSym,
                        myName = mName,
                        opponentName = oppName,
                        myRating = mRating,
                        opponentRating = oRating,
                        opponentOnline = isOppPresent,
                        canClaimTimeoutWin = isStale,
                        rematchRequestedByOpponent = oppRematchTrigger,
                        rematchRequestedByMe = hasMyRematchTrigger,
                        nextMatchId = match.rematchMatchId
                    )
                }
            }
        }
    }

    private fun startPresenceHeartbeat() {
        // The first ping is sent at once. The loop also ends when viewModelScope is cancelled.
        presenceJob = viewModelScope.launch {
            while (isActive) {
                repository.updatePresence(matchId, uid)
                delay(15_000L) // Ping presence every 15s
            }
        }
    }

    /**
     * Attempt to drop a move in the specified board/cell slots.
     */
    fun makeMove(boardRow: Int, boardCol: Int, cellRow: Int, cellCol: Int) {
        val state = _uiState.value
        // The check uses the last snapshot. A local rejection emits only the event and sets no
        // error.
        if (!state.isMyTurn || state.matchModel?.status != "active") {
            _feedbackEvents.tryEmit(OnlineMatchFeedbackEvent.MoveRejected)
            return
        }

        viewModelScope.launch {
            val result = repository.makeOnlineMove(matchId, uid, boardRow, boardCol, cellRow, cellCol)
            // Nothing is done on success, because the new board arrives through the match
            // observation.
            if (result.isFailure) {
                _feedbackEvents.tryEmit(OnlineMatchFeedbackEvent.MoveRejected)
                _uiState.update {
                    it.copy(errorCode = OnlineMatchError.MOVE_REJECTED, errorDetail = result.exceptionOrNull()?.localizedMessage)
                }
            }
        }
    }

    fun forfeit() {
        viewModelScope.launch {
            // The outcome shows up only through the observed match; a failure sets an error.
            repository.forfeitMatch(matchId, uid).onFailure { e ->
                _uiState.update { it.copy(errorCode = OnlineMatchError.GENERIC, errorDetail = e.localizedMessage) }
            }
        }
    }

    fun requestRematch() {
        viewModelScope.launch {
            val res = repository.requestRematch(matchId, uid)
            // A null or empty id leaves the stored rematch id unchanged, and the next snapshot's
            // rematchMatchId replaces it in any case.
            res.onSuccess { newMatchId ->
                if (!newMatchId.isNullOrEmpty()) {
                    _uiState.update { it.copy(nextMatchId = newMatchId) }
                }
            }.onFailure { e ->
                _uiState.update {
                    it.copy(errorCode = OnlineMatchError.GENERIC, errorDetail = e.localizedMessage)
                }
            }
        }
    }

    fun clearError() {
        _uiState.update { it.copy(errorCode = null, errorDetail = null) }
    }

    /**
     * Reconstruct board engine cells from the match's linear cell list.
     * Cells are stored row by row over the full 9x9 grid.
     */
    private fun restoreEngineState(match: OnlineMatchModel): UltimateGameState = OnlineRepository.restoreEngineState(match)

    override fun onCleared() {
        super.onCleared()
        // Stops the presence loop explicitly, alongside the cancellation of viewModelScope.
        presenceJob?.cancel()
    }

    companion object {
        fun provideFactory(matchId: String, uid: String): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // Builds this view model for whatever class is requested.
                    return OnlineMatchViewModel(matchId, uid) as T
                }
            }
        }
    }
}
