/*
 * Draws one future schedule version row for a lazy list index, with an edit callback bound to that
 * version's id.
 */
package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.util.Locale
import java.util.UUID

internal class WorkScheduleFutureVersionItem(
    private val items: List<Any>,
    private val locale: Locale,
    private val is24Hour: Boolean,
    private val onEditFutureVersion: (UUID) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index] as WorkScheduleVersionUiModel
        // The lambda is remembered per callback and item, so the row gets the same lambda across
        // recompositions until either one changes.
        val onEdit = remember(onEditFutureVersion, item) { { onEditFutureVersion(item.id) } }
        WorkScheduleFutureVersionRow(
            item,
            locale,
            is24Hour,
            onEdit,
        )
    }
}
