/*
 * Groups account and device ids, a session revision and a bearer token; toString prints every
 * field but shows the token as redacted.
 */
package app.velvitix.core.auth.session

import java.util.UUID

data class AccountSyncCredential(
    val accountId: UUID,
    val deviceId: UUID,
    val sessionRevision: AuthSessionRevision,
    val bearerToken: String
) {
    override fun toString(): String =
        "AccountSyncCredential(accountId=$accountId, deviceId=$deviceId, " +
            "sessionRevision=$sessionRevision, bearerToken=<redacted>)"
}
