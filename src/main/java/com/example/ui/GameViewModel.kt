/*
 * Keeps an Ultimate Tic-Tac-Toe match in step with the screen and the saved settings. The engine
 * holds the game, and after every accepted move or new game its state is copied into a StateFlow
 * of GameUiState. One-off sound and haptic cues go out through a SharedFlow. A collector started
 * in init applies each settings emission and then checks whether the CPU should move. The CPU
 * move, the rejection hint and the result dialog each run as a delayed coroutine, and a newer
 * request or a restart cancels the older one.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.ai.UltimateTicTacToeAI
import com.example.engine.GameStatus
import com.example.engine.MoveRecord
import com.example.engine.MoveRejectionReason
import com.example.engine.MoveResult
import com.example.engine.Player
import com.example.engine.SmallBoardStatus
import com.example.engine.UltimateGameState
import com.example.engine.UltimateTicTacToeEngine
import com.example.settings.AppLanguage
import com.example.settings.CpuDifficulty
import com.example.settings.DataStoreSettingsRepository
import com.example.settings.GameMode
import com.example.settings.GameSettings
import com.example.settings.SettingsRepository
import com.example.settings.StartingPlayerChoice
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GameViewModel(application: Application) : AndroidViewModel(application) {

    private val settingsRepository: SettingsRepository = DataStoreSettingsRepository(application)

    private val engine = UltimateTicTacToeEngine(Player.X)
    private val ai = UltimateTicTacToeAI()

    /**
     * Seeded from the engine before any settings arrive, so the first frame shows an empty board
     * with X to start until the first settings emission arrives.
     */
    private val _uiState = MutableStateFlow(
        GameUiState(gameState = engine.state)
    )
    val uiState: StateFlow<GameUiState> = _uiState.asStateFlow()

    /**
     * With no replay, an event emitted while nothing is collecting is lost. The 16 extra slots let
     * tryEmit buffer cues for a slow collector without suspending the caller.
     */
    private val _feedbackEvents = MutableSharedFlow<GameFeedbackEvent>(extraBufferCapacity = 16)
    val feedbackEvents: SharedFlow<GameFeedbackEvent> = _feedbackEvents.asSharedFlow()

    /**
     * Each job is cancelled before it is replaced, so at most one CPU move, one hint timer and one
     * dialog timer are pending at a time.
     */
    private var cpuMoveJob: Job? = null
    private var rejectionClearJob: Job? = null
    private var resultDialogDelayJob: Job? = null

    /**
     * Set on the first settings emission, which may come from disk after the engine was created
     * with X as the starter.
     */
    private var initialSettingsApplied = false

    init {
        // Observe settings and apply them, sync with engine
        viewModelScope.launch {
            settingsRepository.settingsFlow.collect { settings ->
                val resolvedStarter = settings.resolveStartingSymbol()

                // The starting player from settings is only adopted while the board is still empty.
                // Once moves have been made, the change takes effect on "Restart Game".
                if (!initialSettingsApplied) {
                    initialSettingsApplied = true
                    // Restarts only an untouched board. For example, if the settings resolve to O
                    // while the engine was built with X and moveCount is 0, newGame(O) runs and
                    // nothing is lost.
                    if (engine.state.moveCount == 0 && engine.state.startingPlayer != resolvedStarter) {
                        engine.newGame(resolvedStarter)
                    }
                } else if (engine.state.moveCount == 0 && engine.state.startingPlayer != resolvedStarter) {
                    // Board is still empty: adopt the new starting player.
                    engine.newGame(resolvedStarter)
                }

                // True only for a game that is under way, with at least one move and no result,
                // whose starter differs from the settings. The notice stays until the game ends or
                // a new game starts.
                val hasPendingRuleMismatch = engine.state.moveCount > 0
                    && engine.state.gameStatus == GameStatus.IN_PROGRESS
                    && engine.state.startingPlayer != resolvedStarter

                // Every settings emission also republishes the engine state, so a restart made in
                // the branch above reaches the UI.
                _uiState.update {
                    it.copy(
                        settings = settings,
                        gameState = engine.state,
                        pendingRuleChangeNotice = hasPendingRuleMismatch,
                    )
                }

                // Re-evaluate whether it's CPU's turn
                checkAndTriggerCpuMove(settings)
            }
        }
    }

    fun onCellTapped(boardRow: Int, boardCol: Int, cellRow: Int, cellCol: Int) {
        val settings = _uiState.value.settings
        // The engine checks whether the move is legal. This method only blocks taps made while the
        // CPU is thinking, or during the CPU's turn in VS_COMPUTER mode.
        val state = engine.state

        // Ignore taps while the CPU is thinking or when it is not the human player's turn
        if (_uiState.value.isCpuThinking || (settings.gameMode == GameMode.VS_COMPUTER && state.currentTurn != settings.player1Symbol)) {
            return
        }

        executeMove(state.currentTurn, boardRow, boardCol, cellRow, cellCol)
    }

    /**
     * Used for both human and CPU moves. An accepted move updates the state and schedules
     * follow-up work, and a rejected move leaves the board unchanged and only shows a hint.
     */
    private fun executeMove(player: Player, boardRow: Int, boardCol: Int, cellRow: Int, cellCol: Int) {
        val result = engine.makeMove(player, boardRow, boardCol, cellRow, cellCol)

        when (result) {
            is MoveResult.Accepted -> {
                // Clear any active rejection hint immediately
                rejectionClearJob?.cancel()
                _uiState.update {
                    it.copy(
                        gameState = result.newState,
                        rejectionHint = null,
                        // Once the match has ended, the pending notice is dropped.
                        pendingRuleChangeNotice = it.pendingRuleChangeNotice
                            && result.newState.gameStatus == GameStatus.IN_PROGRESS,
                    )
                }

                handlePostMoveState(result.newState, result.moveRecord)
            }
            is MoveResult.Rejected -> {
                _feedbackEvents.tryEmit(GameFeedbackEvent.MoveRejected)
                showRejectionHint(result.reason)
            }
        }
    }

    /**
     * Chooses one feedback event per move. A move that wins the game gets a win or draw cue plus
     * the delayed dialog, and the CPU is considered only while the game is still in progress.
     */
    private fun handlePostMoveState(newState: UltimateGameState, record: MoveRecord) {
        when (newState.gameStatus) {
            GameStatus.WON_X, GameStatus.WON_O -> {
                _feedbackEvents.tryEmit(GameFeedbackEvent.GameWon)
                scheduleResultDialog()
            }
            GameStatus.DRAW -> {
                _feedbackEvents.tryEmit(GameFeedbackEvent.GameDraw)
                scheduleResultDialog()
            }
            GameStatus.IN_PROGRESS -> {
                // A won small board gets its own feedback event instead of the plain move event
                val smallBoardWon = record.boardStatusAfterMove == SmallBoardStatus.WON_X || record.boardStatusAfterMove == SmallBoardStatus.WON_O
                if (smallBoardWon) {
                    _feedbackEvents.tryEmit(GameFeedbackEvent.SmallBoardWon)
                } else {
                    _feedbackEvents.tryEmit(GameFeedbackEvent.MovePlaced(record.player))
                }

                // Reads the settings from uiState rather than the ones captured earlier, so a mode
                // change made during the game is taken into account.
                checkAndTriggerCpuMove(_uiState.value.settings)
            }
        }
    }

    /**
     * Cancelling first means a settings change and a finished move can never leave two CPU moves
     * queued.
     */
    private fun checkAndTriggerCpuMove(settings: GameSettings) {
        cpuMoveJob?.cancel()
        val state = engine.state

        if (settings.gameMode != GameMode.VS_COMPUTER || state.gameStatus.isEnded()) {
            _uiState.update { it.copy(isCpuThinking = false) }
            return
        }

        val cpuSymbol = settings.player2Symbol
        // Any turn that is not player1Symbol is treated as the CPU's, and player2Symbol is the
        // side it plays.
        if (state.currentTurn != settings.player1Symbol) {
            _uiState.update { it.copy(isCpuThinking = true) }

            cpuMoveJob = viewModelScope.launch {
                // Short "thinking" delay before the CPU moves
                delay(420L)

                // The state is read again after the 420 ms delay, because the board may have
                // changed meanwhile. computeMove may return null, and then nothing is played.
                val move = ai.computeMove(engine.state, settings.cpuDifficulty, cpuSymbol)

                _uiState.update { it.copy(isCpuThinking = false) }
                // Plays only if it is still the CPU's turn and the game has not ended, so a stale
                // decision is never applied.
                if (move != null && engine.state.currentTurn == cpuSymbol && !engine.state.gameStatus.isEnded()) {
                    executeMove(cpuSymbol, move.boardRow, move.boardCol, move.cellRow, move.cellCol)
                }
            }
        } else {
            _uiState.update { it.copy(isCpuThinking = false) }
        }
    }

    /**
     * Cancelling all three jobs stops a CPU move from the old game, and a late hint or dialog,
     * from reaching the new board.
     */
    fun restartGame() {
        // Cancel timers and cached jobs
        resultDialogDelayJob?.cancel()
        rejectionClearJob?.cancel()
        cpuMoveJob?.cancel()

        // Always take the starting symbol from the current settings
        val symbolToStart = _uiState.value.settings.resolveStartingSymbol()
        startNewGame(symbolToStart)
    }

    /**
     * Also closes the result dialog and the settings sheet, so a restart started from either one
     * returns to the board.
     */
    private fun startNewGame(starter: Player) {
        val newState = engine.newGame(starter)
        _feedbackEvents.tryEmit(GameFeedbackEvent.UiClick)

        _uiState.update {
            it.copy(
                gameState = newState,
                isCpuThinking = false,
                rejectionHint = null,
                showResultDialog = false,
                showSettingsSheet = false,
                // New match is here — the pending notice is no longer pending.
                pendingRuleChangeNotice = false,
            )
        }

        // Trigger CPU move if CPU is starter
        checkAndTriggerCpuMove(_uiState.value.settings)
    }

    /**
     * The dialog only hides. The result stays in gameState, so openResultDialog can show it again.
     */
    fun dismissResultDialog() {
        _feedbackEvents.tryEmit(GameFeedbackEvent.UiClick)
        _uiState.update { it.copy(showResultDialog = false) }
    }

    /**
     * Does nothing while the game is in progress, so the dialog never opens without a result.
     */
    fun openResultDialog() {
        if (engine.state.gameStatus.isEnded()) {
            _feedbackEvents.tryEmit(GameFeedbackEvent.UiClick)
            _uiState.update { it.copy(showResultDialog = true) }
        }
    }

    fun setShowSettings(show: Boolean) {
        _feedbackEvents.tryEmit(GameFeedbackEvent.UiClick)
        _uiState.update { it.copy(showSettingsSheet = show) }
    }

    fun setShowRules(show: Boolean) {
        _feedbackEvents.tryEmit(GameFeedbackEvent.UiClick)
        _uiState.update { it.copy(showRulesDialog = show) }
    }

    /**
     * Only writes to the repository. The new value comes back through settingsFlow in init, which
     * then updates uiState and checks the CPU turn.
     */
    fun updateGameMode(mode: GameMode) {
        _feedbackEvents.tryEmit(GameFeedbackEvent.UiClick)
        viewModelScope.launch {
            settingsRepository.setGameMode(mode)
        }
    }

    fun updateCpuDifficulty(difficulty: CpuDifficulty) {
        _feedbackEvents.tryEmit(GameFeedbackEvent.UiClick)
        viewModelScope.launch {
            settingsRepository.setCpuDifficulty(difficulty)
        }
    }

    fun updateStartingPlayer(choice: StartingPlayerChoice) {
        _feedbackEvents.tryEmit(GameFeedbackEvent.UiClick)
        viewModelScope.launch {
            settingsRepository.setStartingPlayerChoice(choice)
        }
    }

    fun updatePlayer1Symbol(symbol: Player) {
        _feedbackEvents.tryEmit(GameFeedbackEvent.UiClick)
        viewModelScope.launch {
            settingsRepository.setPlayer1Symbol(symbol)
        }
    }

    /**
     * The click is emitted only when the option is turned on, and only after the write finishes.
     * Turning it off gives no cue.
     */
    fun updateSoundEnabled(enabled: Boolean) {
        viewModelScope.launch {
            settingsRepository.setSoundEnabled(enabled)
            if (enabled) {
                _feedbackEvents.tryEmit(GameFeedbackEvent.UiClick)
            }
        }
    }

    /**
     * Works the same way as the sound toggle: the click comes only when haptics are turned on,
     * after they are saved.
     */
    fun updateHapticsEnabled(enabled: Boolean) {
        viewModelScope.launch {
            settingsRepository.setHapticsEnabled(enabled)
            if (enabled) {
                _feedbackEvents.tryEmit(GameFeedbackEvent.UiClick)
            }
        }
    }

    fun updateLanguage(language: AppLanguage) {
        _feedbackEvents.tryEmit(GameFeedbackEvent.UiClick)
        viewModelScope.launch {
            settingsRepository.setLanguage(language)
        }
    }

    /**
     * The creation time marks each hint, so a timer can tell whether the hint it was started for
     * is still the one showing.
     */
    private fun showRejectionHint(reason: MoveRejectionReason) {
        val timestamp = System.currentTimeMillis()
        _uiState.update {
            it.copy(rejectionHint = RejectionHint(reason, timestamp))
        }

        rejectionClearJob?.cancel()
        rejectionClearJob = viewModelScope.launch {
            // For example, a rejected tap at t=0 sets hint A. An accepted move at t=500 clears it.
            // Hint A's timer then fires at t=1700, sees a different or null hint, and leaves the
            // state alone.
            delay(1700)

            // Guard: only clear it if it's the very hint we launched timer for
            _uiState.update { currentState ->
                if (currentState.rejectionHint?.timestampMs == timestamp) {
                    currentState.copy(rejectionHint = null)
                } else {
                    currentState
                }
            }
        }
    }

    /**
     * Waits 900 ms after a win or draw so the final move is visible before the dialog covers it.
     */
    private fun scheduleResultDialog() {
        resultDialogDelayJob?.cancel()
        resultDialogDelayJob = viewModelScope.launch {
            // Delay before the result dialog is shown
            delay(900)
            // Checked again in case a new game began during the wait. The dialog opens only for a
            // game that has ended.
            if (engine.state.gameStatus.isEnded()) {
                _uiState.update { it.copy(showResultDialog = true) }
            }
        }
    }

}
