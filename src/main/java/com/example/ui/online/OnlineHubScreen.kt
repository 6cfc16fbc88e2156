/*
 * Renders the online hub: back and title, a loading or error state, the player's card, quick
 * match, private rooms (create with a copyable code, join by code) and the leaderboard. The route
 * collects the view model's state and the stored language, and hands an assigned match id on to
 * onMatchJoined once, clearing it in the view model.
 */
package com.example.ui.online

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.R
import com.example.settings.DataStoreSettingsRepository
import com.example.settings.GameSettings
import com.example.ui.localization.ProvideAppLocalization
import com.example.ui.localization.appString
import com.example.ui.theme.LocalGridShiftColors
import com.example.ui.theme.monoNumberFontFamily

/**
 * Reads the hub state and the stored language, forwards a newly assigned match once, and renders
 * the screen in that language.
 */
@Composable
fun OnlineHubRoute(viewModel: OnlineHubViewModel, onBack: () -> Unit, onMatchJoined: (String) -> Unit) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Built on the application context and remembered without keys, so one repository lives as
    // long as the route stays in composition and holds no reference to the activity.
    val settingsRepository = remember { DataStoreSettingsRepository(context.applicationContext) }
    // Until the store emits, GameSettings() defaults apply, so the first frame may use the default
    // language.
    val settings by settingsRepository.settingsFlow.collectAsStateWithLifecycle(GameSettings())

    // A found, joined or resumed match is handed on once; clearing it keeps a later return to the
    // hub from jumping straight back.
    LaunchedEffect(uiState.activeMatchId) {
        // The effect reruns whenever activeMatchId changes, including when it changes to null
        // after clearing; on null it returns at once.
        val matchId = uiState.activeMatchId ?: return@LaunchedEffect
        // Navigation comes first, then the clear. The clear changes the key, and that rerun ends
        // at the null check above.
        onMatchJoined(matchId)
        viewModel.clearActiveMatch()
    }

    // Only the screen is wrapped here, because the route itself shows no text.
    ProvideAppLocalization(language = settings.language) {
        OnlineHubScreen(uiState = uiState, viewModel = viewModel, onBack = onBack)
    }
}

/**
 * The hub body. The dialogs are drawn after the Scaffold, so they sit over the whole screen.
 */
@Composable
private fun OnlineHubScreen(uiState: OnlineHubUiState, viewModel: OnlineHubViewModel, onBack: () -> Unit) {
    val colors = LocalGridShiftColors.current
    // The content scrolls as one column inside safe-drawing insets, so a long leaderboard extends
    // the scroll rather than being cut off.
    Scaffold(containerColor = MaterialTheme.colorScheme.background, contentWindowInsets = WindowInsets.safeDrawing) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = onlineHubBackIcon)
                Text(
                    text = appString(R.string.online_arena_title),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.headlineMedium
                )
            }

            // The spinner is drawn above the rest, not in place of it, so panels that already have
            // data still show while loading.
            if (uiState.isLoading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally), color = colors.accent)
            }

            // An error gets a panel with its localized text, the optional detail and a retry that
            // calls signInAndLoad again.
            uiState.errorCode?.let { code ->
                HubPanel {
                    Text(errorText(code), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleSmall)
                    uiState.errorDetail?.let {
                        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    OutlinedButton(onClick = viewModel::signInAndLoad, content = onlineHubRetryButtonText)
                }
            }

            // The player card appears once a profile is present.
            uiState.profile?.let { profile ->
                HubPanel {
                    Text(appString(R.string.online_player), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(profile.displayName, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleLarge)
                        Text(
                            "${appString(R.string.online_rating_label)} ${profile.rating}",
                            color = colors.accent,
                            style = MaterialTheme.typography.titleMedium,
                            fontFamily = monoNumberFontFamily
                        )
                    }
                    // Wins, losses, draws and total games, each count above its label, spread
                    // across the card.
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        listOf(
                            R.string.online_wins to profile.wins,
                            R.string.online_losses to profile.losses,
                            R.string.online_draws to profile.draws,
                            R.string.online_total to profile.games
                        ).forEach { (label, count) ->
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text("$count", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium, fontFamily = monoNumberFontFamily)
                                Text(appString(label), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }

            // Match and room actions need a uid. Without one, only the header, any loading or
            // error state, the profile and the leaderboard can show.
            if (uiState.uid != null) {
                // While a search runs, the quick-match button is replaced by a progress panel with
                // the elapsed seconds and a cancel button.
                if (uiState.isSearchingQuickMatch) {
                    HubPanel {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = colors.accent)
                            Text(appString(R.string.online_finding_opponent), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleSmall)
                            Text("${uiState.searchElapsedSeconds}s", color = MaterialTheme.colorScheme.onSurfaceVariant, fontFamily = monoNumberFontFamily)
                        }
                        // After ten seconds the wait is acknowledged.
                        if (uiState.searchElapsedSeconds >= 10) {
                            Text(appString(R.string.online_still_searching), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                        OutlinedButton(onClick = viewModel::cancelQuickMatch, content = onlineHubCancelText)
                    }
                } else {
                    // Starts the quick match; its accent fill sets it apart from the outlined room
                    // buttons.
                    Button(
                        onClick = viewModel::startQuickMatch,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = colors.accent),
                        content = onlineHubQuickMatchContent
                    )
                }
                // The two room buttons share the row equally through weight(1f).
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton(
                        onClick = viewModel::createPrivateRoom,
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                        content = onlineHubCreateRoomContent
                    )
                    // Only opens the join dialog; the join itself runs from the dialog's confirm
                    // button.
                    OutlinedButton(
                        onClick = { viewModel.setShowJoinCode(true) },
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                        content = onlineHubJoinWithCodeContent
                    )
                }
                // Flips the current leaderboard flag, so the same button opens and closes the
                // panel.
                TextButton(onClick = { viewModel.setShowLeaderboard(!uiState.showLeaderboard) }) {
                    Text(appString(R.string.online_leaderboard))
                }
            }

            // Shown on the flag alone, whether or not a uid is present.
            if (uiState.showLeaderboard) {
                HubPanel {
                    Text(appString(R.string.online_global_leaderboard), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
                    // Ranks come from list position, so the order of leaderboardList is the
                    // ranking shown.
                    uiState.leaderboardList.forEachIndexed { index, player ->
                        val isMe = player.uid == uiState.uid
                        // The entry whose uid matches the player's own is tinted in the accent
                        // colour.
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text("#${index + 1}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontFamily = monoNumberFontFamily)
                            // Kept to one line, and the weight gives the name all the width
                            // between the rank and the rating.
                            Text(
                                player.displayName,
                                modifier = Modifier.weight(1f),
                                color = if (isMe) colors.accent else MaterialTheme.colorScheme.onSurface,
                                maxLines = 1
                            )
                            Text("${player.rating}", color = MaterialTheme.colorScheme.onSurface, fontFamily = monoNumberFontFamily)
                        }
                    }
                }
            }
        }
    }

    // copied lives in a remember inside this branch, so it is false again each time the dialog
    // reopens.
    if (uiState.showCreateRoomDialog) {
        val clipboard = LocalClipboardManager.current
        var copied by remember { mutableStateOf(false) }
        // A null code is shown as no text rather than failing.
        val code = uiState.createdRoomCode.orEmpty()
        AlertDialog(
            onDismissRequest = { viewModel.setShowCreateRoom(false) },
            title = { Text(appString(R.string.online_private_room_code)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The test tag lets UI tests find the code.
                    Text(code, modifier = Modifier.testTag("online_room_code"), color = colors.accent, style = MaterialTheme.typography.displaySmall, fontFamily = monoNumberFontFamily)
                    // Copies the shown code and sets copied, which reveals the confirmation below.
                    OutlinedButton(onClick = { clipboard.setText(AnnotatedString(code)); copied = true }, content = onlineHubCopyContent)
                    if (copied) Text(appString(R.string.online_code_copied), color = colors.markX, style = MaterialTheme.typography.bodySmall)
                    Text(appString(R.string.online_waiting_join), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            },
            confirmButton = { IconButton(onClick = { viewModel.setShowCreateRoom(false) }, content = onlineHubCloseIcon) }
        )
    }

    if (uiState.showJoinCodeDialog) {
        // A bad or failed code is shown under the field as well as on the hub behind the dialog.
        val codeError = uiState.errorCode?.takeIf { it == OnlineError.INVALID_CODE || it == OnlineError.JOIN_FAILED }
        // The field shows joinCodeInput from the view model and sends each edit back through
        // setJoinCodeInput. Only INVALID_CODE and JOIN_FAILED mark it as an error.
        AlertDialog(
            onDismissRequest = { viewModel.setShowJoinCode(false) },
            title = { Text(appString(R.string.online_join_room)) },
            text = {
                OutlinedTextField(
                    value = uiState.joinCodeInput,
                    onValueChange = viewModel::setJoinCodeInput,
                    label = onlineHubEnterCodeText,
                    singleLine = true,
                    isError = codeError != null,
                    supportingText = codeError?.let { { Text(errorText(it)) } }
                )
            },
            confirmButton = { Button(onClick = viewModel::joinPrivateRoom, content = onlineHubJoinText) },
            dismissButton = { TextButton(onClick = { viewModel.setShowJoinCode(false) }, content = onlineHubCancelText) }
        )
    }
}

/**
 * The when covers every OnlineError, so a new error code must be given a string before this
 * compiles.
 */
@Composable
private fun errorText(code: OnlineError): String = appString(
    when (code) {
        OnlineError.UNAVAILABLE -> R.string.online_unavailable
        OnlineError.INVALID_CODE -> R.string.online_invalid_code
        OnlineError.JOIN_FAILED -> R.string.online_join_failed
        OnlineError.GENERIC -> R.string.online_generic_error
    }
)

/**
 * The rounded, bordered panel that wraps each hub section.
 */
@Composable
private fun HubPanel(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, LocalGridShiftColors.current.gridLineSubtle)
    ) {
        // Stacks the section's content with 8dp between items.
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
    }
}
