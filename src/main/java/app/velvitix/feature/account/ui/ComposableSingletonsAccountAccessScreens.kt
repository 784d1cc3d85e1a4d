/*
 * Stores fixed composable content for the account access screens as values of a singleton object,
 * so each lambda is built once when the object initializes and the same instance is returned on
 * every read. The no-argument values pass an icon and a string resource to AccountAuthFootnote.
 * The RowScope values render a single Text and can only be invoked inside a RowScope.
 */
package app.velvitix.feature.account.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.velvitix.R

object `ComposableSingletons$AccountAccessScreensKt` {
  /**
   * stringResource resolves the text when the lambda is composed, not when the object is created,
   * so it follows the current configuration.
   */
  internal val `lambda$277850782`: @Composable () -> Unit = {
    AccountAuthFootnote(R.drawable.ic_wifi_off, stringResource(R.string.account_offline_footnote))
  }
  
  internal val `lambda$-347025096`: @Composable () -> Unit = {
    AccountAuthFootnote(R.drawable.ic_email, stringResource(R.string.account_registration_start_footnote))
  }
  
  internal val `lambda$-1992157683`: @Composable () -> Unit = {
    AccountAuthFootnote(R.drawable.ic_clock, stringResource(R.string.account_code_footnote))
  }
  
  /**
   * This has the same icon and string as the first offline footnote, but it is a separate
   * instance.
   */
  internal val `lambda$417626545`: @Composable () -> Unit = {
    AccountAuthFootnote(R.drawable.ic_wifi_off,
        stringResource(R.string.account_offline_footnote))
  }
  
  internal val `lambda$-386744340`: @Composable () -> Unit = {
    AccountAuthFootnote(R.drawable.ic_wifi_off,
        stringResource(R.string.account_offline_footnote))
  }
  
  internal val `lambda$-1717092204`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.account_forgot_password),
        style = MaterialTheme.typography.bodySmall)
  }
  
  internal val `lambda$2005709772`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.account_change_address_short),
        style = MaterialTheme.typography.bodySmall)
  }
  
  internal val `lambda$-176341939`: @Composable () -> Unit = {
    AccountAuthFootnote(R.drawable.ic_shield_lock,
        stringResource(R.string.account_recovery_footnote))
  }
  
  /**
   * This uses bodyLarge, unlike the bodySmall row labels above.
   */
  internal val `lambda$956908709`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.account_recovery_back),
        style = MaterialTheme.typography.bodyLarge)
  }
}
