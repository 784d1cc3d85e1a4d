/*
 * Presenter contract: observable scheduling snapshot state plus a retry trigger.
 */
package app.velvitix.feature.scheduling.ui

import kotlinx.coroutines.flow.StateFlow

interface SchedulingSnapshotReadPresenter {
    val schedulingSnapshotState: StateFlow<SchedulingSnapshotState>

    fun retrySchedulingSnapshot()
}
