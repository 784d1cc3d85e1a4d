/*
 * Exposes stored client ledger entries as flows: one client's mapped entries, and a derived ledger
 * index wrapped in a load state. The index flow wraps each DAO emission as rows and turns a read
 * exception into a failed state. It rebuilds the index off the collector's thread on the
 * computation dispatcher, and transformLatest cancels an unfinished build when newer rows arrive.
 */
package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.mapAllEntities
import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.database.dao.ClientLedgerEntryDao
import app.velvitix.core.database.entity.ClientLedgerEntryEntity
import app.velvitix.core.domain.ledger.ClientLedgerIndex
import app.velvitix.core.domain.model.ClientLedgerEntry
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.withContext

class RoomClientLedgerRepository(
    private val clientLedgerEntryDao: ClientLedgerEntryDao,
    private val computationDispatcher: CoroutineDispatcher,
) : ClientLedgerRepository {
    override fun observeIndex(): Flow<ClientLedgerIndexLoad> =
        clientLedgerEntryDao
            .observeAllForDerivedIndex()
            .map<List<ClientLedgerEntryEntity>, ClientLedgerIndexSource> { entities ->
                ClientLedgerIndexSource.Rows(entities)
            }
            .catch { throwable ->
                if (throwable is CancellationException) throw throwable
                // Cancellation is rethrown first so it is never reported as a read failure;
                // non-Exception throwables such as Errors also propagate.
                if (throwable is Exception) {
                    // After catch emits, the DAO flow has already ended, so this Failed state is
                    // the last value the index flow produces.
                    emit(ClientLedgerIndexSource.DatabaseReadFailed)
                } else {
                    throw throwable
                }
            }
            .transformLatest { source ->
                when (source) {
                    ClientLedgerIndexSource.DatabaseReadFailed -> emit(
                        ClientLedgerIndexLoad.Failed(ClientLedgerIndexFailure.DatabaseRead),
                    )

                    is ClientLedgerIndexSource.Rows -> {
                        // Each new row set shows Building again; on the first rows this repeats
                        // the onStart value and is dropped, giving Building then Ready.
                        emit(ClientLedgerIndexLoad.Building)
                        emit(
                            withContext(computationDispatcher) {
                                // The checkpoint lets both mapping and index construction stop
                                // early once transformLatest cancels this build for newer rows.
                                source.entities.toIndexLoad { coroutineContext.ensureActive() }
                            },
                        )
                    }
                }
            }
            .onStart { emit(ClientLedgerIndexLoad.Building) }
            // Collapse consecutive Building states; every other transition is passed through.
            .distinctUntilChanged { previous, current ->
                previous == ClientLedgerIndexLoad.Building && current == ClientLedgerIndexLoad.Building
            }

    /**
     * Unlike observeIndex, this flow does not catch DAO errors, so they reach the collector.
     */
    override fun observeForClient(clientId: UUID): Flow<EntityMappingResult<List<ClientLedgerEntry>>> =
        clientLedgerEntryDao.observeForClient(clientId).mapAllEntities { entity -> entity.toDomain() }

    /**
     * A mapping Failure turns the whole index into Failed, keeping the mapping error.
     */
    private fun List<ClientLedgerEntryEntity>.toIndexLoad(
        cancellationCheckpoint: () -> Unit,
    ): ClientLedgerIndexLoad =
        when (val mapped = mapAllEntities(cancellationCheckpoint) { entity -> entity.toDomain() }) {
            is EntityMappingResult.Failure -> ClientLedgerIndexLoad.Failed(
                ClientLedgerIndexFailure.InvalidStoredData(mapped.error),
            )

            is EntityMappingResult.Success -> ClientLedgerIndexLoad.Ready(
                ClientLedgerIndex.from(mapped.value, cancellationCheckpoint),
            )
        }
}
