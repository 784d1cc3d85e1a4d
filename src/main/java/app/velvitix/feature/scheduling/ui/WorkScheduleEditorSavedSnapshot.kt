/*
 * Holds one saved editor draft together with its schedule and version ids.
 */
package app.velvitix.feature.scheduling.ui

import java.util.UUID

data class WorkScheduleEditorSavedSnapshot(
    val replacingVersionId: UUID?,
    val scheduleId: UUID,
    val versionId: UUID,
    val draft: WorkScheduleEditorDraft,
)
