/*
 * Declares two suspending deletion calls, where authorize returns an AccountDeletionAuthorization
 * and commit returns nothing, and each may throw AccountDeletionTransportException.
 */
package app.velvitix.core.auth.deletion

import java.util.UUID

interface AccountDeletionTransport {
    @Throws(AccountDeletionTransportException::class)
    suspend fun authorize(
        currentPassword: String,
        idempotencyKey: UUID,
        accessToken: String,
    ): AccountDeletionAuthorization

    @Throws(AccountDeletionTransportException::class)
    suspend fun commit(
        requestId: UUID,
        recoveryToken: String,
    )
}
