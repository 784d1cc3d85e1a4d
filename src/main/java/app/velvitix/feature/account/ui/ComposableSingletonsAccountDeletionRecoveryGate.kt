/*
 * Holds shared composable content for the account deletion recovery gate: two row-scoped action
 * labels and one plain section heading, each built once with the object.
 */
package app.velvitix.feature.account.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.velvitix.R
import app.velvitix.core.designsystem.velvitixActionColors

object `ComposableSingletons$AccountDeletionRecoveryGateKt` {
  /**
   * The discard label takes its color from the theme's destructive action color, while the defer
   * label keeps the default color.
   */
  internal val `lambda$-672829795`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.account_deletion_recovery_discard_action),
        color = MaterialTheme.velvitixActionColors.destructive)
  }
  
  internal val `lambda$1514525510`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.account_deletion_recovery_defer))
  }
  
  internal val `lambda$-1460514458`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.account_deletion_recovery_password_section))
  }
}
