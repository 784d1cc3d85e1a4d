/*
 * Declares a single suspend step that completes the auth side of account deletion for a given
 * binding and may throw AuthSessionManagerException.
 */
package app.velvitix.core.auth.deletion

import app.velvitix.core.auth.session.AuthSessionManagerException

fun interface AccountDeletionAuthCleaning {
    @Throws(AuthSessionManagerException::class)
    suspend fun completeAccountDeletion(binding: AccountDeletionBinding)
}
