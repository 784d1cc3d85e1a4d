/*
 * Holds one stored session revision and checks it on construction, so no instance can have
 * ZERO_UUID as its id or a negative generation.
 */
package app.velvitix.core.auth.session

import java.util.UUID

data class AuthSessionRevision(
    val sessionInstanceId: UUID,
    val generation: Long
) {
    init {
        if (sessionInstanceId == ZERO_UUID) {
            throw StoredAuthSessionValidationException("sessionInstanceId")
        }
        if (generation < 0) {
            throw StoredAuthSessionValidationException("generation")
        }
    }
}
