/*
 * Ties a deletion to one account, user, device and session revision. Construction throws
 * StoredAuthSessionValidationException naming the first id equal to ZERO_UUID. toString shows only
 * the revision's generation.
 */
package app.velvitix.core.auth.deletion

import app.velvitix.core.auth.session.AuthSessionRevision
import app.velvitix.core.auth.session.StoredAuthSessionValidationException
import app.velvitix.core.auth.session.ZERO_UUID
import java.util.UUID

data class AccountDeletionBinding(
    val accountId: UUID,
    val userId: UUID,
    val deviceId: UUID,
    val sessionRevision: AuthSessionRevision
) {
    /**
     * Checks run in the order account, user, device, so when several ids are zero the exception
     * names accountId.
     */
    init {
        if (accountId == ZERO_UUID) throw StoredAuthSessionValidationException("accountId")
        if (userId == ZERO_UUID) throw StoredAuthSessionValidationException("userId")
        if (deviceId == ZERO_UUID) throw StoredAuthSessionValidationException("deviceId")
    }

    override fun toString(): String =
        "AccountDeletionBinding(accountId=$accountId, userId=$userId, deviceId=$deviceId, " +
            "generation=${sessionRevision.generation})"
}
