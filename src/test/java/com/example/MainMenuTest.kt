/*
 * Drives the main menu and its settings sheet: the start buttons store a game mode, the rules
 * dialog closes, sheet choices persist across a relaunch, a pending-rule notice restarts the game,
 * and Arabic flips the layout. Each test clears the settings DataStore first. relaunch() closes
 * the driver and replaces it with a newly launched one, so the view model reads its settings fresh
 * from storage. Several windows can show the same text at once, so lookups inside the sheet take
 * the last match.
 */
package com.example

import android.content.res.Configuration
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.engine.Player
import com.example.settings.AppLanguage
import com.example.settings.CpuDifficulty
import com.example.settings.GameMode
import com.example.settings.GameSettings
import com.example.settings.StartingPlayerChoice
import com.example.settings.settingsDataStore
import com.example.ui.GameViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainMenuTest {
    /**
     * This is a var because relaunch() swaps in a new driver; tearDown closes whichever driver is
     * current.
     */
    private var driver = ComposeDriver()

    @Before
    fun clearSettings() = runBlocking<Unit> {
        ApplicationProvider.getApplicationContext<GridShiftApplication>().settingsDataStore.edit { it.clear() }
    }

    @After
    fun tearDown() = driver.close()

    private fun s(id: Int) = driver.string(id)
    /**
     * Reads the settings from the current activity's view model, which is the value the tests
     * compare against what was stored.
     */
    private fun settings(): GameSettings = ViewModelProvider(driver.activity)[GameViewModel::class.java].uiState.value.settings
    private fun relaunch() = driver.close().also { driver = ComposeDriver().launch() }

    /** The node of [text] in the topmost window that shows it, e.g. the sheet's chip over the menu's button. */
    private fun top(text: String) = driver.findAll(text).last()
    /**
     * Both helpers treat a missing property as false, so a node with no selection or toggle state
     * counts as unselected or off.
     */
    private fun selected(text: String) = top(text).config.getOrNull(SemanticsProperties.Selected) == true
    private fun switchedOn(text: String) = top(text).config.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState.On

    private fun openSettings() {
        driver.click(s(R.string.settings))
        driver.waitUntil(message = "settings sheet") { driver.has(s(R.string.setting_game_mode)) }
    }

    @Test
    fun startButtonsStoreTheirModeAndLeaveTheMenu() {
        driver.launch().clickTag("menu_cpu_button")
        // The mode is written asynchronously, so the test waits for it before checking that the
        // menu subtitle is gone.
        driver.waitUntil(message = "VS_COMPUTER stored") { settings().gameMode == GameMode.VS_COMPUTER }
        assertFalse(driver.has(s(R.string.subtitle_ultimate_ttt)))

        relaunch()
        driver.clickTag("menu_local_button")
        driver.waitUntil(message = "LOCAL_2P stored") { settings().gameMode == GameMode.LOCAL_2P }
        assertFalse(driver.has(s(R.string.subtitle_ultimate_ttt)))
    }

    @Test
    fun rulesDialogOpensAndClosesByEitherCloseControl() {
        driver.launch()
        repeat(2) { which ->
            driver.click(s(R.string.rules_title))
            listOf(R.string.rules_point_1, R.string.rules_point_2, R.string.rules_point_3).forEach { driver.find(s(it)) }
            // The dialog shows two close controls. Round 0 clicks the first one found and round 1
            // the second.
            driver.click(driver.findAll(s(R.string.close))[which])
            driver.waitUntil(message = "rules dialog closed") { !driver.has(s(R.string.rules_point_1)) }
        }
        driver.find("TIKNINE")
    }

    @Test
    fun everySettingChangedInTheSheetIsKeptAfterRelaunch() {
        driver.launch()
        openSettings()
        val picks = listOf(
            R.string.mode_vs_computer, R.string.diff_hard, R.string.player_two, R.string.lang_english
        ).map { s(it) } + "O"
        // Taking the top node clicks the sheet's chip rather than a menu entry with the same text,
        // such as the vs-computer mode.
        picks.forEach { driver.click(top(it)) }
        // One click on each switch leaves sound and haptics off, matching the two false values
        // expected below.
        driver.click(top(s(R.string.setting_sound)))
        driver.click(top(s(R.string.setting_haptics)))
        // The field order follows the picks: mode, difficulty, starting player, O, sound off,
        // haptics off, and language.
        val expected = GameSettings(
            GameMode.VS_COMPUTER, CpuDifficulty.HARD, StartingPlayerChoice.PLAYER_2, Player.O, false, false, AppLanguage.ENGLISH
        )
        driver.waitUntil(message = "settings stored") { settings() == expected }
        picks.forEach { assertTrue(it, selected(it)) }
        // Closing lets the sheet slide away, then drops it.
        driver.click(driver.findAll(s(R.string.close)).last())
        driver.waitUntil(message = "sheet closed") { !driver.has(s(R.string.setting_game_mode)) }

        relaunch()
        driver.waitUntil(message = "settings read back") { settings() == expected }
        openSettings()
        picks.forEach { assertTrue(it, selected(it)) }
        // The other choice in each group is checked as unselected, so only the picked option shows
        // as selected.
        assertFalse(selected(s(R.string.mode_local_pass_play)) || selected("X") || selected(s(R.string.lang_system)))
        assertFalse(switchedOn(s(R.string.setting_sound)) || switchedOn(s(R.string.setting_haptics)))
    }

    @Test
    fun pendingRuleNoticeShowsApplyAndRestart() {
        driver.launch()
        val viewModel = ViewModelProvider(driver.activity)[GameViewModel::class.java]
        // One move puts a game in progress, so changing the starting player in the sheet raises
        // the apply-and-restart notice. Before the change, the notice is absent.
        viewModel.onCellTapped(1, 1, 0, 0)
        openSettings()
        assertFalse(driver.has(s(R.string.apply_restart_notice)))
        driver.click(top(s(R.string.player_two)))
        driver.waitUntil(message = "notice") { driver.has(s(R.string.apply_and_restart)) }
        driver.find(s(R.string.apply_restart_notice))

        driver.click(s(R.string.apply_and_restart))
        driver.waitUntil(message = "sheet closed") { !driver.has(s(R.string.setting_game_mode)) }
        val game = viewModel.uiState.value.gameState
        // Restarting applied the choice: the game has no moves and O starts.
        assertEquals(0 to Player.O, game.moveCount to game.startingPlayer)
    }

    /** Text in Arabic, as the screens show it once Arabic is chosen. */
    private fun ar(id: Int, vararg args: Any): String = driver.activity.createConfigurationContext(
        Configuration(driver.activity.resources.configuration).apply { setLocale(Locale("ar")) }
    ).getString(id, *args)

    /**
     * This is the horizontal position within the node's root, so comparing two values tells which
     * side a control is on.
     */
    private fun x(text: String) = driver.find(text).positionInRoot.x

    @Test
    fun arabicShowsTheScreensRightToLeftAndEnglishBringsEnglishBack() {
        driver.launch()
        // In English the rules entry lies left of settings. After Arabic is chosen, the same pair
        // is compared the other way.
        assertTrue(x(s(R.string.rules_title)) < x(s(R.string.settings)))
        openSettings()
        driver.click(top(s(R.string.lang_arabic)))
        driver.waitUntil(message = "Arabic menu") { driver.has(ar(R.string.subtitle_ultimate_ttt)) }
        driver.click(driver.findAll(ar(R.string.close)).last())
        driver.waitUntil(message = "sheet closed") { !driver.has(ar(R.string.setting_game_mode)) }
        assertTrue(x(ar(R.string.rules_title)) > x(ar(R.string.settings)))

        driver.clickTag("menu_online_button")
        driver.waitUntil(message = "Arabic hub") { driver.has(ar(R.string.online_quick_match)) }
        assertTrue(x(ar(R.string.common_back)) > x(ar(R.string.online_arena_title)))
        driver.click(ar(R.string.common_back))

        driver.clickTag("menu_local_button")
        val empty = ar(R.string.cell_empty)
        driver.waitUntil(message = "Arabic game") { driver.has(ar(R.string.cd_cell_desc, 1, 1, 1, 1, empty)) }
        driver.find(ar(R.string.player_one), substring = true)
        // The board itself stays left to right.
        assertTrue(x(ar(R.string.cd_cell_desc, 1, 1, 1, 1, empty)) < x(ar(R.string.cd_cell_desc, 1, 3, 1, 1, empty)))
        // The top-bar icons do flip: rules sits left of restart here, and restart sits left of
        // rules once English returns.
        assertTrue(x(ar(R.string.cd_rules)) < x(ar(R.string.cd_restart)))

        driver.click(ar(R.string.cd_settings))
        driver.click(top(ar(R.string.lang_english)))
        // Finding the English restart description confirms that the language switch reached the
        // game screen.
        driver.waitUntil(message = "English game") { driver.has(s(R.string.cd_restart)) }
        assertEquals(AppLanguage.ENGLISH, settings().language)
        assertTrue(x(s(R.string.cd_restart)) < x(s(R.string.cd_rules)))
    }
}
