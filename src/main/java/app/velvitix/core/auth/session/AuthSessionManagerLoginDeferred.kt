/*
 * Finishes a login flight: it persists the given pending login, or else loads the vault snapshot,
 * builds a candidate from the intent and persists it under a standalone origin carrying the intent
 * email.
 */
package app.velvitix.core.auth.session

import java.util.UUID

internal suspend fun AuthSessionManager.runLoginDeferred(
    pendingPersistence: AuthSessionManager.PendingLoginPersistence?,
    intent: AuthSessionManager.LoginIntent,
    sessionInstanceId: UUID,
    flightId: UUID,
): StoredAuthSession {
    try {
        val session = if (pendingPersistence != null) {
            persistPendingLogin(pendingPersistence)
        } else {
            val snapshot = vault.load()
            val candidate = makeLoginCandidate(
                intent,
                snapshot,
                sessionInstanceId,
            )
            persistLoginCandidate(
                candidate,
                AuthSessionManager.LoginPersistenceOrigin.Standalone(intent.email),
            )
        }
        settleLogin(flightId)
        return session
    } catch (error: Throwable) {
        // Catching Throwable, cancellation included, settles the flight on every failure before
        // the error is rethrown.
        settleLogin(flightId)
        throw error
    }
}
