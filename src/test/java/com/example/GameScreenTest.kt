/*
 * Plays games through the real game screen: local moves and rejected taps, CPU openings and
 * replies at each difficulty, and a finished match with its result dialog. Settings are written
 * straight into the DataStore through the repository, and the running app reads them back. Cells
 * are found by accessibility descriptions built from the same string resources the screen uses.
 * Each test starts from cleared settings and closes the driver afterwards.
 */
package com.example

import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import com.example.settings.CpuDifficulty
import com.example.settings.DataStoreSettingsRepository
import com.example.settings.GameMode
import com.example.settings.StartingPlayerChoice
import com.example.settings.settingsDataStore
import com.example.ui.GameViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GameScreenTest {
    private val driver = ComposeDriver()
    /**
     * This is read on each access, so it is the application Robolectric set up for the current
     * test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /** Writes settings off the main thread (the edit runs in its caller's context), then lets the app see them. */
    private fun settings(block: suspend DataStoreSettingsRepository.() -> Unit) {
        runBlocking(Dispatchers.IO) { DataStoreSettingsRepository(context).block() }
        driver.idle()
    }

    @Before
    fun clearSettings() = settings { context.settingsDataStore.edit { it.clear() } }

    @After
    fun tearDown() = driver.close()

    private fun s(id: Int, vararg args: Any) = driver.string(id, *args)
    /**
     * A move is four digits: board row, board column, cell row and cell column, each 0 to 2. For
     * example, "1201" becomes the description of board (2,3), cell (1,2), counted from one. The
     * mark is the empty-cell mark unless another is given.
     */
    private fun cell(m: String, mark: String = s(R.string.cell_empty)) =
        m.map { it - '0' }.let { (br, bc, r, c) -> s(R.string.cd_cell_desc, br + 1, bc + 1, r + 1, c + 1, mark) }
    private fun turn(name: Int, symbol: String) = s(R.string.player_turn, s(name), symbol)
    /**
     * It is looked up on the current activity each time, so after a relaunch it returns that
     * activity's view model.
     */
    private fun vm() = ViewModelProvider(driver.activity)[GameViewModel::class.java]

    @Test
    fun localPlayersAlternateAndARejectedTapShowsItsHint() {
        driver.launch().clickTag("menu_local_button")
        driver.waitUntil { driver.has(turn(R.string.player_one, "X")) }
        driver.find(s(R.string.free_choice_hint))
        // The centre cell of the centre board sends O back to the centre board, which the hint
        // names as board (2,2).
        driver.click(cell("1111"))
        driver.find(cell("1111", "X"))
        driver.find(turn(R.string.player_two, "O"))
        driver.find(s(R.string.target_board_hint, s(R.string.board_coords_label, 2, 2)))
        driver.click(cell("1111", "X"))
        driver.find(s(R.string.reject_cell_occupied))
        driver.click(cell("0000"))
        driver.find(s(R.string.reject_wrong_board))
        driver.find(turn(R.string.player_two, "O"))
        // Waiting for the rejection hint to clear keeps a later find from matching a stale
        // message.
        driver.waitUntil(3000) { !driver.has(s(R.string.reject_wrong_board)) }
        driver.click(cell("1100"))
        driver.find(cell("1100", "O"))
        driver.find(turn(R.string.player_one, "X"))
        driver.find(s(R.string.move_counter, 2))
        driver.relaunchFromSavedState() // a rotation keeps the game on screen
        driver.find(cell("1111"))
    }

    @Test
    fun theCpuOpensAndAnswersAtEachLevel() {
        settings { setStartingPlayerChoice(StartingPlayerChoice.PLAYER_2) }
        driver.launch().clickTag("menu_cpu_button")
        for (level in CpuDifficulty.entries) {
            settings { setCpuDifficulty(level) }
            // The repository write reaches the view model asynchronously, so the restart waits
            // until the state reports this level in CPU mode.
            driver.waitUntil { vm().uiState.value.settings.let { it.cpuDifficulty == level && it.gameMode == GameMode.VS_COMPUTER } }
            driver.click(s(R.string.cd_restart))
            driver.find(s(R.string.cpu_thinking))
            driver.waitUntil(message = "$level opening") { driver.has(s(R.string.move_counter, 1)) }
            driver.find(turn(R.string.player_one, "X"))
            val state = vm().uiState.value.gameState
            // Writing 0 to 80 in base 3, zero-padded to four digits, lists every cell in order.
            // For example, 5 is "12" in base 3 and becomes "0012", which is board (0,0), cell
            // (1,2). The first playable cell is taken.
            val move = (0 until 81).map { "%04d".format(it.toString(3).toInt()) }
                .first { m -> m.map { it - '0' }.let { (br, bc, r, c) -> state.isCellPlayable(br, bc, r, c) } }
            driver.click(cell(move))
            driver.find(turn(R.string.cpu_label, "O"))
            driver.waitUntil(message = "$level answer") { driver.has(s(R.string.move_counter, 3)) }
            driver.find(turn(R.string.player_one, "X"))
        }
    }

    @Test
    fun aFinishedGameShowsItsResultAndPlayAgainStartsAfresh() {
        driver.launch().clickTag("menu_local_button")
        // X takes the top row of boards (row 2 in boards 00 and 02, row 1 in board 01); O sends X back each time.
        val moves = "0020 2001 0110 1002 0220 2000 0021 2101 0111 1102 0221 2100 0022 2201 0112 1202 0222".split(' ')
        moves.forEach { driver.click(cell(it)) }
        driver.waitUntil { driver.has(s(R.string.player_wins, s(R.string.player_one))) }
        listOf(
            s(R.string.victory_subtitle), s(R.string.stat_x_boards, 3), s(R.string.stat_o_boards, 0),
            s(R.string.stat_draw_boards, 0), s(R.string.stat_total_moves, 17),
        ).forEach { driver.find(it) }
        driver.click(s(R.string.close))
        assertFalse(driver.has(s(R.string.victory_subtitle)))
        driver.click(s(R.string.match_complete))
        driver.find(s(R.string.victory_subtitle))
        // The starting player is set after the game ends, so play again picks it up: the new game
        // opens with O to move and all 81 cells empty.
        settings { setStartingPlayerChoice(StartingPlayerChoice.PLAYER_2) }
        driver.click(s(R.string.play_again))
        assertFalse(driver.has(s(R.string.victory_subtitle)))
        driver.find(s(R.string.move_counter, 0))
        driver.find(turn(R.string.player_two, "O"))
        // Counts the cell descriptions that end in the empty mark, the same suffix that cell()
        // builds.
        assertEquals(81, driver.allText().count { it.endsWith(": " + s(R.string.cell_empty)) })
    }
}
