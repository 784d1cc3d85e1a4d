package app.velvitix.core.auth.deletion

import java.time.Instant

/**
 * Local cleanup applied for an account-deletion lifecycle.
 */
interface AccountDeletionLocalStore {
    /** Applies the selected local fate for ``binding``. */
    @Throws(AccountDeletionLocalStoreException::class)
    suspend fun apply(
        binding: AccountDeletionBinding,
        fate: AccountDeletionLocalFate,
        cleanedAt: Instant,
    )
}
