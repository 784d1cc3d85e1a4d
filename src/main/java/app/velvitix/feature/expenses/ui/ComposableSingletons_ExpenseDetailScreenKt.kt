/*
 * Groups fixed parts of the expense detail screen into stored composable lambdas. Three section
 * labels and a saving row are for lazy list items, and a retry label is for a row-style slot.
 * Holding each lambda as a property of one object means callers pass the same instance every time
 * instead of building a new one. The section labels go through ExpenseSectionLabel, not the
 * design-system form label that the create and correction screens use.
 */
package app.velvitix.feature.expenses.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing

internal object ComposableSingletons_ExpenseDetailScreenKt {
    internal val detailsSectionLabel: @Composable LazyItemScope.() -> Unit = {
        ExpenseSectionLabel(text = stringResource(id = R.string.expense_detail_details_section))
    }

    internal val correctionsSectionLabel: @Composable LazyItemScope.() -> Unit = {
        ExpenseSectionLabel(text = stringResource(id = R.string.expense_detail_corrections_section))
    }

    internal val actionsSectionLabel: @Composable LazyItemScope.() -> Unit = {
        ExpenseSectionLabel(text = stringResource(id = R.string.expense_detail_actions_section))
    }

    /**
     * Unlike the other screens' saving rows, this one adds large padding after fillMaxWidth. The
     * row still fills the width, while its spinner and text are inset on every side.
     */
    internal val savingIndicatorRow: @Composable LazyItemScope.() -> Unit = {
        Row(
          horizontalArrangement = Arrangement.spacedBy(space = VelvitixSpacing.medium),
          verticalAlignment = Alignment.CenterVertically,
          modifier = Modifier
            .fillMaxWidth()
            .padding(all = VelvitixSpacing.large)
            .semantics(
              mergeDescendants = false,
              properties = {
                this.liveRegion = LiveRegionMode.Polite
              },
            ),
        ) {
          // A fixed 20dp size and 2dp stroke keep the endless spinner in line with the saving text
          // next to it.
          CircularProgressIndicator(modifier = Modifier.size(size = 20.dp), strokeWidth = 2.dp)
          Text(text = stringResource(id = R.string.expense_detail_saving))
        }
    }

    internal val retryActionText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.expense_detail_retry))
    }
}
