/*
 * Wraps RetainedScheduleSnapshot.reduce as a function object, folding one SchedulingSnapshotState
 * into the snapshot and returning the result.
 */
package app.velvitix.feature.today.ui

import app.velvitix.feature.scheduling.ui.SchedulingSnapshotState

internal class RetainedScheduleSnapshotReducer {
    operator fun invoke(
        snapshot: RetainedScheduleSnapshot,
        state: SchedulingSnapshotState,
    ): RetainedScheduleSnapshot = snapshot.reduce(state)
}
