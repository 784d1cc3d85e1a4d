/*
 * Supplies the deletion flow with the current binding, a credential that must match an expected
 * binding, a replacement for a credential given as afterUnauthorized, and a recheck of the current
 * binding against a credential.
 */
package app.velvitix.core.auth.deletion

import app.velvitix.core.auth.session.AccountDeletionCredential
import app.velvitix.core.auth.session.AuthSessionManagerException

interface AccountDeletionCredentialProviding {
    suspend fun currentBinding(): AccountDeletionBinding
    suspend fun credential(expectedBinding: AccountDeletionBinding): AccountDeletionCredential
    @Throws(AuthSessionManagerException::class)
    suspend fun replacementCredential(afterUnauthorized: AccountDeletionCredential): AccountDeletionCredential
    suspend fun validateCurrentBinding(credential: AccountDeletionCredential)
}
