/*
 * UI snapshot of one work schedule version: its id, start date and day drafts.
 */
package app.velvitix.feature.scheduling.ui

import app.velvitix.core.domain.scheduling.ScheduleDate

import java.util.UUID

data class WorkScheduleVersionUiModel(
    val id: UUID,
    val effectiveFrom: ScheduleDate,
    val days: List<WorkScheduleDayDraft>,
)
