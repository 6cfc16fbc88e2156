/*
 * Supplies the row contents of the main menu buttons as singleton composable lambdas. Each draws
 * an icon, a fixed-width spacer and a localized label inside the caller's RowScope. The three mode
 * entries (local pass-and-play, versus computer and online) use titleLarge text and a 10 dp gap.
 * The settings and rules entries use the default text style and a 6 dp gap. Icons pass a null
 * content description because the Text beside them already names the action.
 */
package com.example.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.HelpOutline
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.ui.localization.appString

internal object ComposableSingletonsMainMenuScreen {
    /**
     * Icon and text get no explicit color, so both take the content color supplied by the
     * enclosing button.
     */
    val localPlayContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Rounded.People,
            null,
        )
        Spacer(Modifier.width(10.dp))
        Text(appString(R.string.mode_local_pass_play), style = MaterialTheme.typography.titleLarge)
    }
    /**
     * Colors the icon and label with the theme's background color, overriding the content color
     * the surrounding button would supply; the online entry repeats this.
     */
    val vsComputerContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Rounded.Computer,
            null,
            tint = MaterialTheme.colorScheme.background,
        )
        Spacer(Modifier.width(10.dp))
        Text(
            appString(R.string.mode_vs_computer),
            color = MaterialTheme.colorScheme.background,
            style = MaterialTheme.typography.titleLarge,
        )
    }
    val onlineContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Rounded.Public,
            null,
            tint = MaterialTheme.colorScheme.background,
        )
        Spacer(Modifier.width(10.dp))
        Text(
            appString(R.string.menu_online),
            color = MaterialTheme.colorScheme.background,
            style = MaterialTheme.typography.titleLarge,
        )
    }
    val settingsContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Rounded.Settings,
            null,
        )
        Spacer(Modifier.width(6.dp))
        Text(appString(R.string.settings))
    }
    val rulesContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.AutoMirrored.Rounded.HelpOutline,
            null,
        )
        Spacer(Modifier.width(6.dp))
        Text(appString(R.string.rules_title))
    }
}
