/*
 * Splits ledger index failures into a failed database read or stored rows that failed mapping.
 */
package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingError

sealed interface ClientLedgerIndexFailure {
    data object DatabaseRead : ClientLedgerIndexFailure

    data class InvalidStoredData(
        val error: EntityMappingError,
    ) : ClientLedgerIndexFailure
}
