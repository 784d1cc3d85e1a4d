/*
 * Queries ledger entries by client, by source appointment or package, and by the entry they
 * reverse, and inserts or updates single rows. Per-client lists come newest first from
 * observeForClient but oldest first from getForClient. In both, id breaks ties between entries
 * that share occurred_at.
 */
package app.velvitix.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import app.velvitix.core.database.entity.ClientLedgerEntryEntity
import kotlinx.coroutines.flow.Flow
import java.util.UUID

@Dao
interface ClientLedgerEntryDao {
    @Query("SELECT * FROM accounting_ledger_entries WHERE client_id = :clientId ORDER BY occurred_at DESC, id DESC")
    fun observeForClient(clientId: UUID): Flow<List<ClientLedgerEntryEntity>>

    /**
     * Emits the whole table in ascending id order and re-emits on every change to it, so the cost
     * of each emission grows with the total number of entries.
     */
    @Query("SELECT * FROM accounting_ledger_entries ORDER BY id ASC")
    fun observeAllForDerivedIndex(): Flow<List<ClientLedgerEntryEntity>>

    @Query("SELECT * FROM accounting_ledger_entries WHERE id = :id")
    suspend fun getById(id: UUID): ClientLedgerEntryEntity?

    @Query("SELECT * FROM accounting_ledger_entries WHERE reverses_entry_id = :reversedEntryId ORDER BY id")
    suspend fun getCorrectionsForEntry(reversedEntryId: UUID): List<ClientLedgerEntryEntity>

    @Query("SELECT * FROM accounting_ledger_entries WHERE client_id = :clientId ORDER BY occurred_at, id")
    suspend fun getForClient(clientId: UUID): List<ClientLedgerEntryEntity>

    @Query("SELECT * FROM accounting_ledger_entries WHERE source_appointment_id = :appointmentId ORDER BY occurred_at DESC, id DESC")
    suspend fun getForAppointment(appointmentId: UUID): List<ClientLedgerEntryEntity>

    @Query("SELECT * FROM accounting_ledger_entries WHERE source_package_id = :packageId ORDER BY occurred_at DESC, id DESC")
    suspend fun getForPackage(packageId: UUID): List<ClientLedgerEntryEntity>

    @Insert
    suspend fun insert(entity: ClientLedgerEntryEntity)

    /**
     * Matches by primary key and returns the count updated, so 0 means no row had that id.
     */
    @Update
    suspend fun updateForSyncApplication(entity: ClientLedgerEntryEntity): Int
}
