/*
 * Applies a push response for a batch by delegating straight to applyInTransaction with unchanged
 * arguments.
 */
package app.velvitix.core.sync

import app.velvitix.core.sync.wire.SyncPushResponse
import java.util.UUID

internal suspend fun SyncPushResponseApplicationCoordinator.applyResponseGated(
    batchId: UUID,
    response: SyncPushResponse,
): SyncPushResponseApplication = applyInTransaction(batchId, response)
