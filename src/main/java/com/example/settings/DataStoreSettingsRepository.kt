/*
 * Keeps the game settings in a Preferences DataStore and exposes them as a stream of complete
 * GameSettings values. Reading maps each preferences snapshot to GameSettings, using a default for
 * any entry that is missing or cannot be parsed. Each setter runs its own edit transaction on a
 * single key, and the flow then emits a rebuilt snapshot. Enums are stored by constant name, so
 * renaming a constant makes older stored values read back as the default.
 */
package com.example.settings

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import com.example.engine.Player
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Preferences DataStore-backed [SettingsRepository].
 *
 * Enum settings are stored by name under explicit key names; toggles are stored as booleans.
 */
class DataStoreSettingsRepository(
    private val context: Context,
) : SettingsRepository {

    /**
     * These strings are the persisted identifiers; changing one leaves existing data under the old
     * name, and that setting then reads as its default.
     */
    private object Keys {
        val GAME_MODE = stringPreferencesKey("game_mode")
        val CPU_DIFFICULTY = stringPreferencesKey("cpu_difficulty")
        val STARTING_PLAYER = stringPreferencesKey("starting_player")
        val PLAYER_1_SYMBOL = stringPreferencesKey("player_1_symbol")
        val SOUND_ENABLED = booleanPreferencesKey("sound_enabled")
        val HAPTICS_ENABLED = booleanPreferencesKey("haptics_enabled")
        val LANGUAGE = stringPreferencesKey("language")
    }

    /**
     * Every emission rebuilds all fields from the whole snapshot. For example, if cpu_difficulty
     * holds "FOO", valueOf throws IllegalArgumentException, runCatching turns that into null, and
     * the elvis operator yields MEDIUM.
     */
    override val settingsFlow: Flow<GameSettings> = context.settingsDataStore.data.map { prefs ->
        // Parse each enum value individually; corrupted or unknown values fall back to
        // the default.
        val mode = prefs[Keys.GAME_MODE]?.let { value ->
            runCatching { GameMode.valueOf(value) }.getOrNull()
        } ?: GameMode.LOCAL_2P

        val cpuDifficulty = prefs[Keys.CPU_DIFFICULTY]?.let { value ->
            runCatching { CpuDifficulty.valueOf(value) }.getOrNull()
        } ?: CpuDifficulty.MEDIUM

        val starting = prefs[Keys.STARTING_PLAYER]?.let { value ->
            runCatching { StartingPlayerChoice.valueOf(value) }.getOrNull()
        } ?: StartingPlayerChoice.PLAYER_1

        val symbol = prefs[Keys.PLAYER_1_SYMBOL]?.let { value ->
            runCatching { Player.valueOf(value) }.getOrNull()
        } ?: Player.X

        // Booleans that were never written default to true, so sound and haptics start enabled
        // until the user turns them off.
        val sound = prefs[Keys.SOUND_ENABLED] ?: true
        val haptics = prefs[Keys.HAPTICS_ENABLED] ?: true

        val language = prefs[Keys.LANGUAGE]?.let { value ->
            runCatching { AppLanguage.valueOf(value) }.getOrNull()
        } ?: AppLanguage.SYSTEM

        GameSettings(
            gameMode = mode,
            cpuDifficulty = cpuDifficulty,
            startingPlayerChoice = starting,
            player1Symbol = symbol,
            soundEnabled = sound,
            hapticsEnabled = haptics,
            language = language,
        )
    }

    /**
     * edit is an atomic read-modify-write that suspends until the change is persisted. Each setter
     * writes only its own key, so concurrent setters do not overwrite each other's settings.
     */
    override suspend fun setGameMode(mode: GameMode) {
        context.settingsDataStore.edit { prefs ->
            prefs[Keys.GAME_MODE] = mode.name
        }
    }

    override suspend fun setCpuDifficulty(difficulty: CpuDifficulty) {
        context.settingsDataStore.edit { prefs ->
            prefs[Keys.CPU_DIFFICULTY] = difficulty.name
        }
    }

    override suspend fun setStartingPlayerChoice(choice: StartingPlayerChoice) {
        context.settingsDataStore.edit { prefs ->
            prefs[Keys.STARTING_PLAYER] = choice.name
        }
    }

    override suspend fun setPlayer1Symbol(symbol: Player) {
        context.settingsDataStore.edit { prefs ->
            prefs[Keys.PLAYER_1_SYMBOL] = symbol.name
        }
    }

    override suspend fun setSoundEnabled(enabled: Boolean) {
        context.settingsDataStore.edit { prefs ->
            prefs[Keys.SOUND_ENABLED] = enabled
        }
    }

    override suspend fun setHapticsEnabled(enabled: Boolean) {
        context.settingsDataStore.edit { prefs ->
            prefs[Keys.HAPTICS_ENABLED] = enabled
        }
    }

    /**
     * Saved by name and read back with AppLanguage.valueOf. An unknown name falls back to SYSTEM.
     */
    override suspend fun setLanguage(language: AppLanguage) {
        context.settingsDataStore.edit { prefs ->
            prefs[Keys.LANGUAGE] = language.name
        }
    }
}
