/*
 * Pairs a read attempt with the terminal retry result it produced.
 */
package app.velvitix.app.environment

import app.velvitix.feature.clients.ui.ClientDetailRetryResult

internal data class ClientDetailRetryOutcome(
    val attempt: ClientDetailReadAttempt,
    val result: ClientDetailRetryResult
)
