/*
 * Pairs a retry result with the read attempt it belongs to.
 */
package app.velvitix.app.environment

import app.velvitix.feature.accounting.ui.ClientAccountingReadRetryResult

internal data class ClientAccountingRetryOutcome(
    val attempt: ClientAccountingReadAttempt,
    val result: ClientAccountingReadRetryResult,
)
