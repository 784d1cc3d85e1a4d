/*
 * Same shape as the read attempt, but it defaults to no request and generation zero.
 */
package app.velvitix.app.environment

import app.velvitix.feature.accounting.domain.ClientAccountingRequest

internal data class ClientAccountingReadRequest(
    val request: ClientAccountingRequest? = null,
    val generation: Long = 0L,
)
