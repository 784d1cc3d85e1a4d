// Stand-in, not the real sign-in service: the access and refresh tokens that the auth stand-in
// (AuthStandInServer) issues, kept in memory. Other stand-ins on the same host (sync) check a
// request's bearer token with grantFor.
package app.velvitix.stubs.auth

import java.security.SecureRandom
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID

class StandInTokenRegistry(val clock: Clock = Clock.systemUTC()) {
    /** Who a token speaks for, and until when. */
    data class Grant(val userId: UUID, val accountId: UUID, val deviceId: UUID, val expiresAt: Instant)

    class IssuedSession(val accessToken: String, val refreshToken: String, val access: Grant, val refresh: Grant)

    private val random = SecureRandom()
    private val accessTokens = mutableMapOf<String, Grant>()
    private val refreshTokens = mutableMapOf<String, Grant>()
    private val refreshOfAccess = mutableMapOf<String, String>()

    /** Issues a new access and refresh token pair for one device of one account. */
    @Synchronized
    fun issue(userId: UUID, accountId: UUID, deviceId: UUID): IssuedSession {
        val now = clock.instant().truncatedTo(java.time.temporal.ChronoUnit.SECONDS)
        val access = Grant(userId, accountId, deviceId, now.plus(ACCESS_LIFETIME))
        val refresh = Grant(userId, accountId, deviceId, now.plus(REFRESH_LIFETIME))
        val accessToken = newToken()
        val refreshToken = newToken()
        accessTokens[accessToken] = access
        refreshTokens[refreshToken] = refresh
        refreshOfAccess[accessToken] = refreshToken
        return IssuedSession(accessToken, refreshToken, access, refresh)
    }

    /** The grant of an `Authorization: Bearer <token>` header, or null when missing, unknown or expired. */
    @Synchronized
    fun grantFor(authorization: String?): Grant? {
        val token = authorization?.removePrefix("Bearer ")?.takeIf { it != authorization } ?: return null
        return accessTokens[token]?.takeIf { it.expiresAt.isAfter(clock.instant()) }
    }

    /** Spends a refresh token: the pair it belongs to is revoked and its grant returned, or null. */
    @Synchronized
    fun redeemRefresh(refreshToken: String): Grant? {
        val grant = refreshTokens.remove(refreshToken) ?: return null
        refreshOfAccess.entries.removeAll { (access, refresh) ->
            (refresh == refreshToken).also { if (it) accessTokens.remove(access) }
        }
        return grant.takeIf { it.expiresAt.isAfter(clock.instant()) }
    }

    /** Revokes the pair that an access token belongs to. */
    @Synchronized
    fun revokeSession(authorization: String?) {
        val token = authorization?.removePrefix("Bearer ") ?: return
        accessTokens.remove(token)
        refreshOfAccess.remove(token)?.let(refreshTokens::remove)
    }

    /** Revokes every token of an account (the account was deleted). */
    @Synchronized
    fun revokeAccount(accountId: UUID) {
        accessTokens.values.removeAll { it.accountId == accountId }
        refreshTokens.values.removeAll { it.accountId == accountId }
        refreshOfAccess.entries.removeAll { it.key !in accessTokens }
    }

    private fun newToken(): String {
        val bytes = ByteArray(32).also(random::nextBytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    companion object {
        val ACCESS_LIFETIME: Duration = Duration.ofMinutes(15)
        val REFRESH_LIFETIME: Duration = Duration.ofDays(30)
    }
}
