/*
 * Draws the game's main menu from the view model's UI state, wrapped in the language chosen in
 * settings. The two offline start buttons first store a game mode in the view model and then call
 * their navigation callback, while the online button calls its callback alone. The rules and
 * settings buttons only set flags in the view model. The dialog and bottom sheet at the end appear
 * when those flags come back through the collected state, and closing them clears the flags again.
 */
package com.example.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.AppConfig
import com.example.R
import com.example.settings.GameMode
import com.example.ui.components.PixelGridEmblem
import com.example.ui.components.RulesDialog
import com.example.ui.components.SettingsBottomSheet
import com.example.ui.localization.ProvideAppLocalization
import com.example.ui.localization.appString
import com.example.ui.theme.LocalGridShiftColors

@Composable
fun MainMenuScreen(
    viewModel: GameViewModel,
    onPlayLocal: () -> Unit,
    onPlayVsAi: () -> Unit,
    onPlayOnline: () -> Unit
) {
    // The state is collected with lifecycle awareness, and the by delegate makes every read of
    // state below track the latest emission, so any change in the view model recomposes the menu.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val colors = LocalGridShiftColors.current
    val bgColor = MaterialTheme.colorScheme.background
    // The glow is the theme accent at 12% alpha, used as the inner colour of the radial backdrop.
    val accentGlow = colors.accent.copy(alpha = 0.12f)

    // The overlays at the end also sit inside this block, so the sheet and dialog text follows the
    // same language. A language change from the sheet updates state.settings.language, and the
    // whole menu recomposes with the new strings.
    ProvideAppLocalization(language = state.settings.language) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = bgColor
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .drawBehind {
                        // drawBehind comes before padding in the chain, so the rect and the circle
                        // cover the full box, not the padded inset. For a 400x800 box the glow
                        // centres at (200, 280) with radius 0.75 * 800 = 600 and fades to
                        // transparent.
                        drawRect(bgColor)
                        drawCircle(
                            brush = Brush.radialGradient(
                                colors = listOf(
                                    accentGlow,
                                    Color.Transparent
                                ),
                                center = Offset(size.width * 0.5f, size.height * 0.35f),
                                radius = size.maxDimension * 0.75f
                            )
                        )
                    }
                    .padding(24.dp),
                contentAlignment = Alignment.Center
            ) {
                // The width cap keeps the buttons from stretching on tablets, and the parent Box
                // centres the column.
                Column(
                    modifier = Modifier.widthIn(max = 420.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Clipping before background rounds the surface fill. The border reuses the
                    // same 20dp shape, so its corners line up with the fill.
                    Box(
                        modifier = Modifier
                            .size(76.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .background(MaterialTheme.colorScheme.surface)
                            .border(2.dp, colors.gridLineActive, RoundedCornerShape(20.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        PixelGridEmblem(modifier = Modifier.size(46.dp))
                    }

                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The title is the fixed app name and does not go through appString, so it
                        // looks the same in every language.
                        Text(
                            text = AppConfig.APP_NAME,
                            style = MaterialTheme.typography.displayLarge,
                            color = MaterialTheme.colorScheme.onBackground
                        )
                        Text(
                            text = appString(R.string.subtitle_ultimate_ttt),
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }

                    // The Spacer is itself a child of the spacedBy(20.dp) column, so the gap above
                    // the buttons is 20 + 12 + 20 = 52dp.
                    Spacer(modifier = Modifier.height(12.dp))

                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The mode is written to the view model before onPlayLocal runs, so it is
                        // already set when navigation begins.
                        Button(
                            onClick = {
                                viewModel.updateGameMode(GameMode.LOCAL_2P)
                                onPlayLocal()
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 54.dp)
                                .testTag("menu_local_button"),
                            colors = ButtonDefaults.buttonColors(containerColor = colors.accent)
                        ) {
                            ComposableSingletonsMainMenuScreen.localPlayContent(this)
                        }

                        // Like the local button, this stores VS_COMPUTER before handing control to
                        // onPlayVsAi.
                        Button(
                            onClick = {
                                viewModel.updateGameMode(GameMode.VS_COMPUTER)
                                onPlayVsAi()
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 54.dp)
                                .testTag("menu_cpu_button"),
                            colors = ButtonDefaults.buttonColors(containerColor = colors.markX)
                        ) {
                            ComposableSingletonsMainMenuScreen.vsComputerContent(this)
                        }

                        // This button changes no mode. The game mode stays whatever was last set
                        // by a start button or the settings sheet.
                        Button(
                            onClick = onPlayOnline,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 54.dp)
                                .testTag("menu_online_button"),
                            colors = ButtonDefaults.buttonColors(containerColor = colors.markO)
                        ) {
                            ComposableSingletonsMainMenuScreen.onlineContent(this)
                        }
                    }

                    // Both buttons take weight(1f), so each gets half of the row width left after
                    // the 12dp gap.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // This only sets the flag. The dialog itself is composed below, on the
                        // next state emission that shows showRulesDialog as true.
                        OutlinedButton(
                            onClick = { viewModel.setShowRules(true) },
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 48.dp)
                        ) {
                            ComposableSingletonsMainMenuScreen.rulesContent(this)
                        }

                        OutlinedButton(
                            onClick = { viewModel.setShowSettings(true) },
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 48.dp)
                        ) {
                            ComposableSingletonsMainMenuScreen.settingsContent(this)
                        }
                    }
                }
            }
        }

        // The sheet lives outside the Surface but inside the localization block. Setting the flag
        // to false in onDismiss drops it from composition.
        if (state.showSettingsSheet) {
            // Each callback is a method reference on the view model. The sheet's game-mode change
            // calls the same updateGameMode as the start buttons, so both paths write one setting.
            SettingsBottomSheet(
                settings = state.settings,
                pendingRuleChangeNotice = state.pendingRuleChangeNotice,
                onDismiss = { viewModel.setShowSettings(false) },
                onGameModeChange = viewModel::updateGameMode,
                onCpuDifficultyChange = viewModel::updateCpuDifficulty,
                onStartingPlayerChange = viewModel::updateStartingPlayer,
                onPlayer1SymbolChange = viewModel::updatePlayer1Symbol,
                onSoundEnabledChange = viewModel::updateSoundEnabled,
                onHapticsEnabledChange = viewModel::updateHapticsEnabled,
                onLanguageChange = viewModel::updateLanguage,
                onRestartGame = viewModel::restartGame
            )
        }

        // Dismissal goes through setShowRules(false), the mirror of the rules button's call.
        if (state.showRulesDialog) {
            RulesDialog(onDismiss = { viewModel.setShowRules(false) })
        }
    }
}
