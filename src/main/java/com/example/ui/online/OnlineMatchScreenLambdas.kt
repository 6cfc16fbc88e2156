/*
 * Top-level composable lambdas for the online match screen's back icon and forfeit-leave label,
 * with their text resolved through appString at composition.
 */
package com.example.ui.online

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.example.R
import com.example.ui.localization.appString

internal val onlineMatchBackIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.ArrowBack, appString(R.string.common_back))
}

/**
 * The RowScope receiver lets this serve as a button's row content.
 */
internal val onlineMatchLeaveForfeitText: @Composable RowScope.() -> Unit = {
    Text(appString(R.string.online_leave_forfeit))
}
