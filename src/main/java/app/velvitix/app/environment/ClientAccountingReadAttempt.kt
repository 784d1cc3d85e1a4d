/*
 * Pairs a client accounting request with a generation value, and both must be supplied.
 */
package app.velvitix.app.environment

import app.velvitix.feature.accounting.domain.ClientAccountingRequest

internal data class ClientAccountingReadAttempt(
    val request: ClientAccountingRequest,
    val generation: Long,
)
