package app.velvitix.feature.accounting

import androidx.room.Room
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.data.mapper.EntityMappingResult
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
import app.velvitix.feature.accounting.data.ClientAccountingQueries
import app.velvitix.feature.accounting.data.ClientLedgerMutations
import app.velvitix.feature.accounting.domain.ClientAccountingProjector
import app.velvitix.feature.accounting.domain.ClientAccountingRequest
import app.velvitix.feature.accounting.ui.AccountingDashboardSharedReadFailure
import app.velvitix.feature.accounting.ui.AccountingDashboardSharedReadPresenter
import app.velvitix.feature.accounting.ui.AccountingDashboardSharedReadState
import app.velvitix.feature.accounting.ui.AccountingDashboardSharedValueState
import app.velvitix.feature.accounting.ui.ClientAccountingReadPresenter
import app.velvitix.feature.accounting.ui.ClientAccountingReadRetryCoordinator
import app.velvitix.feature.accounting.ui.ClientAccountingReadRetryResult
import app.velvitix.feature.accounting.ui.ClientAccountingReadUiState
import app.velvitix.feature.expenses.data.ExpenseMutations
import app.velvitix.feature.expenses.ui.ExpenseHistoryReadPresenter
import app.velvitix.feature.expenses.ui.ExpenseHistoryReadState
import app.velvitix.feature.packages.data.ClientPackageMutations
import app.velvitix.feature.packages.data.ClientPackageQueries
import app.velvitix.feature.packages.domain.ClientPackageDetailProjector
import app.velvitix.feature.packages.ui.ClientPackageReadPresenter
import app.velvitix.feature.packages.ui.ClientPackageReadRetryCoordinator
import app.velvitix.feature.packages.ui.ClientPackageReadRetryResult
import app.velvitix.feature.packages.ui.ClientPackageReadUiState
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.withTimeout
import org.robolectric.RuntimeEnvironment

/**
 * One in-memory store with the money part's own mutations and queries, and the reads that the
 * app's root view model hands to its presenters (ledger and expense indexes, client accounting,
 * client package), built from the same repositories.
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal class MoneyTestStore {
    val now: Instant = Instant.parse("2025-03-14T09:00:00Z")
    val zoneId: ZoneId = ZoneId.of("Europe/Moscow")
    val clock: Clock = Clock.fixed(now, zoneId)
    val zoneIdProvider = ZoneIdProvider { zoneId }
    val database: VelvitixDatabase =
        Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), VelvitixDatabase::class.java).build()
    val runner = RoomVelvitixTransactionRunner(database, PersistenceClock(clock), zoneIdProvider, UUID::randomUUID)
    val ledgerMutations = ClientLedgerMutations(runner, UUID::randomUUID)
    val expenseMutations = ExpenseMutations(runner, UUID::randomUUID)
    val packageMutations = ClientPackageMutations(runner, UUID::randomUUID)
    val clients = RoomClientRepository(database.clientDao())
    private val ledger = RoomClientLedgerRepository(database.clientLedgerEntryDao(), Dispatchers.Default)
    private val expenses = RoomExpenseRepository(database.expenseDao(), Dispatchers.Default)
    private val appointments = RoomAppointmentRepository(database.appointmentDao())
    private val packages = RoomClientPackageRepository(database.clientPackageDao())
    private val usages = RoomPackageUsageRepository(database.packageUsageDao())

    suspend fun addClient(name: String): Client {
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
        write {
            insertAppointment(appointment)
            insertClientLedgerEntry(checkNotNull(ClientLedgerWriteRules.appointmentChargeEntryOrNull(UUID.randomUUID(), appointment, now)))
        }
        return appointment
    }

    suspend fun write(block: suspend app.velvitix.core.data.transaction.VelvitixWriteScope.() -> Unit) {
        val result = runner.write<Unit, Nothing> {
            block()
            VelvitixTransactionDecision.Commit(Unit)
        }
        check(result is VelvitixTransactionResult.Committed) { result.toString() }
    }

    suspend fun ledgerIndex(): ClientLedgerIndex =
        withTimeout(TIMEOUT_MILLIS) { ledger.observeIndex().filterIsInstance<ClientLedgerIndexLoad.Ready>().first() }.index

    fun close() = database.close()

    fun dashboardSharedRead(scope: CoroutineScope) = object : AccountingDashboardSharedReadPresenter {
        override val accountingDashboardSharedReadState = combine(ledger.observeIndex(), expenses.observeHistory()) { ledgerLoad, expenseLoad ->
            AccountingDashboardSharedReadState(
                ledger = when (ledgerLoad) {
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

        override fun retryAccountingDashboardSharedReads() = Unit
    }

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

    /** The active request's client, appointments and packages projected over the ledger index. */
    inner class ClientAccountingRead(scope: CoroutineScope) : ClientAccountingReadPresenter, ClientAccountingReadRetryCoordinator {
        private val queries = ClientAccountingQueries(clients, appointments, packages, usages)
        private val request = MutableStateFlow<ClientAccountingRequest?>(null)
        override val clientAccountingReadState: StateFlow<ClientAccountingReadUiState> = request.flatMapLatest { active ->
            if (active == null) flowOf(ClientAccountingReadUiState.Inactive) else readyIndex().flatMapLatest { index -> project(active, index) }
        }.stateIn(scope, SharingStarted.Eagerly, ClientAccountingReadUiState.Inactive)

        private fun project(active: ClientAccountingRequest, index: ClientLedgerIndex): Flow<ClientAccountingReadUiState> {
            val entry = (active as? ClientAccountingRequest.LedgerEntry)?.let { index.entry(it.entryId) }
            val clientId = (active as? ClientAccountingRequest.PaymentForClient)?.clientId ?: entry?.clientId
                ?: return flowOf(ClientAccountingReadUiState.NotFound(active))
            val fixedAppointmentId = (active as? ClientAccountingRequest.PaymentForClient)?.fixedAppointmentId
            return queries.observe(clientId, entry?.appointmentId, fixedAppointmentId).map { result ->
                val snapshot = (result as EntityMappingResult.Success).value
                snapshot?.let {
                    ClientAccountingProjector.project(
                        request = active,
                        client = it.client,
                        appointments = it.appointments,
                        packages = it.packages,
                        historicalAppointmentId = it.historicalAppointmentId,
                        historicalAppointment = it.historicalAppointment,
                        packageUsages = it.packageUsages,
                        appointmentPackageUsages = it.appointmentPackageUsages,
                        fixedAppointmentUsageScopeId = it.fixedAppointmentUsageScopeId,
                        ledgerIndex = index,
                        areClientPackagesEnabled = true,
                    )
                }?.let(ClientAccountingReadUiState::Ready) ?: ClientAccountingReadUiState.NotFound(active)
            }
        }

        override fun activateClientAccounting(request: ClientAccountingRequest) {
            this.request.value = request
        }

        override fun deactivateClientAccounting(request: ClientAccountingRequest) {
            this.request.compareAndSet(request, null)
        }

        override fun retryClientAccounting() = Unit

        override suspend fun retryClientAccountingAndAwaitResult(request: ClientAccountingRequest) =
            (clientAccountingReadState.value as? ClientAccountingReadUiState.Ready)
                ?.let { ClientAccountingReadRetryResult.Ready(it.content) } ?: ClientAccountingReadRetryResult.Failed
    }

    /** The active package, its client, usages and appointments projected over the ledger index. */
    inner class ClientPackageRead(scope: CoroutineScope) : ClientPackageReadPresenter, ClientPackageReadRetryCoordinator {
        private val queries = ClientPackageQueries(packages, clients, usages, appointments)
        private val packageId = MutableStateFlow<UUID?>(null)
        override val clientPackageReadState: StateFlow<ClientPackageReadUiState> = packageId.flatMapLatest { id ->
            if (id == null) {
                flowOf(ClientPackageReadUiState.Inactive)
            } else {
                readyIndex().flatMapLatest { index ->
                    queries.observe(id).map { result ->
                        (result as EntityMappingResult.Success).value?.let {
                            ClientPackageDetailProjector.project(it.clientPackage, it.client, it.packageUsages, it.appointments, index, now, zoneId)
                        }?.let(ClientPackageReadUiState::Ready) ?: ClientPackageReadUiState.NotFound(id)
                    }
                }
            }
        }.stateIn(scope, SharingStarted.Eagerly, ClientPackageReadUiState.Inactive)

        override fun retryClientPackage() = Unit

        override fun activateClientPackage(packageId: UUID) {
            this.packageId.value = packageId
        }

        override fun deactivateClientPackage(packageId: UUID) {
            this.packageId.compareAndSet(packageId, null)
        }

        override suspend fun retryClientPackageAndAwaitResult(packageId: UUID) =
            (clientPackageReadState.value as? ClientPackageReadUiState.Ready)
                ?.let { ClientPackageReadRetryResult.Ready(it.content) } ?: ClientPackageReadRetryResult.Failed
    }

    private fun readyIndex(): Flow<ClientLedgerIndex> =
        ledger.observeIndex().filterIsInstance<ClientLedgerIndexLoad.Ready>().map { it.index }

    companion object {
        const val TIMEOUT_MILLIS = 10_000L
    }
}

/** Waits for the first state that [predicate] accepts. */
internal suspend fun <T> StateFlow<T>.awaitState(predicate: (T) -> Boolean): T =
    withTimeout(MoneyTestStore.TIMEOUT_MILLIS) { first(predicate) }
