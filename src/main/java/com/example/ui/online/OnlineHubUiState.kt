/*
 * Immutable snapshot of the online hub screen; its defaults describe a first render that is still
 * loading, with no error, no player, no dialogs open and an empty leaderboard.
 */
package com.example.ui.online

import com.example.online.PlayerProfile

data class OnlineHubUiState(
    val isLoading: Boolean = true,
    val errorCode: OnlineError? = null,
    val errorDetail: String? = null, // Additional error details
    val uid: String? = null,
    val profile: PlayerProfile? = null,
    val activeMatchId: String? = null,
    val isSearchingQuickMatch: Boolean = false,
    val searchElapsedSeconds: Int = 0,
    val showCreateRoomDialog: Boolean = false,
    val showJoinCodeDialog: Boolean = false,
    val createdRoomCode: String? = null,
    val joinCodeInput: String = "",
    val showLeaderboard: Boolean = false,
    val leaderboardList: List<PlayerProfile> = emptyList()
)
