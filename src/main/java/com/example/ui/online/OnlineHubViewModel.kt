/*
 * Runs the online hub screen. On creation it checks that the backend is available, signs in
 * anonymously, and loads the player's profile and any active match. It then streams the
 * leaderboard into a single immutable UI state. Quick match, creating a private room and joining a
 * private room each launch coroutines in the view model's scope, and each ends by setting
 * activeMatchId for the screen to read. Three job fields keep the running searches and listeners,
 * so a new request or a closed dialog can cancel the old coroutine. Failed repository results
 * become an errorCode plus the exception's localized message.
 */
package com.example.ui.online

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.GridShiftApplication
import com.example.online.OnlineRepository
import com.example.online.RoomCodeUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OnlineHubViewModel : ViewModel() {

    private val repository = OnlineRepository()

    private val _uiState = MutableStateFlow(OnlineHubUiState())
    val uiState: StateFlow<OnlineHubUiState> = _uiState.asStateFlow()

    /**
     * Each job is kept so the next call can cancel the previous coroutine; otherwise repeated taps
     * would leave parallel collectors writing to the same state.
     */
    private var searchJob: Job? = null
    private var queueObserverJob: Job? = null
    private var roomObserverJob: Job? = null

    init {
        signInAndLoad()
    }

    fun signInAndLoad() {
        viewModelScope.launch {
            // Clearing the error fields first means a retry after a failure hides the old error
            // while loading.
            _uiState.update { it.copy(isLoading = true, errorCode = null, errorDetail = null) }

            // Check if Firebase is healthy
            if (!GridShiftApplication.isFirebaseAvailable) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorCode = OnlineError.UNAVAILABLE,
                        errorDetail = GridShiftApplication.firebaseInitError
                    )
                }
                return@launch
            }

            // A failed sign-in ends the load with UNAVAILABLE and leaves uid null, which makes
            // every later action below return early.
            val uidResult = repository.signInAnonymously()
            val uidResultEx = uidResult.exceptionOrNull()
            if (uidResultEx != null) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorCode = OnlineError.UNAVAILABLE,
                        errorDetail = uidResultEx.localizedMessage
                    )
                }
                return@launch
            }

            val uid = uidResult.getOrThrow()
            val profileResult = repository.getPlayerProfile(uid)
            // Profile and active match are fetched one after the other, so the state is updated
            // once with both results together.
            val activeMatchId = repository.findActiveMatchForUser(uid)

            _uiState.update {
                it.copy(
                    isLoading = false,
                    uid = uid,
                    profile = profileResult,
                    activeMatchId = activeMatchId
                )
            }

            // Start listening to global leaderboard
            observeLeaderboard()
        }
    }

    /**
     * The collector runs until the view model's scope is cancelled; no job is kept for it, so each
     * successful signInAndLoad call adds another collector.
     */
    private fun observeLeaderboard() {
        if (!GridShiftApplication.isFirebaseAvailable) return
        viewModelScope.launch {
            repository.observeLeaderboard().collect { list ->
                _uiState.update { it.copy(leaderboardList = list) }
            }
        }
    }

    fun startQuickMatch() {
        if (!GridShiftApplication.isFirebaseAvailable) return
        val uid = _uiState.value.uid ?: return
        // A player whose profile has not loaded is queued at rating 1000.
        val playerRating = _uiState.value.profile?.rating ?: 1000

        _uiState.update {
            it.copy(
                isSearchingQuickMatch = true,
                searchElapsedSeconds = 0
            )
        }

        // Cancelling searchJob also cancels its timer and queue collector, because both are
        // launched as its children.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // Counts the seconds spent waiting in the queue
            val timerJob = launch {
                // The timer stops by itself after 25 ticks, so a search that lasts 40 seconds
                // still shows searchElapsedSeconds as 25.
                for (i in 1..25) {
                    delay(1000)
                    _uiState.update { it.copy(searchElapsedSeconds = i) }
                }
            }

            // A non-empty id means an opponent was already waiting and a match exists; null or
            // empty means the player is now sitting in the queue.
            val queueResult = repository.joinQueue(uid, playerRating)
            val queueResultEx = queueResult.exceptionOrNull()
            if (queueResultEx != null) {
                timerJob.cancel()
                _uiState.update {
                    it.copy(
                        isSearchingQuickMatch = false,
                        errorCode = OnlineError.GENERIC,
                        errorDetail = queueResultEx.localizedMessage
                    )
                }
                return@launch
            }

            val resultMatchId = queueResult.getOrThrow()
            if (!resultMatchId.isNullOrEmpty()) {
                timerJob.cancel()
                // Matched immediately
                _uiState.update {
                    it.copy(
                        isSearchingQuickMatch = false,
                        activeMatchId = resultMatchId
                    )
                }
            } else {
                // Joined the queue; wait for a match
                queueObserverJob?.cancel()
                // Launched inside searchJob, so searchJob stays active as long as this collector
                // runs, and cancelling searchJob stops it.
                queueObserverJob = launch {
                    repository.observeQueue(uid).collect { matchIdFromQueue ->
                        if (!matchIdFromQueue.isNullOrEmpty()) {
                            timerJob.cancel()
                            _uiState.update {
                                it.copy(
                                    isSearchingQuickMatch = false,
                                    activeMatchId = matchIdFromQueue
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    fun cancelQuickMatch() {
        val uid = _uiState.value.uid
        searchJob?.cancel()
        queueObserverJob?.cancel()
        // leaveQueue runs in its own coroutine outside searchJob, so the cancellations above do
        // not stop it, and the UI resets without waiting for it.
        if (uid != null && GridShiftApplication.isFirebaseAvailable) {
            viewModelScope.launch {
                repository.leaveQueue(uid)
            }
        }
        _uiState.update { it.copy(isSearchingQuickMatch = false, searchElapsedSeconds = 0) }
    }

    fun createPrivateRoom() {
        if (!GridShiftApplication.isFirebaseAvailable) return
        val uid = _uiState.value.uid ?: return
        viewModelScope.launch {
            val codeResult = repository.createPrivateRoom(uid)
            val codeResultEx = codeResult.exceptionOrNull()
            if (codeResultEx != null) {
                _uiState.update {
                    it.copy(
                        errorCode = OnlineError.GENERIC,
                        errorDetail = codeResultEx.localizedMessage
                    )
                }
                return@launch
            }

            // This code is shown to the player and is also the key the room listener watches.
            val code = codeResult.getOrThrow()
            _uiState.update {
                it.copy(
                    createdRoomCode = code,
                    showCreateRoomDialog = true
                )
            }

            // Listen to see when opponent joins
            observeRoomMatch(code)
        }
    }

    private fun observeRoomMatch(code: String) {
        if (!GridShiftApplication.isFirebaseAvailable) return
        // Only one room is watched at a time; creating a new room drops the listener for the
        // previous code.
        roomObserverJob?.cancel()
        roomObserverJob = viewModelScope.launch {
            repository.observeRoom(code).collect { matchId ->
                if (!matchId.isNullOrEmpty()) {
                    _uiState.update {
                        it.copy(activeMatchId = matchId, showCreateRoomDialog = false)
                    }
                }
            }
        }
    }

    fun setJoinCodeInput(code: String) {
        // Uppercasing on every input lets the code be typed in any case; surrounding spaces are
        // only removed when joining.
        _uiState.update { it.copy(joinCodeInput = code.uppercase()) }
    }

    fun joinPrivateRoom() {
        if (!GridShiftApplication.isFirebaseAvailable) return
        val uid = _uiState.value.uid ?: return
        val code = _uiState.value.joinCodeInput.trim()
        val playerRating = _uiState.value.profile?.rating ?: 1000

        // A code that fails the local check sets INVALID_CODE with no message and never reaches
        // the repository.
        if (!RoomCodeUtils.isValidCode(code)) {
            _uiState.update {
                it.copy(errorCode = OnlineError.INVALID_CODE, errorDetail = null)
            }
            return
        }

        viewModelScope.launch {
            val joinResult = repository.joinPrivateRoom(code, uid, playerRating)
            val joinResultEx = joinResult.exceptionOrNull()
            if (joinResultEx != null) {
                _uiState.update {
                    it.copy(
                        errorCode = OnlineError.JOIN_FAILED,
                        errorDetail = joinResultEx.localizedMessage
                    )
                }
                return@launch
            }

            // The join result is the match id, so the joining player goes straight to the match
            // while the creator learns of it through observeRoom.
            val matchId = joinResult.getOrThrow()
            _uiState.update {
                it.copy(
                    activeMatchId = matchId,
                    showJoinCodeDialog = false
                )
            }
        }
    }

    fun setShowCreateRoom(show: Boolean) {
        // Hiding the dialog stops waiting for an opponent; showing it again does not restart the
        // listener, and createdRoomCode is cleared in both cases.
        if (!show) roomObserverJob?.cancel()
        _uiState.update { it.copy(showCreateRoomDialog = show, createdRoomCode = null) }
    }

    fun setShowJoinCode(show: Boolean) {
        // Both opening and closing the dialog reset the typed code to empty.
        _uiState.update { it.copy(showJoinCodeDialog = show, joinCodeInput = "") }
    }

    fun setShowLeaderboard(show: Boolean) {
        _uiState.update { it.copy(showLeaderboard = show) }
    }

    /**
     * Nothing else here sets activeMatchId back to null, so it stays set until this is called.
     */
    fun clearActiveMatch() {
        _uiState.update {
            it.copy(activeMatchId = null)
        }
    }
}
