/*
 * Folds scheduling snapshot updates into a retained last value plus an error flag.
 */
package app.velvitix.feature.today.ui

import app.velvitix.feature.scheduling.ui.SchedulingSnapshotState

internal data class RetainedScheduleSnapshot(
    val value: ScheduleSnapshotValue? = null,
    val hasError: Boolean = false,
) {
    /**
     * Loading and Error only change hasError and keep the old value, while Ready replaces both.
     */
    fun reduce(update: SchedulingSnapshotState): RetainedScheduleSnapshot =
        when (update) {
            SchedulingSnapshotState.Loading ->
                copy(hasError = false)

            SchedulingSnapshotState.Error ->
                copy(hasError = true)

            is SchedulingSnapshotState.Ready ->
                RetainedScheduleSnapshot(ScheduleSnapshotValue(update.snapshot))
        }
}
