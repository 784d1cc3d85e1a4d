/*
 * Read states of the scheduling snapshot: loading, failed, or ready. A Ready snapshot may be null,
 * which is not the same as Error.
 */
package app.velvitix.feature.scheduling.ui

import app.velvitix.core.domain.scheduling.WorkScheduleSnapshot

sealed interface SchedulingSnapshotState {
    data object Loading : SchedulingSnapshotState

    data object Error : SchedulingSnapshotState

    data class Ready(
        val snapshot: WorkScheduleSnapshot?,
    ) : SchedulingSnapshotState
}
