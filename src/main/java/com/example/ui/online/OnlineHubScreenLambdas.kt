/*
 * Holds the online hub screen's fixed button, icon and label content as top-level composable
 * lambdas, so each is created once and passed into slots instead of being rebuilt on every call.
 * Every label resolves through appString during composition, so the text follows the active
 * localization. Lambdas with a RowScope receiver fit row-bodied slots such as Material button
 * content, and the plain ones fit icon or label slots.
 */
package com.example.ui.online

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.ui.localization.appString

/**
 * The content description from common_back lets accessibility services announce this icon.
 */
internal val onlineHubBackIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.ArrowBack, appString(R.string.common_back))
}

internal val onlineHubRetryButtonText: @Composable RowScope.() -> Unit = {
    Text(appString(R.string.common_retry))
}

/**
 * The icon has a null content description because the text beside it already labels the row, and
 * only this action label is bold.
 */
internal val onlineHubQuickMatchContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.Search, null)
    Spacer(Modifier.width(8.dp))
    Text(
        text = appString(R.string.online_quick_match),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium
    )
}

internal val onlineHubCreateRoomContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.Group, null)
    Spacer(Modifier.width(8.dp))
    Text(
        text = appString(R.string.online_create_room),
        style = MaterialTheme.typography.titleMedium
    )
}

internal val onlineHubJoinWithCodeContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.PlayArrow, null)
    Spacer(Modifier.width(8.dp))
    Text(
        text = appString(R.string.online_join_with_code),
        style = MaterialTheme.typography.titleMedium
    )
}

internal val onlineHubCancelText: @Composable RowScope.() -> Unit = {
    Text(appString(R.string.common_cancel))
}

/**
 * Uses a 6 dp gap, narrower than the 8 dp in the action rows above.
 */
internal val onlineHubCopyContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.ContentCopy, null)
    Spacer(Modifier.width(6.dp))
    Text(appString(R.string.common_copy))
}

internal val onlineHubEnterCodeText: @Composable () -> Unit = {
    Text(appString(R.string.online_enter_code))
}

internal val onlineHubJoinText: @Composable RowScope.() -> Unit = {
    Text(appString(R.string.online_join))
}

/**
 * Same arrow glyph as the back icon, but announced with the common_close string.
 */
internal val onlineHubCloseIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.ArrowBack, appString(R.string.common_close))
}
