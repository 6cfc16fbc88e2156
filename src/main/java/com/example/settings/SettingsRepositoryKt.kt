/*
 * Attaches a Preferences DataStore for settings to Context as an extension property, with the file
 * name fixed for Java callers.
 */
@file:JvmName("SettingsRepositoryKt")

package com.example.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Being private, this store is reachable only from this file.
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "gridshift_settings")
