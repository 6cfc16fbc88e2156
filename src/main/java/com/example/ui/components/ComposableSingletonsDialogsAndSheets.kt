/*
 * Holds fixed composable content for dialog and sheet controls: a close icon, a close label, an
 * apply-and-restart row and a bold play-again label. Each is one stored value in an object, so
 * every use shares a single lambda instance. All text comes from appString, so these must be
 * composed inside ProvideAppLocalization, or reading LocalAppResources throws.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.localization.appString

internal object ComposableSingletonsDialogsAndSheets {
  /**
   * Close icon whose content description is the localized close string, so screen readers announce
   * it.
   */
  internal val closeIcon: @Composable (() -> Unit) = { Icon(imageVector = Icons.Rounded.Close,
      contentDescription = appString(R.string.close)) }

  internal val closeText: @Composable (RowScope.() -> Unit) = {
      Text(text = appString(R.string.close)) }

  /**
   * The refresh icon has a null description because the label beside it already says what the
   * button does; the 18dp icon and 8dp spacer sit before the text in the row.
   */
  internal val applyAndRestartContent: @Composable (RowScope.() -> Unit) = {
      Icon(imageVector = Icons.Rounded.Refresh,
        contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(modifier =
      Modifier.width(width = 8.dp)); Text(text = appString(R.string.apply_and_restart)) }

  internal val playAgainText: @Composable (RowScope.() -> Unit) = {
      Text(text = appString(R.string.play_again), fontWeight = FontWeight.Bold) }
}
