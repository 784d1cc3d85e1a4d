/*
 * Index input is either the fetched ledger entry entities or a marker that reading them failed.
 */
package app.velvitix.core.data.repository

import app.velvitix.core.database.entity.ClientLedgerEntryEntity

sealed interface ClientLedgerIndexSource {
    data class Rows(
        val entities: List<ClientLedgerEntryEntity>,
    ) : ClientLedgerIndexSource

    data object DatabaseReadFailed : ClientLedgerIndexSource
}
