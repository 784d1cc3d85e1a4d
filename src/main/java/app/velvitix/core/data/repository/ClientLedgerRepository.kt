/*
 * Streams one client's ledger entries as a mapping result, and the whole ledger index as load
 * states.
 */
package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.domain.model.ClientLedgerEntry
import java.util.UUID
import kotlinx.coroutines.flow.Flow

interface ClientLedgerRepository {
    fun observeForClient(clientId: UUID): Flow<EntityMappingResult<List<ClientLedgerEntry>>>

    fun observeIndex(): Flow<ClientLedgerIndexLoad>
}
