/*
 * Holds reusable composable content for the onboarding screen as fields, so each recomposition
 * reuses the same lambda instances instead of creating new ones. They supply the close, retry and
 * back button labels, the title and message of the completion-failure dialog, and the content of
 * the schedule-edit button. All text comes from string resources, so it follows the device locale.
 */
package app.velvitix.feature.onboarding.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing

internal object `ComposableSingletons$OnboardingScreenKt` {
  internal val `lambda$-1568074513`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.onboarding_close_action))
  }

  /**
   * The title is marked as a semantic heading so accessibility services can jump to it.
   */
  internal val `lambda$1821905800`: @Composable () -> Unit = {
    val title = stringResource(R.string.onboarding_completion_failure_title)
    Text(
      text = title,
      modifier = Modifier
        .semantics { heading() },
    )
  }

  internal val `lambda$-901826713`: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.onboarding_completion_failure_message),
    )
  }

  internal val `lambda$-1788423300`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.onboarding_retry_action))
  }

  internal val `lambda$1374049609`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.onboarding_retry_action))
  }

  /**
   * The icon has a null content description because the label next to it already names the action.
   * The spacer puts small design-system spacing between the icon and the text.
   */
  internal val `lambda$1520653693`: @Composable RowScope.() -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_tune), contentDescription = null)
    Spacer(modifier = Modifier.width(VelvitixSpacing.small))
    Text(text = stringResource(R.string.onboarding_work_schedule_edit_action))
  }

  internal val `lambda$341744677`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.onboarding_back_action))
  }
}
