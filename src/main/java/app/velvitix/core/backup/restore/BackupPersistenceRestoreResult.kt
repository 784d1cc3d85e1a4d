/*
 * Outcome of a persistence restore: only Committed carries the root reset token, while Rejected,
 * BlockedBySyncLifecycle and Failure are plain singletons to branch on.
 */
package app.velvitix.core.backup.restore

import app.velvitix.core.data.transaction.VelvitixRootResetToken

internal sealed interface BackupPersistenceRestoreResult {
    data class Committed(
        val rootResetToken: VelvitixRootResetToken
    ) : BackupPersistenceRestoreResult

    data object Rejected : BackupPersistenceRestoreResult
    data object BlockedBySyncLifecycle : BackupPersistenceRestoreResult
    data object Failure : BackupPersistenceRestoreResult
}
