/*
 * Declares the reads and writes a transaction block may perform on clients, appointments, ledger
 * entries, expenses, packages, package usages, services and appointment service lines. It also
 * exposes the instant and time zone the block should stamp records with. Lookups return nullable
 * values for missing records. Updates take a function from the current value to its replacement,
 * so callers describe a change instead of rebuilding the record. Three members have defaults that
 * throw UnsupportedOperationException, so an implementation that does not override them fails
 * those operations at call time.
 */
package app.velvitix.core.data.transaction

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentServiceLine
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.Expense
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.model.Service
import app.velvitix.core.domain.time.InstantInterval
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

/**
 * Operations offered to a block run by VelvitixTransactionRunner.write. The Room runner creates
 * one instance inside the transaction and closes it when the block returns or throws.
 */
interface VelvitixWriteScope {
    /**
     * The default getter throws on every read, so only scopes that override it offer scheduling
     * writes.
     */
    val scheduling: VelvitixSchedulingWriteScope
        get() = throw UnsupportedOperationException(
            "VelvitixSchedulingWriteScope is not available in this transaction scope",
        )

    suspend fun findClient(id: UUID): Client?

    suspend fun findAppointment(id: UUID): Appointment?

    suspend fun getOpenAppointmentCandidates(window: InstantInterval): List<Appointment>

    /**
     * The change is given as a function of the existing Appointment rather than a full replacement
     * value.
     */
    suspend fun updateAppointment(
        id: UUID,
        transform: (Appointment) -> Appointment,
    ): Appointment

    suspend fun insertAppointment(value: Appointment): Appointment

    suspend fun getLedgerEntriesForClient(clientId: UUID): List<ClientLedgerEntry>

    suspend fun getLedgerEntriesForPackage(packageId: UUID): List<ClientLedgerEntry>

    suspend fun getLedgerCorrectionsForEntry(reversedEntryId: UUID): List<ClientLedgerEntry>

    suspend fun getLedgerEntriesForAppointment(appointmentId: UUID): List<ClientLedgerEntry>

    suspend fun findClientLedgerEntry(id: UUID): ClientLedgerEntry?

    suspend fun insertClientLedgerEntry(value: ClientLedgerEntry): ClientLedgerEntry

    suspend fun findExpense(id: UUID): Expense?

    suspend fun findExpenseReplacing(expenseId: UUID): Expense? =
        throw UnsupportedOperationException(
            "Expense replacement lookup is not available in this transaction scope",
        )

    suspend fun insertExpense(value: Expense): Expense

    suspend fun updateExpense(
        id: UUID,
        transform: (Expense) -> Expense,
    ): Expense

    suspend fun findClientPackage(id: UUID): ClientPackage?

    suspend fun insertClientPackage(value: ClientPackage): ClientPackage

    suspend fun updateClientPackage(
        id: UUID,
        transform: (ClientPackage) -> ClientPackage,
    ): ClientPackage

    suspend fun findPackageUsage(id: UUID): PackageUsage?

    suspend fun insertPackageUsage(value: PackageUsage): PackageUsage

    suspend fun getPackageUsageHistory(packageId: UUID): List<PackageUsage>

    suspend fun findActivePackageUsageForAppointment(
        appointmentId: UUID,
    ): PackageUsage?

    suspend fun returnPackageUsage(id: UUID): PackageUsage?

    suspend fun getActivePackageUsages(packageId: UUID): List<PackageUsage>

    suspend fun updatePackageUsage(
        id: UUID,
        transform: (PackageUsage) -> PackageUsage,
    ): PackageUsage

    suspend fun insertClient(value: Client): Client

    suspend fun updateClient(
        id: UUID,
        transform: (Client) -> Client,
    ): Client

    suspend fun findService(id: UUID): Service?

    suspend fun insertService(value: Service): Service

    suspend fun updateService(
        id: UUID,
        transform: (Service) -> Service,
    ): Service

    suspend fun getAppointmentServiceLines(appointmentId: UUID): List<AppointmentServiceLine>

    suspend fun findAppointmentServiceLine(id: UUID): AppointmentServiceLine?

    suspend fun insertAppointmentServiceLine(
        value: AppointmentServiceLine,
    ): AppointmentServiceLine

    suspend fun updateAppointmentServiceLine(
        id: UUID,
        transform: (AppointmentServiceLine) -> AppointmentServiceLine,
    ): AppointmentServiceLine

    suspend fun deleteAppointmentServiceLine(id: UUID): AppointmentServiceLine

    /**
     * The default throws, so recording an outbox entry alongside a write works only in a scope
     * that overrides this.
     */
    suspend fun enqueueSyncOutbox(
        entityType: SyncOutboxEntityType,
        entityId: UUID,
        op: SyncOutboxOp,
    ): SyncOutboxEntry =
        throw UnsupportedOperationException("Sync outbox is not available in this transaction scope")

    /**
     * In the Room runner this comes from ZoneIdProvider once, when the scope is built.
     */
    val zoneId: ZoneId

    /**
     * In the Room runner this is read once per transaction at millisecond precision, so all
     * records written by one block share it.
     */
    val now: Instant
}
