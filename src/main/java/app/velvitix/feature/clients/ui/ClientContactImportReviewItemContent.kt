/*
 * Renders one row of the review list for each lazy list index. It holds the row list, the birthday
 * formatter, the Review state, and the inclusion and phone-choice callbacks. When invoked with an
 * index, it picks that row and passes it to ClientContactImportRow along with the callbacks,
 * unchanged.
 */
package app.velvitix.feature.clients.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.time.format.DateTimeFormatter

class ClientContactImportReviewItemContent(
    private val items: List<ClientContactImportRowUiModel>,
    private val birthdayFormatter: DateTimeFormatter,
    private val state: ClientContactImportUiState.Review,
    private val onIncludedChange: (Int, Boolean) -> Unit,
    private val onPhoneChoice: (Int, ClientContactPhoneChoice) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items; an out-of-range index throws.
        val row = items[index]
        // canEdit is false whenever state.isImporting is true.
        ClientContactImportRow(
            row = row,
            birthdayFormatter = birthdayFormatter,
            canEdit = !state.isImporting,
            onIncludedChange = onIncludedChange,
            onPhoneChoice = onPhoneChoice,
        )
    }
}
