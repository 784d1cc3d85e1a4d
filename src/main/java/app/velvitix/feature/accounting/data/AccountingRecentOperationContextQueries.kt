package app.velvitix.feature.accounting.data

import androidx.room.withTransaction
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.repository.readByUuidChunks
import app.velvitix.core.database.VelvitixDatabase
import app.velvitix.core.database.dao.AppointmentDao
import app.velvitix.core.database.dao.ClientDao
import app.velvitix.core.database.dao.ClientPackageDao
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.mapLatest

class AccountingRecentOperationContextQueries(
    private val database: VelvitixDatabase,
    private val clientDao: ClientDao,
    private val appointmentDao: AppointmentDao,
    private val clientPackageDao: ClientPackageDao,
) : AccountingRecentOperationContextReadSource {
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    override fun observe(
        request: AccountingRecentOperationContextRequest,
    ): Flow<EntityMappingResult<AccountingRecentOperationContextSnapshot>> {
        // An empty request emits EMPTY once and never watches the tables.
        if (request.isEmpty) {
            return kotlinx.coroutines.flow.flowOf(
                EntityMappingResult.Success(AccountingRecentOperationContextSnapshot.EMPTY),
            )
        }

        // Any write to these three tables re-runs the read, and emitInitialState supplies the
        // first snapshot without waiting for a write. mapLatest cancels a read still running when
        // a newer write arrives.
        return database.invalidationTracker
            .createFlow(
                "clients",
                "appointments",
                "client_packages",
                emitInitialState = true,
            )
            .mapLatest {
                // Read all three tables in one transaction so the snapshot is consistent
                val snapshot = database.withTransaction {
                    AccountingRecentOperationContextEntitySnapshot(
                        clients = readByUuidChunks(request.clientIds, clientDao::getByIds),
                        appointments = readByUuidChunks(request.appointmentIds, appointmentDao::getByIds),
                        packages = readByUuidChunks(request.packageIds, clientPackageDao::getByIds),
                    )
                }
                // distinctUntilChanged below drops re-reads whose mapped result equals the last
                // one, such as those caused by writes to unrelated rows.
                snapshot.toDomain()
            }
            .distinctUntilChanged()
    }
}
