/*
 * Performs the local part of account deletion for the keep-local case. Inside the store write gate
 * and one Room transaction, it clears every sync table and moves the single store-state row to a
 * new revision stamped with cleanedAt. A second call with the same cleanedAt, when no sync rows
 * are left, makes no writes. A rejection from the gate becomes an exception, so the caller learns
 * the cleanup did not happen.
 */
package app.velvitix.core.auth.deletion

import androidx.room.withTransaction
import app.velvitix.core.data.transaction.VelvitixStoreWriteGate
import app.velvitix.core.data.transaction.StoreWriteGateResult
import app.velvitix.core.database.VelvitixDatabase
import java.time.Instant

/**
 * Local deletion cleanup runs through the store write gate, so a rejected
 * write (for example while a restore is in progress) is reported instead of
 * being applied.
 */
internal class RoomAccountDeletionLocalStore(
    private val database: VelvitixDatabase,
    private val storeWriteGate: VelvitixStoreWriteGate,
) : AccountDeletionLocalStore {
    override suspend fun apply(
        binding: AccountDeletionBinding,
        fate: AccountDeletionLocalFate,
        cleanedAt: Instant,
    ) {
        // Any fate other than KEEP_LOCAL throws before the gate or the database is touched.
        if (fate != AccountDeletionLocalFate.KEEP_LOCAL) {
            throw AccountDeletionLocalStoreException("wipeLocal is unavailable in beta")
        }

        val result = storeWriteGate.runWrite {
            database.withTransaction {
                // singleOrNull yields null when there are zero or several state rows; then the
                // rows are still cleared but no revision is bumped.
                val state = database.syncStoreStateDao().getAll().singleOrNull()
                val anySyncItemExists =
                    database.syncRejectedChangeDao().getAll().isNotEmpty() ||
                        database.syncInitialBindingLifecycleDao().getAll().isNotEmpty() ||
                        database.syncPushLifecycleDao().getAll().isNotEmpty() ||
                        database.syncFrozenPushBatchDao().getAll().isNotEmpty() ||
                        database.syncOutboxDao().getAll().isNotEmpty() ||
                        database.syncReplicaStateDao().getAll().isNotEmpty()
                // Skip the cleanup when no sync rows remain and the store state
                // already carries this cutoff.
                if (anySyncItemExists || state?.updatedAt != cleanedAt) {
                    // Clear the sync rows, then bump the store state revision.
                    database.syncRejectedChangeDao().deleteAll()
                    database.syncInitialBindingLifecycleDao().deleteAll()
                    database.syncPushLifecycleDao().deleteAll()
                    database.syncFrozenPushBatchDao().deleteAll()
                    database.syncOutboxDao().deleteAll()
                    database.syncReplicaStateDao().deleteAll()
                    // A revision already at Long.MAX_VALUE is left unchanged instead of
                    // overflowing; otherwise revision 5 becomes 6 and updatedAt becomes cleanedAt.
                    state?.takeIf { it.revision != Long.MAX_VALUE }?.let { current ->
                        database.syncStoreStateDao().update(
                            current.copy(
                                revision = current.revision + 1L,
                                updatedAt = cleanedAt,
                            ),
                        )
                    }
                }
            }
        }
        // Only Rejected is turned into an exception; every other gate result returns normally.
        if (result is StoreWriteGateResult.Rejected) {
            throw AccountDeletionLocalStoreException(
                "store write gate rejected cleanup; retry after the restore settles",
            )
        }
    }
}
