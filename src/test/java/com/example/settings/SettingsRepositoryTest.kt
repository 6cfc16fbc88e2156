/*
 * Robolectric tests for the settings layer. They check that values written through
 * DataStoreSettingsRepository come back from settingsFlow, also when a second repository reads the
 * same app-level settingsDataStore. They check that unrecognised stored strings read as
 * GameSettings defaults while valid entries survive. They also check that the second player's
 * symbol and the starting symbol are derived from player1Symbol.
 */
package com.example.settings

import android.app.Application
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.example.engine.Player
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Empties the shared store so that each test's first read sees only what that test itself
     * wrote.
     */
    @Before
    fun clear() = runBlocking<Unit> { app.settingsDataStore.edit { it.clear() } }

    @Test
    fun everySettingIsWrittenAndReadBackAlsoAfterARestart() = runBlocking {
        val repo = DataStoreSettingsRepository(app)
        // Nothing is stored yet, so the flow's first value must equal a default-constructed
        // GameSettings.
        assertEquals(GameSettings(), repo.settingsFlow.first())
        repo.setGameMode(GameMode.VS_COMPUTER)
        repo.setCpuDifficulty(CpuDifficulty.HARD)
        repo.setStartingPlayerChoice(StartingPlayerChoice.PLAYER_2)
        repo.setPlayer1Symbol(Player.O)
        repo.setSoundEnabled(false)
        repo.setHapticsEnabled(false)
        repo.setLanguage(AppLanguage.ARABIC)
        // The arguments are positional, so their order must match the GameSettings constructor:
        // mode, difficulty, starter, symbol, sound, haptics, language.
        val expected = GameSettings(GameMode.VS_COMPUTER, CpuDifficulty.HARD, StartingPlayerChoice.PLAYER_2, Player.O, false, false, AppLanguage.ARABIC)
        assertEquals(expected, repo.settingsFlow.first())
        // A new repository over the same store stands in for a restart, and it must read what the
        // first repository wrote.
        assertEquals(expected, DataStoreSettingsRepository(app).settingsFlow.first())
    }

    @Test
    fun unknownStoredValuesReadAsTheirDefaults() = runBlocking {
        // Raw keys are written straight into the store, past the repository, so each string
        // setting holds a value that no enum has.
        app.settingsDataStore.edit { prefs ->
            listOf("game_mode", "cpu_difficulty", "starting_player", "player_1_symbol", "language")
                .forEach { prefs[stringPreferencesKey(it)] = "BOGUS" }
            // This valid boolean sits beside the unreadable strings, so the expected value shows
            // that only the unreadable entries fall back to defaults.
            prefs[booleanPreferencesKey("sound_enabled")] = false
        }
        assertEquals(GameSettings(soundEnabled = false), DataStoreSettingsRepository(app).settingsFlow.first())
    }

    @Test
    fun player2AndTheStarterFollowPlayer1sSymbol() {
        val settings = GameSettings(player1Symbol = Player.O)
        assertEquals(Player.X, settings.player2Symbol) // the CPU's side
        // With the default starting choice, player 1 starts, so the starter is player 1's symbol
        // O; choosing PLAYER_2 switches it to X.
        assertEquals(Player.O, settings.resolveStartingSymbol())
        assertEquals(Player.X, settings.copy(startingPlayerChoice = StartingPlayerChoice.PLAYER_2).resolveStartingSymbol())
    }
}
