/*
 * Bundles the editor session's schedule id, override id, draft and submission flag.
 */
package app.velvitix.feature.scheduling.ui

import java.util.UUID

data class ScheduleDayOverrideEditorSavedSnapshot(
    val scheduleId: UUID,
    val overrideId: UUID,
    val draft: ScheduleDayOverrideDraft,
    val wasSubmitting: Boolean,
)
