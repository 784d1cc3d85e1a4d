/*
 * Bundles one weekday with one interval draft as a value-compared pair.
 */
package app.velvitix.feature.scheduling.ui

import app.velvitix.core.domain.model.ScheduleWeekday

internal data class WorkScheduleTimePickerTarget(
    val weekday: ScheduleWeekday,
    val interval: ScheduleIntervalDraft,
)
