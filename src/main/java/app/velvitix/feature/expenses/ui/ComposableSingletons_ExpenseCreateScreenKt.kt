/*
 * Provides fixed parts of the expense create screen as stored composable lambdas. The refresh and
 * retry labels go into row-style slots, and the note section label and the saving row go into lazy
 * list items. None of them take parameters, and their text comes from string resources looked up
 * during composition, so it follows the current locale. The saving row has the same layout as the
 * correction screen's, but it reads strings specific to the create screen.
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
 * Holder for the capture-free composable lambdas of the expense create screen,
 * kept as singletons so they are reused across recompositions.
 */
object ComposableSingletons_ExpenseCreateScreenKt {
    internal val refreshActionText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.expense_create_refresh_action))
    }

    internal val noteSectionLabel: @Composable LazyItemScope.() -> Unit = {
        VelvitixFormSectionLabel(text = stringResource(id = R.string.expense_create_note_section))
    }

    /**
     * The layout matches the correction screen's saving row: full width, children centered
     * vertically and a medium gap. A polite live region makes screen readers announce the saving
     * state without breaking into other speech.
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
          CircularProgressIndicator(modifier = Modifier.size(size = 20.dp), strokeWidth = 2.dp)
          Text(text = stringResource(id = R.string.expense_create_saving))
        }
    }

    /**
     * This draws only the retry label and has no click action of its own, so the RowScope slot
     * that hosts it must supply the behavior.
     */
    internal val retryActionText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.expense_create_retry))
    }
}
