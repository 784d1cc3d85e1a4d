/*
 * Supplies fixed parts of the expense correction screen as stored composable lambdas: a refresh
 * action label, the note section label, and a row shown while saving. Each one reads only string
 * resources and spacing tokens, so it takes no arguments and looks up its text during composition.
 * The receiver types decide where each can go: the RowScope lambda fits a row-style slot, and the
 * LazyItemScope lambdas fit only lazy list items.
 */
package app.velvitix.feature.expenses.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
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
import app.velvitix.core.designsystem.VelvitixFormSectionLabel
import app.velvitix.core.designsystem.VelvitixSpacing

/**
 * Holder for the capture-free composable lambdas of the expense correction screen,
 * kept as singletons so they are reused across recompositions.
 */
object ComposableSingletons_ExpenseCorrectionScreenKt {
    internal val refreshActionText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.expense_detail_refresh_action))
    }

    internal val noteSectionLabel: @Composable LazyItemScope.() -> Unit = {
        VelvitixFormSectionLabel(text = stringResource(id = R.string.expense_correction_note_section))
    }

    /**
     * The row spans the full width, centers its children vertically and spaces them by the medium
     * token. Its polite live region lets accessibility services announce the row without cutting
     * off current speech. Because mergeDescendants is false, the spinner and the text stay
     * separate nodes.
     */
    internal val savingIndicatorRow: @Composable LazyItemScope.() -> Unit = {
        Row(
          horizontalArrangement = Arrangement.spacedBy(space = VelvitixSpacing.medium),
          verticalAlignment = Alignment.CenterVertically,
          modifier = Modifier
            .fillMaxWidth()
            .semantics(
              mergeDescendants = false,
              properties = {
                this.liveRegion = LiveRegionMode.Polite
              },
            ),
        ) {
          // With no progress value the indicator spins without end, and the fixed 20dp size and
          // 2dp stroke keep it close to the height of the label beside it.
          CircularProgressIndicator(modifier = Modifier.size(size = 20.dp), strokeWidth = 2.dp)
          Text(text = stringResource(id = R.string.expense_detail_saving))
        }
    }
}
