/*
 * Runs a logout operation and settles its flight afterwards, on success or failure, rethrowing any
 * error.
 */
package app.velvitix.core.auth.session

import java.util.UUID

internal suspend fun AuthSessionManager.runLogoutDeferred(
    operation: suspend () -> Unit,
    flightId: UUID,
) {
    try {
        operation()
        settleLogout(flightId)
    } catch (error: Throwable) {
        settleLogout(flightId)
        throw error
    }
}
