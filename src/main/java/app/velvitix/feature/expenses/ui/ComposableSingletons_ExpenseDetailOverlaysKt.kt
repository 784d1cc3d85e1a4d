package app.velvitix.feature.expenses.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

import app.velvitix.R

/**
 * Holder for the capture-free composable lambdas of the expense detail overlays,
 * kept as singletons so they are reused across recompositions.
 */
object ComposableSingletons_ExpenseDetailOverlaysKt {
    /**
     * Marking the title as a heading lets screen-reader users jump straight to the failure
     * message.
     */
    internal val mutationFailureTitle: @Composable () -> Unit = {
        Text(
          text = stringResource(id = R.string.expense_mutation_failure_title),
          modifier = Modifier.semantics(mergeDescendants = false, properties = {
            this.heading()
          }),
        )
    }

    /**
     * The acknowledge label takes a RowScope receiver, so it is placed only in Row-scoped slots.
     */
    internal val mutationFailureAcknowledgeText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.expense_mutation_failure_acknowledge))
    }
}
