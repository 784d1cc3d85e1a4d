/*
 * Pairs a client id with a generation number for one read attempt.
 */
package app.velvitix.app.environment

import java.util.UUID

internal data class ClientDetailReadAttempt(
    val clientId: UUID,
    val generation: Long,
)
