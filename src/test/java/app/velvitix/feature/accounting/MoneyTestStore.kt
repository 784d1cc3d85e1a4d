/*
 * Builds one in-memory Room database and, around it, every money-side piece a test needs. Writes
 * go through a transaction runner and the mutations, reads through the repositories, and
 * presenters turn the repositories' load states into the states the screens consume. Time is
 * pinned: a fixed clock and one zone feed both the runner and the presenters. Writes go through
 * write, which either commits or throws. Reads are either one-off snapshots, as with ledgerIndex,
 * or flows kept alive in a scope the caller passes in and must cancel. The inner read classes use
 * the store's private repositories directly.
 */
package app.velvitix.feature.accounting

import androidx.room.Room
import app.velvitix.app.environment.ClientAccountingStateHolder
import app.velvitix.app.environment.ClientLedgerIndexStateHolder
import app.velvitix.app.environment.ClientPackageReadStateHolder
import app.velvitix.app.environment.DeviceSettingsStateHolder
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.data.repository.ClientLedgerIndexLoad
import app.velvitix.core.data.repository.ExpenseHistoryLoad
import app.velvitix.core.data.repository.RoomAppointmentRepository
import app.velvitix.core.data.repository.RoomClientLedgerRepository
import app.velvitix.core.data.repository.RoomClientPackageRepository
import app.velvitix.core.data.repository.RoomClientRepository
import app.velvitix.core.data.repository.RoomExpenseRepository
import app.velvitix.core.data.repository.RoomPackageUsageRepository
import app.velvitix.core.data.transaction.PersistenceClock
import app.velvitix.core.data.transaction.RoomVelvitixTransactionRunner
import app.velvitix.core.data.transaction.VelvitixTransactionDecision
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.database.VelvitixDatabase
import app.velvitix.core.domain.ledger.ClientLedgerIndex
import app.velvitix.core.domain.ledger.ClientLedgerWriteRules
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.domain.model.Client
import app.velvitix.core.preferences.DataStoreDeviceSettingsRepository
import app.velvitix.core.preferences.velvitixSettingsDataStore
import app.velvitix.feature.accounting.data.ClientAccountingQueries
import app.velvitix.feature.accounting.data.ClientLedgerMutations
import app.velvitix.feature.accounting.domain.ClientAccountingRequest
import app.velvitix.feature.accounting.ui.AccountingDashboardSharedReadFailure
import app.velvitix.feature.accounting.ui.AccountingDashboardSharedReadPresenter
import app.velvitix.feature.accounting.ui.AccountingDashboardSharedReadState
import app.velvitix.feature.accounting.ui.AccountingDashboardSharedValueState
import app.velvitix.feature.accounting.ui.ClientAccountingReadPresenter
import app.velvitix.feature.accounting.ui.ClientAccountingReadRetryCoordinator
import app.velvitix.feature.accounting.ui.ClientAccountingReadUiState
import app.velvitix.feature.expenses.data.ExpenseMutations
import app.velvitix.feature.expenses.ui.ExpenseHistoryReadPresenter
import app.velvitix.feature.expenses.ui.ExpenseHistoryReadState
import app.velvitix.feature.packages.data.ClientPackageMutations
import app.velvitix.feature.packages.data.ClientPackageQueries
import app.velvitix.feature.packages.ui.ClientPackageReadPresenter
import app.velvitix.feature.packages.ui.ClientPackageReadRetryCoordinator
import app.velvitix.feature.packages.ui.ClientPackageReadUiState
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.withTimeout
import org.robolectric.RuntimeEnvironment

/**
 * One in-memory store with the money part's own mutations and queries, and the reads that the
 * app's root view model hands to its presenters (ledger and expense indexes, client accounting,
 * client package), built from the same repositories; the client accounting and client package reads
 * are the root view model's own state holders.
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal class MoneyTestStore {
    /**
     * The fixed instant from which the clock, every created record and the default appointment
     * start are measured.
     */
    val now: Instant = Instant.parse("2025-03-14T09:00:00Z")
    val zoneId: ZoneId = ZoneId.of("Europe/Moscow")
    /**
     * A fixed clock never advances, so every time taken from it, through the runner or the
     * presenters, is the same within a test.
     */
    val clock: Clock = Clock.fixed(now, zoneId)
    /**
     * Always returns the store's one zone.
     */
    val zoneIdProvider = ZoneIdProvider { zoneId }
    /**
     * In memory only: the data lives while the database is open and is gone after close.
     */
    val database: VelvitixDatabase =
        Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), VelvitixDatabase::class.java).build()
    /**
     * Ids the runner needs come from random UUIDs; the mutations below are given the same
     * generator.
     */
    val runner = RoomVelvitixTransactionRunner(database, PersistenceClock(clock), zoneIdProvider, UUID::randomUUID)
    val ledgerMutations = ClientLedgerMutations(runner, UUID::randomUUID)
    val expenseMutations = ExpenseMutations(runner, UUID::randomUUID)
    val packageMutations = ClientPackageMutations(runner, UUID::randomUUID)
    val clients = RoomClientRepository(database.clientDao())
    /**
     * The ledger and expense repositories do their work on Dispatchers.Default; all the presenters
     * below read through these same instances.
     */
    private val ledger = RoomClientLedgerRepository(database.clientLedgerEntryDao(), Dispatchers.Default)
    private val expenses = RoomExpenseRepository(database.expenseDao(), Dispatchers.Default)
    private val appointments = RoomAppointmentRepository(database.appointmentDao())
    private val packages = RoomClientPackageRepository(database.clientPackageDao())
    private val usages = RoomPackageUsageRepository(database.packageUsageDao())

    suspend fun addClient(name: String): Client {
        // checkNotNull throws IllegalStateException if createOrNull rejects the client.
        val client = checkNotNull(Client.createOrNull(id = UUID.randomUUID(), name = name, createdAt = now))
        write { insertClient(client) }
        return client
    }

    /** A completed appointment with its charge, as the appointment checkout writes it. */
    suspend fun addCompletedAppointment(client: Client, priceMinor: Long, startsAt: Instant = now.minusSeconds(86_400)): Appointment {
        val appointment = checkNotNull(
            Appointment.createOrNull(
                id = UUID.randomUUID(),
                clientId = client.id,
                startsAt = startsAt,
                priceMinor = priceMinor,
                status = AppointmentStatus.COMPLETED,
                createdAt = now,
            ),
        )
        // The appointment and its charge go in one transaction, so both are stored or write
        // throws; ClientLedgerWriteRules derives the charge from the appointment and its price.
        write {
            insertAppointment(appointment)
            insertClientLedgerEntry(checkNotNull(ClientLedgerWriteRules.appointmentChargeEntryOrNull(UUID.randomUUID(), appointment, now)))
        }
        return appointment
    }

    /**
     * Runs block inside one runner transaction that always chooses Commit; any result other than
     * Committed becomes an IllegalStateException carrying the result's text.
     */
    suspend fun write(block: suspend app.velvitix.core.data.transaction.VelvitixWriteScope.() -> Unit) {
        val result = runner.write<Unit, Nothing> {
            block()
            VelvitixTransactionDecision.Commit(Unit)
        }
        check(result is VelvitixTransactionResult.Committed) { result.toString() }
    }

    /**
     * Takes the first Ready index and skips Building and Failed loads, so an index that never
     * becomes ready ends in a timeout after 10 seconds.
     */
    suspend fun ledgerIndex(): ClientLedgerIndex =
        withTimeout(TIMEOUT_MILLIS) { ledger.observeIndex().filterIsInstance<ClientLedgerIndexLoad.Ready>().first() }.index

    fun close() = database.close()

    /**
     * Merges the ledger and expense loads into the dashboard's shared state; a new load on either
     * side emits a new pair, and until both emit the state stays Loading on both sides.
     */
    fun dashboardSharedRead(scope: CoroutineScope) = object : AccountingDashboardSharedReadPresenter {
        override val accountingDashboardSharedReadState = combine(ledger.observeIndex(), expenses.observeHistory()) { ledgerLoad, expenseLoad ->
            AccountingDashboardSharedReadState(
                ledger = when (ledgerLoad) {
                    // Building becomes Loading, Ready becomes Ready with the index, and Failed
                    // becomes Failed tagged with its side and null as the second value.
                    ClientLedgerIndexLoad.Building -> AccountingDashboardSharedValueState.Loading
                    is ClientLedgerIndexLoad.Ready -> AccountingDashboardSharedValueState.Ready(ledgerLoad.index)
                    is ClientLedgerIndexLoad.Failed ->
                        AccountingDashboardSharedValueState.Failed(AccountingDashboardSharedReadFailure.Ledger(ledgerLoad.failure), null)
                },
                expenses = when (expenseLoad) {
                    ExpenseHistoryLoad.Building -> AccountingDashboardSharedValueState.Loading
                    is ExpenseHistoryLoad.Ready -> AccountingDashboardSharedValueState.Ready(expenseLoad.index)
                    is ExpenseHistoryLoad.Failed ->
                        AccountingDashboardSharedValueState.Failed(AccountingDashboardSharedReadFailure.Expense(expenseLoad.failure), null)
                },
            )
        }.stateIn(
            scope,
            SharingStarted.Eagerly,
            AccountingDashboardSharedReadState(AccountingDashboardSharedValueState.Loading, AccountingDashboardSharedValueState.Loading),
        )

        // Retry does nothing here; the state comes straight from the repositories' flows.
        override fun retryAccountingDashboardSharedReads() = Unit
    }

    /**
     * The same load-to-state mapping as the dashboard's, for the expense history alone.
     */
    fun expenseHistoryRead(scope: CoroutineScope) = object : ExpenseHistoryReadPresenter {
        override val expenseHistoryReadState = expenses.observeHistory().map { load ->
            when (load) {
                ExpenseHistoryLoad.Building -> ExpenseHistoryReadState.Loading
                is ExpenseHistoryLoad.Ready -> ExpenseHistoryReadState.Ready(load.index)
                is ExpenseHistoryLoad.Failed -> ExpenseHistoryReadState.Failed(load.failure, null)
            }
        }.stateIn(scope, SharingStarted.Eagerly, ExpenseHistoryReadState.Loading)

        override fun retryExpenseHistoryRead() = Unit
    }

    /** The root view model's client accounting read, on this store's ledger index and the app's settings. */
    inner class ClientAccountingRead(scope: CoroutineScope) : ClientAccountingReadPresenter, ClientAccountingReadRetryCoordinator {
        /**
         * Each instance builds its own ClientLedgerIndexStateHolder and DeviceSettingsStateHolder
         * on the given scope, fed by the store's repositories and the application's
         * velvitixSettingsDataStore.
         */
        private val holder = ClientAccountingStateHolder(
            ClientAccountingQueries(clients, appointments, packages, usages),
            ClientLedgerIndexStateHolder(ledger, scope).state,
            DeviceSettingsStateHolder(DataStoreDeviceSettingsRepository(RuntimeEnvironment.getApplication().velvitixSettingsDataStore), scope).state,
            scope,
            Dispatchers.Default,
            SharingStarted.Eagerly,
        )
        override val clientAccountingReadState: StateFlow<ClientAccountingReadUiState> = holder.state

        /**
         * Activation and deactivation requests are passed to the holder unchanged.
         */
        override fun activateClientAccounting(request: ClientAccountingRequest) = holder.activate(request)

        override fun deactivateClientAccounting(request: ClientAccountingRequest) = holder.deactivate(request)

        override fun retryClientAccounting() = holder.retry()

        /**
         * Awaits the holder's retry for the request, with an empty callback.
         */
        override suspend fun retryClientAccountingAndAwaitResult(request: ClientAccountingRequest) = holder.retryAndAwaitResult(request) {}
    }

    /** The root view model's client package read, on this store's ledger index. */
    inner class ClientPackageRead(scope: CoroutineScope) : ClientPackageReadPresenter, ClientPackageReadRetryCoordinator {
        /**
         * Built like the accounting read, but also given the store's fixed clock and zone.
         */
        private val holder = ClientPackageReadStateHolder(
            ClientPackageQueries(packages, clients, usages, appointments),
            ClientLedgerIndexStateHolder(ledger, scope).state,
            scope,
            clock,
            zoneIdProvider,
            Dispatchers.Default,
            SharingStarted.Eagerly,
        )
        override val clientPackageReadState: StateFlow<ClientPackageReadUiState> = holder.state

        override fun retryClientPackage() = holder.retry()

        override fun activateClientPackage(packageId: UUID) = holder.activate(packageId)

        override fun deactivateClientPackage(packageId: UUID) = holder.deactivate(packageId)

        override suspend fun retryClientPackageAndAwaitResult(packageId: UUID) = holder.retryAndAwaitResult(packageId) {}
    }

    companion object {
        /**
         * Used by ledgerIndex, awaitState and the polling loop in the accounting tests.
         */
        const val TIMEOUT_MILLIS = 10_000L
    }
}

/** Waits for the first state that [predicate] accepts. */
internal suspend fun <T> StateFlow<T>.awaitState(predicate: (T) -> Boolean): T =
    withTimeout(MoneyTestStore.TIMEOUT_MILLIS) { first(predicate) }
