/*
 * Keeps three icon-only composable lambdas, for restart, settings and rules, as properties of a
 * singleton object. Each is built once and the same instance is handed to callers as icon content.
 * Each passes a localized content description from appString, because the icon carries no visible
 * text.
 */
package com.example.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.HelpOutline
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.example.R
import com.example.ui.localization.appString

internal object ComposableSingletonsGameScreen {
    val restartIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Refresh,
            appString(R.string.cd_restart),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    /**
     * Unlike the restart and rules icons, which use the muted onSurfaceVariant, this one is tinted
     * onSurface.
     */
    val settingsIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Settings,
            appString(R.string.cd_settings),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }
    val rulesIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Rounded.HelpOutline,
            appString(R.string.cd_rules),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
