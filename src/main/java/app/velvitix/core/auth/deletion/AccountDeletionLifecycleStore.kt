package app.velvitix.core.auth.deletion

import java.util.UUID

/**
 * Persistence boundary for the single account-deletion lifecycle.
 */
interface AccountDeletionLifecycleStore {
    /** Loads the lifecycle, or ``null`` when none is stored. */
    suspend fun load(): AccountDeletionLifecycle?

    /** Stores the first lifecycle. */
    suspend fun create(lifecycle: AccountDeletionLifecycle)

    /** Replaces the stored lifecycle when its generation matches ``expectedGeneration``. */
    suspend fun replace(lifecycle: AccountDeletionLifecycle, expectedGeneration: Long)

    /** Deletes the lifecycle identified by ``idempotencyKey`` at ``expectedGeneration``. */
    suspend fun delete(idempotencyKey: UUID, expectedGeneration: Long)

    /** Deletes lifecycle data that could not be read. */
    suspend fun deleteUnreadable()
}
