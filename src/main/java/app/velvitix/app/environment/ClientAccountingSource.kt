/*
 * Lists the states a client accounting source can be in as a closed set: loading, not found,
 * shared ledger failure, database read failure or a mapped query result. Each case except
 * `Inactive` carries its read attempt.
 */
package app.velvitix.app.environment

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.repository.ClientLedgerIndexFailure
import app.velvitix.feature.accounting.data.ClientAccountingQuerySnapshot

internal sealed interface ClientAccountingSource {
    data object Inactive : ClientAccountingSource

    data class NotFound(
        val attempt: ClientAccountingReadAttempt,
    ) : ClientAccountingSource

    data class Loading(
        val attempt: ClientAccountingReadAttempt,
    ) : ClientAccountingSource

    data class SharedLedgerFailed(
        val attempt: ClientAccountingReadAttempt,
        val failure: ClientLedgerIndexFailure,
    ) : ClientAccountingSource

    /**
     * Unlike `SharedLedgerFailed`, this case holds no failure detail, only the attempt.
     */
    data class DatabaseReadFailed(
        val attempt: ClientAccountingReadAttempt,
    ) : ClientAccountingSource

    /**
     * The snapshot type inside the mapping result is nullable, so callers must handle a null
     * snapshot as well as the mapping result's own cases.
     */
    data class Result(
        val attempt: ClientAccountingReadAttempt,
        val result: EntityMappingResult<ClientAccountingQuerySnapshot?>,
    ) : ClientAccountingSource
}
