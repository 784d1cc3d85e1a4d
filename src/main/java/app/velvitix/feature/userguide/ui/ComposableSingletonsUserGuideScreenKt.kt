/*
 * Keeps two composable lambdas as shared values: an empty content slot that draws nothing, and a
 * row-scoped Text showing the previous-action string resource.
 */
package app.velvitix.feature.userguide.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.velvitix.R

internal object ComposableSingletonsUserGuideScreenKt {
    val emptyContent: @Composable () -> Unit = {}
    val previousActionText: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.user_guide_previous_action))
    }
}
