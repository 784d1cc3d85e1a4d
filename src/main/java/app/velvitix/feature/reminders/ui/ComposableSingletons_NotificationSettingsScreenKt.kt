/*
 * Holds fixed composable lambdas for the reminder notification settings dialogs: a title for the
 * time dialog and text labels for the failure confirm, time confirm and cancel actions. Each one
 * reads its string resource when composed, so the text follows the current locale and
 * configuration.
 */
package app.velvitix.feature.reminders.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

import app.velvitix.R

public object ComposableSingletons_NotificationSettingsScreenKt {
  internal val timeDialogTitle: @Composable () -> Unit = @Composable() {
    val label = stringResource(R.string.reminders_time_action)
    Text(
      text = label,
      modifier = Modifier.semantics {
        // Marks the title as a heading so accessibility services can announce it as one and let
        // users jump between headings.
        heading()
      }
    )
  }

  /**
   * The RowScope receiver has the same shape as a Material 3 button's content slot.
   */
  internal val failureConfirmLabel: @Composable RowScope.() -> Unit = @Composable() {
    val label = stringResource(R.string.reminders_failure_confirm_action)
    Text(text = label)
  }

  internal val timeConfirmLabel: @Composable RowScope.() -> Unit = @Composable() {
    val label = stringResource(R.string.reminders_time_confirm_action)
    Text(text = label)
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = @Composable() {
    val label = stringResource(R.string.reminders_cancel_action)
    Text(text = label)
  }
}
