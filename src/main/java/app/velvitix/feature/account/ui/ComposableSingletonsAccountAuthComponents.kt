/*
 * Keeps one shared row-scoped lambda that shows the change-address string in Text's default style.
 * It must be invoked inside a RowScope.
 */
package app.velvitix.feature.account.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.velvitix.R

object `ComposableSingletons$AccountAuthComponentsKt` {
  internal val `lambda$-893836939`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.account_change_address))
  }
}
