/*
 * Wraps a nullable snapshot, so a Ready carrying null differs from having nothing retained.
 */
package app.velvitix.feature.today.ui

import app.velvitix.core.domain.scheduling.WorkScheduleSnapshot

internal data class ScheduleSnapshotValue(
    val value: WorkScheduleSnapshot?,
)
