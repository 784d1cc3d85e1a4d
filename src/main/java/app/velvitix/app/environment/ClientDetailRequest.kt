/*
 * Immutable read request pairing an optional client id with a generation counter.
 */
package app.velvitix.app.environment

import java.util.UUID

internal data class ClientDetailRequest(
    val clientId: UUID? = null,
    val generation: Long = 0
)
