package app.velvitix.app

import app.velvitix.core.sync.trigger.SyncAutoTriggerCoordinator
import app.velvitix.core.sync.trigger.SyncConflictBadge

/**
 * Forwards the loaded conflict inbox badge to the sync auto-trigger coordinator.
 */
internal class ConflictBadgeForwarder(
    private val coordinator: SyncAutoTriggerCoordinator
) : (SyncConflictBadge) -> Unit {
    /**
     * Passes each badge through unchanged, letting callers hold a plain function type.
     */
    override fun invoke(badge: SyncConflictBadge) = coordinator.conflictInboxDidLoad(badge)
}
