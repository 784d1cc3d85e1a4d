/*
 * Pairs an AccountDeletionBinding with a bearer token, and its toString masks the token.
 */
package app.velvitix.core.auth.session

import app.velvitix.core.auth.deletion.AccountDeletionBinding

data class AccountDeletionCredential(
    val binding: AccountDeletionBinding,
    val bearerToken: String
) {
    /**
     * Read from binding on every access rather than stored, so it cannot drift from it.
     */
    val sessionRevision: AuthSessionRevision get() = binding.sessionRevision
    override fun toString(): String {
        return "AccountDeletionCredential(binding=$binding, bearerToken=<redacted>)"
    }
}
