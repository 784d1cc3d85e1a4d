/*
 * Holds one row-scoped composable lambda that shows the localized retry label, for use as a
 * button's content slot.
 */
package app.velvitix.feature.today.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.velvitix.R

internal val retryActionLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.today_retry_action))
}
