/*
 * One possible duplicate client that is shown before a save goes ahead.
 */
package app.velvitix.feature.clients.ui

import java.util.UUID

data class ClientEditorDuplicateUiModel(
    val id: UUID,
    val name: String,
    val phone: String?,
    val isArchived: Boolean,
)
