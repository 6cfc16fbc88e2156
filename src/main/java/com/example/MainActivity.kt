/*
 * Hosts the whole Compose UI and routes between the menu, a local game, the online hub and an
 * online match using a screen value held in composition. Menu callbacks set that value, and the
 * hub reports a joined match id, which is stored and used with the hub's uid to build a per-match
 * ViewModel. One FeedbackManager is shared by the local and online game routes and released when
 * the activity is destroyed.
 */
package com.example

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.feedback.FeedbackManager
import com.example.ui.GridShiftRoute
import com.example.ui.GameViewModel
import com.example.ui.MainMenuScreen
import com.example.ui.online.OnlineHubRoute
import com.example.ui.online.OnlineHubViewModel
import com.example.ui.online.OnlineMatchRoute
import com.example.ui.online.OnlineMatchViewModel
import com.example.ui.theme.GridShiftTheme

class MainActivity : ComponentActivity() {

    /**
     * Activity-scoped, so the menu and the local game share one instance that outlives screen
     * switches.
     */
    private val gameViewModel: GameViewModel by viewModels()
    private val feedbackManager = FeedbackManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Transparent dark-style bars let content draw behind the status and navigation bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        setContent {
            GridShiftTheme {
                // Both values are saved with the activity's state, so a rotation keeps the screen
                // and match; they start at the menu with no active match.
                val screen = rememberSaveable { mutableStateOf(AppScreen.MENU) }
                val activeMatchId = rememberSaveable { mutableStateOf<String?>(null) }
                // Obtained from the activity's ViewModel store, so hub state is kept while other
                // screens are shown.
                val onlineHubViewModel: OnlineHubViewModel = viewModel()

                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    when (screen.value) {
                        AppScreen.MENU -> {
                            // Local play and play against the AI both switch to LOCAL_GAME.
                            MainMenuScreen(
                                viewModel = gameViewModel,
                                onPlayLocal = { screen.value = AppScreen.LOCAL_GAME },
                                onPlayVsAi = { screen.value = AppScreen.LOCAL_GAME },
                                onPlayOnline = { screen.value = AppScreen.ONLINE_HUB },
                            )
                        }

                        AppScreen.LOCAL_GAME -> {
                            GridShiftRoute(viewModel = gameViewModel, feedback = feedbackManager)
                        }

                        AppScreen.ONLINE_HUB -> {
                            OnlineHubRoute(
                                viewModel = onlineHubViewModel,
                                onBack = { screen.value = AppScreen.MENU },
                                onMatchJoined = { matchId ->
                                    activeMatchId.value = matchId
                                    screen.value = AppScreen.ONLINE_MATCH
                                },
                            )
                        }

                        AppScreen.ONLINE_MATCH -> {
                            val matchId = activeMatchId.value
                            // With no stored match id, this branch draws nothing.
                            if (matchId != null) {
                                // Keyed by match id so each match gets its own ViewModel.
                                val uid = onlineHubViewModel.uiState.value.uid.orEmpty()
                                val factory = OnlineMatchViewModel.provideFactory(matchId, uid)
                                val onlineMatchViewModel: OnlineMatchViewModel =
                                    viewModel(key = matchId, factory = factory)
                                // Play again only swaps the stored id. For example, moving from
                                // match A to match B changes the key, so a new ViewModel is
                                // created for B while the screen stays ONLINE_MATCH.
                                OnlineMatchRoute(
                                    viewModel = onlineMatchViewModel,
                                    feedback = feedbackManager,
                                    onMatchLeft = { screen.value = AppScreen.ONLINE_HUB },
                                    onPlayAgain = { newMatchId -> activeMatchId.value = newMatchId },
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        feedbackManager.release()
    }
}
