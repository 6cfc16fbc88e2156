/*
 * Attaches a Preferences DataStore for settings to Context as an extension property.
 */
package com.example.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Internal, so the repository in this package reaches the store; one instance per process.
 */
internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "gridshift_settings")
