/*
 * The closed set of retry outcomes. Only Ready carries a projection, while NotFound and Failed
 * carry no data.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.feature.accounting.domain.ClientAccountingProjection

sealed interface ClientAccountingReadRetryResult {
    data class Ready(
        val content: ClientAccountingProjection,
    ) : ClientAccountingReadRetryResult

    data object NotFound : ClientAccountingReadRetryResult
    data object Failed : ClientAccountingReadRetryResult
}
