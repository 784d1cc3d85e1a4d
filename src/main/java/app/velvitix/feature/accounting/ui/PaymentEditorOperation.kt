/*
 * Models the editor's save progress: idle, saving, saved with the written entry id, awaiting a
 * refresh, or refresh failed.
 */
package app.velvitix.feature.accounting.ui

import java.util.UUID

sealed interface PaymentEditorOperation {
    data object Idle : PaymentEditorOperation

    data object Saving : PaymentEditorOperation

    data class Saved(
        val entryId: UUID,
    ) : PaymentEditorOperation

    data object AwaitingRefresh : PaymentEditorOperation

    data object RefreshFailed : PaymentEditorOperation
}
