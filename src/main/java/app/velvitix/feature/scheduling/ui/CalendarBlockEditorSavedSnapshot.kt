/*
 * Bundles an editor request, the block id, an optional expected update time, the draft, and the
 * submit and delete flags.
 */
package app.velvitix.feature.scheduling.ui

import java.time.Instant
import java.util.UUID

data class CalendarBlockEditorSavedSnapshot(
    val request: CalendarBlockEditorRequest,
    val calendarBlockId: UUID,
    val expectedUpdatedAt: Instant?,
    val draft: CalendarBlockEditorDraft,
    val wasSubmitting: Boolean,
    val wasDeleting: Boolean
)
