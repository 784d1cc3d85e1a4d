/*
 * Holds shared composable lambdas that render the text labels of the client editor dialogs, all
 * read through stringResource. The lambdas with a RowScope receiver fit row-shaped button content.
 * The birthday and duplicate labels take no receiver.
 */
package app.velvitix.feature.clients.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing

internal object ComposableSingletons_ClientEditorDialogsKt {
  internal val lambda_date_confirm_label_1: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.client_editor_date_confirm))
  }

  internal val lambda_cancel_action_label_2: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.client_editor_cancel_action))
  }

  /**
   * The Text carries its own padding: xxLarge at the start and large at the top, both from
   * VelvitixSpacing.
   */
  internal val lambda_birthday_label_3: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.client_editor_birthday_label),
      modifier = Modifier.padding(start = VelvitixSpacing.xxLarge, top = VelvitixSpacing.large),
    )
  }

  internal val lambda_duplicate_title_4: @Composable () -> Unit = {
    Text(stringResource(R.string.client_editor_duplicate_title))
  }

  /**
   * Renders the same cancel text as the earlier cancel lambda, but it is a separate instance.
   */
  internal val lambda_cancel_action_label_5: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.client_editor_cancel_action))
  }
}
