/*
 * Holds one stored sign-in session's tokens, expiries and identifiers, and refuses invalid values
 * when built by throwing StoredAuthSessionValidationException with the failing field's name.
 */
package app.velvitix.core.auth.session

import java.time.Instant
import java.util.UUID

data class StoredAuthSession(
  val email: String,
  val accessToken: String,
  val refreshToken: String,
  val accessTokenExpiresAt: Instant,
  val refreshTokenExpiresAt: Instant,
  val userId: UUID,
  val accountId: UUID,
  val deviceId: UUID,
  val sessionInstanceId: UUID,
  val generation: Long,
) {
  /**
   * Computed on each read rather than stored, so it stays out of equals, hashCode and copy.
   */
  val revision: AuthSessionRevision
    get() = AuthSessionRevision(sessionInstanceId = sessionInstanceId, generation = generation)

  /**
   * Checks run in order, so only the first bad field is reported; the expiry instants are not
   * checked.
   */
  init {
    if (!isValidEmailStorageValue(email)) {
      throw StoredAuthSessionValidationException("email")
    }
    if (!isValidOpaqueCredential(accessToken)) {
      throw StoredAuthSessionValidationException("accessToken")
    }
    if (!isValidOpaqueCredential(refreshToken)) {
      throw StoredAuthSessionValidationException("refreshToken")
    }
    if (userId == ZERO_UUID) {
      throw StoredAuthSessionValidationException("userId")
    }
    if (accountId == ZERO_UUID) {
      throw StoredAuthSessionValidationException("accountId")
    }
    if (deviceId == ZERO_UUID) {
      throw StoredAuthSessionValidationException("deviceId")
    }
    if (sessionInstanceId == ZERO_UUID) {
      throw StoredAuthSessionValidationException("sessionInstanceId")
    }
    // A generation of zero is accepted.
    if (generation < 0) {
      throw StoredAuthSessionValidationException("generation")
    }
  }

  /**
   * Replaces the data-class default so the email and tokens never appear in the string form.
   */
  override fun toString(): String = "StoredAuthSession(" +
    "email=<redacted>, accessToken=<redacted>, refreshToken=<redacted>, generation=$generation" +
    ")"
}
