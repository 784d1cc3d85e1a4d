/*
 * Holds the editor mode, draft and create ID persisted for restoring.
 */
package app.velvitix.feature.services.ui

import java.util.UUID

data class ServiceEditorSavedSnapshot(
    val mode: ServiceEditorMode,
    val draft: ServiceEditorDraft,
    val createServiceId: UUID? = null,
)
