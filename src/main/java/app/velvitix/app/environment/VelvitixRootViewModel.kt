/*
 * Builds one root ViewModel that owns the app's long-lived read-state holders and presents them
 * through the presenter and retry-coordinator interfaces of several features. Three base holders
 * load the client ledger, device settings and expense history from repositories in viewModelScope.
 * Four per-screen holders consume the ledger flow, and three of them also the settings flow.
 * Shared read flows combine base holder states and map them through the top-level projection
 * functions below. Retry methods restart the screen's own holder and then only those shared
 * dependencies whose current state is Failed.
 */
package app.velvitix.app.environment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.velvitix.core.common.logging.AndroidWarningLogger
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.data.repository.ClientLedgerRepository
import app.velvitix.core.data.repository.ExpenseRepository
import app.velvitix.core.preferences.DeviceSettingsRepository
import app.velvitix.feature.accounting.data.ClientAccountingQueries
import app.velvitix.feature.accounting.domain.ClientAccountingRequest
import app.velvitix.feature.accounting.ui.AccountingDashboardSharedReadPresenter
import app.velvitix.feature.accounting.ui.AccountingDashboardSharedReadState
import app.velvitix.feature.accounting.ui.AccountingDashboardSharedValueState
import app.velvitix.feature.accounting.ui.AccountingFeatureVisibilityPresenter
import app.velvitix.feature.accounting.ui.AccountingFeatureVisibilityState
import app.velvitix.feature.accounting.ui.ClientAccountingReadPresenter
import app.velvitix.feature.accounting.ui.ClientAccountingReadRetryCoordinator
import app.velvitix.feature.accounting.ui.ClientAccountingReadRetryResult
import app.velvitix.feature.accounting.ui.ClientAccountingReadUiState
import app.velvitix.feature.appointments.data.AppointmentDetailReadSource
import app.velvitix.feature.appointments.ui.AppointmentDetailReadPresenter
import app.velvitix.feature.appointments.ui.AppointmentDetailReadRetryCoordinator
import app.velvitix.feature.appointments.ui.AppointmentDetailReadRetryResult
import app.velvitix.feature.appointments.ui.AppointmentDetailReadUiState
import app.velvitix.feature.clients.data.ClientDetailQueries
import app.velvitix.feature.clients.ui.ClientDetailPresenter
import app.velvitix.feature.clients.ui.ClientDetailRetryCoordinator
import app.velvitix.feature.clients.ui.ClientDetailRetryResult
import app.velvitix.feature.clients.ui.ClientDetailUiState
import app.velvitix.feature.expenses.ui.ExpenseHistoryReadPresenter
import app.velvitix.feature.expenses.ui.ExpenseHistoryReadState
import app.velvitix.feature.packages.data.ClientPackageQueries
import app.velvitix.feature.packages.ui.ClientPackageReadPresenter
import app.velvitix.feature.packages.ui.ClientPackageReadRetryCoordinator
import app.velvitix.feature.packages.ui.ClientPackageReadRetryResult
import app.velvitix.feature.packages.ui.ClientPackageReadUiState
import app.velvitix.feature.scheduling.ui.CalendarSharedLedgerState
import app.velvitix.feature.scheduling.ui.CalendarSharedReadPresenter
import app.velvitix.feature.scheduling.ui.CalendarSharedReadState
import app.velvitix.feature.today.ui.TodaySharedReadPresenter
import app.velvitix.feature.today.ui.TodaySharedReadState
import app.velvitix.feature.today.ui.TodaySharedValueState
import java.time.Clock
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import app.velvitix.core.domain.expenses.ExpenseHistoryIndex
import app.velvitix.core.domain.ledger.ClientLedgerIndex
import app.velvitix.core.preferences.DeviceSettings
import app.velvitix.feature.accounting.ui.AccountingDashboardSharedReadFailure
import app.velvitix.feature.accounting.ui.AccountingFeatureVisibility
import java.util.concurrent.CancellationException

/**
 * One instance serves every feature interface listed after ViewModel(), so all screens that get
 * this ViewModel from the same store observe the same holder instances and their cached state.
 */
internal class VelvitixRootViewModel(
    clientDetailQueries: ClientDetailQueries,
    clientAccountingQueries: ClientAccountingQueries,
    clientPackageQueries: ClientPackageQueries,
    appointmentDetailQueries: AppointmentDetailReadSource,
    clientLedgerRepository: ClientLedgerRepository,
    expenseRepository: ExpenseRepository,
    private val deviceSettingsRepository: DeviceSettingsRepository,
    clock: Clock,
    zoneIdProvider: ZoneIdProvider,
    computationDispatcher: CoroutineDispatcher,
) : ViewModel(),
    ClientDetailPresenter,
    ClientDetailRetryCoordinator,
    ClientAccountingReadPresenter,
    ClientAccountingReadRetryCoordinator,
    ClientPackageReadPresenter,
    ClientPackageReadRetryCoordinator,
    AppointmentDetailReadPresenter,
    AppointmentDetailReadRetryCoordinator,
    TodaySharedReadPresenter,
    CalendarSharedReadPresenter,
    AccountingDashboardSharedReadPresenter,
    AccountingFeatureVisibilityPresenter,
    ExpenseHistoryReadPresenter,
    DeviceSettingsPresenter {
    /**
     * Declared before every holder that reads ledgerHolder.state, because Kotlin runs property
     * initializers in declaration order. Moving it below a consumer would hand that consumer an
     * uninitialized reference.
     */
    private val ledgerHolder = ClientLedgerIndexStateHolder(
        repository = clientLedgerRepository,
        scope = viewModelScope,
    )

    /**
     * Feeds the client detail, accounting and appointment holders, plus the calendar, today,
     * visibility and device-settings flows. Like the ledger holder, it must be initialized before
     * any of them.
     */
    private val settingsHolder = DeviceSettingsStateHolder(
        repository = deviceSettingsRepository,
        scope = viewModelScope,
    )

    /**
     * Read only by the accounting dashboard and expense history flows, so no screen holder or
     * shared-dependency retry touches it.
     */
    private val expenseHolder = ExpenseHistoryIndexStateHolder(
        repository = expenseRepository,
        scope = viewModelScope,
    )

    /**
     * The only holder given a logger; it receives both ledger and settings state along with clock
     * and zone for its computations.
     */
    private val clientDetailHolder = ClientDetailStateHolder(
        clientDetailQueries = clientDetailQueries,
        logger = AndroidWarningLogger,
        ledgerState = ledgerHolder.state,
        settingsState = settingsHolder.state,
        scope = viewModelScope,
        clock = clock,
        zoneIdProvider = zoneIdProvider,
        computationDispatcher = computationDispatcher,
    )

    /**
     * Takes ledger and settings but no clock or zone provider, unlike the other screen holders.
     */
    private val clientAccountingHolder = ClientAccountingStateHolder(
        queries = clientAccountingQueries,
        ledgerState = ledgerHolder.state,
        settingsState = settingsHolder.state,
        scope = viewModelScope,
        computationDispatcher = computationDispatcher,
    )

    /**
     * Receives the ledger but no settings state, which is why the package retries below call
     * retryFailedLedgerDependency instead of retryFailedSharedDependencies.
     */
    private val clientPackageHolder = ClientPackageReadStateHolder(
        queries = clientPackageQueries,
        ledgerState = ledgerHolder.state,
        scope = viewModelScope,
        clock = clock,
        zoneIdProvider = zoneIdProvider,
        computationDispatcher = computationDispatcher,
    )

    /**
     * Same inputs as the client detail holder except the logger; results are keyed by the
     * appointment id passed to activate.
     */
    private val appointmentDetailHolder = AppointmentDetailReadStateHolder(
        queries = appointmentDetailQueries,
        ledgerState = ledgerHolder.state,
        settingsState = settingsHolder.state,
        scope = viewModelScope,
        clock = clock,
        zoneIdProvider = zoneIdProvider,
        computationDispatcher = computationDispatcher,
    )

    /**
     * Exposed as the holder's own StateFlow with no projection, so it shares that holder's
     * lifetime rather than SharedReadsStarted.
     */
    override val deviceSettingsState: StateFlow<DeviceSettingsState> = settingsHolder.state

    override val clientDetailState: StateFlow<ClientDetailUiState> = clientDetailHolder.state

    override val clientAccountingReadState: StateFlow<ClientAccountingReadUiState> =
        clientAccountingHolder.state

    override val clientPackageReadState: StateFlow<ClientPackageReadUiState> =
        clientPackageHolder.state

    override val appointmentDetailReadState: StateFlow<AppointmentDetailReadUiState> =
        appointmentDetailHolder.state

    /**
     * combine emits once each source has a value and again on every change of either. The
     * initialValue equals the projection of Loading settings with a Loading ledger, so collectors
     * see a well-formed state before the first combined emission.
     */
    override val calendarSharedReadState: StateFlow<CalendarSharedReadState> =
        combine(settingsHolder.state, ledgerHolder.state) { settingsState, ledgerState ->
            settingsState.toCalendarSharedReadState(
                ledger = ledgerState.toCalendarSharedLedgerState(),
            )
        }.stateIn(
            scope = viewModelScope,
            started = SharedReadsStarted,
            initialValue = DeviceSettingsState.Loading.toCalendarSharedReadState(
                CalendarSharedLedgerState.Loading,
            ),
        )

    /**
     * The initialValue omits areRegularAppointmentsEnabled, so it takes the TodaySharedReadState
     * constructor's default until the first combined emission.
     */
    override val todaySharedReadState: StateFlow<TodaySharedReadState> =
        combine(settingsHolder.state, ledgerHolder.state) { settingsState, ledgerState ->
            TodaySharedReadState(
                packageSettings = settingsState.toTodayPackageSettingsState(),
                areRegularAppointmentsEnabled = settingsState.areRegularAppointmentsEnabled(),
                ledger = ledgerState.toTodayLedgerState(),
            )
        }.stateIn(
            scope = viewModelScope,
            started = SharedReadsStarted,
            initialValue = TodaySharedReadState(
                packageSettings = TodaySharedValueState.Loading,
                ledger = TodaySharedValueState.Loading,
            ),
        )

    /**
     * Depends on ledger and expenses but not on settings, matching
     * retryAccountingDashboardSharedReads, which retries only those two sources.
     */
    override val accountingDashboardSharedReadState: StateFlow<AccountingDashboardSharedReadState> =
        combine(ledgerHolder.state, expenseHolder.state) { ledgerState, expenseState ->
            AccountingDashboardSharedReadState(
                ledger = ledgerState.toAccountingDashboardLedgerState(),
                expenses = expenseState.toAccountingDashboardExpenseState(),
            )
        }.stateIn(
            scope = viewModelScope,
            started = SharedReadsStarted,
            initialValue = AccountingDashboardSharedReadState(
                ledger = AccountingDashboardSharedValueState.Loading,
                expenses = AccountingDashboardSharedValueState.Loading,
            ),
        )

    /**
     * distinctUntilChanged drops a new projection when it compares equal to the previous one. For
     * example, a settings change that touches only areRegularAppointmentsEnabled maps to the same
     * two visibility flags.
     */
    override val accountingFeatureVisibilityState: StateFlow<AccountingFeatureVisibilityState> =
        settingsHolder.state
            .map { it.toAccountingFeatureVisibilityState() }
            .distinctUntilChanged()
            .stateIn(
                scope = viewModelScope,
                started = SharedReadsStarted,
                initialValue = AccountingFeatureVisibilityState.Loading,
            )

    /**
     * Unlike the visibility flow, there is no distinctUntilChanged here; equal consecutive values
     * are left to StateFlow's own conflation.
     */
    override val expenseHistoryReadState: StateFlow<ExpenseHistoryReadState> =
        expenseHolder.state
            .map { it.toExpenseHistoryReadState() }
            .stateIn(
                scope = viewModelScope,
                started = SharedReadsStarted,
                initialValue = ExpenseHistoryReadState.Loading,
            )

    /**
     * Today reads both settings and ledger, so both are retried when failed; expense history is
     * not part of Today.
     */
    override fun retryTodaySharedReads() {
        retryFailedSharedDependencies()
    }

    /**
     * Each source is checked on its own. If only the expense index failed, the ledger stays
     * untouched and only expenseHolder reloads.
     */
    override fun retryAccountingDashboardSharedReads() {
        retryFailedLedgerDependency()
        if (expenseHolder.state.value is ExpenseHistoryIndexState.Failed) {
            expenseHolder.retry()
        }
    }

    /**
     * Visibility is derived solely from device settings, so retrying settings is sufficient.
     */
    override fun retryAccountingFeatureVisibility() {
        retryDeviceSettings()
    }

    /**
     * The Failed guard makes this a no-op while settings are Loading, Refreshing or Ready, so
     * repeated taps never restart a load in progress.
     */
    override fun retryDeviceSettings() {
        if (settingsHolder.state.value is DeviceSettingsState.Failed) {
            settingsHolder.retry()
        }
    }

    /**
     * Unlike the dashboard retry, this calls expenseHolder.retry() without checking for Failed
     * first.
     */
    override fun retryExpenseHistoryRead() {
        expenseHolder.retry()
    }

    /**
     * Has the same effect as retryFailedSharedDependencies: the calendar projection reads both
     * ledger and settings.
     */
    override fun retryCalendarSharedReads() {
        retryFailedLedgerDependency()
        if (settingsHolder.state.value is DeviceSettingsState.Failed) {
            settingsHolder.retry()
        }
    }

    /**
     * Fire-and-forget in viewModelScope. Clearing the ViewModel cancels an unfinished write, and
     * other failures are swallowed by the best-effort helper.
     */
    override fun markCalendarExpansionFirstRevealShown() {
        viewModelScope.launch {
            markCalendarExpansionFirstRevealShownBestEffort(deviceSettingsRepository)
        }
    }

    /**
     * Activation and deactivation both carry the id, so the holder receives which client a screen
     * entered or left.
     */
    override fun activateClientDetail(clientId: UUID) {
        clientDetailHolder.activate(clientId)
    }

    override fun deactivateClientDetail(clientId: UUID) {
        clientDetailHolder.deactivate(clientId)
    }

    /**
     * The screen holder retries first, then any failed ledger or settings load it depends on is
     * restarted.
     */
    override fun retryClientDetail() {
        clientDetailHolder.retry()
        retryFailedSharedDependencies()
    }

    /**
     * Passes the shared-dependency retry as a function reference, so the holder chooses when to
     * invoke it while producing the awaited result.
     */
    override suspend fun retryClientDetailAndAwaitResult(): ClientDetailRetryResult =
        clientDetailHolder.retryAndAwaitResult(::retryFailedSharedDependencies)

    override fun activateClientAccounting(request: ClientAccountingRequest) {
        clientAccountingHolder.activate(request)
    }

    override fun deactivateClientAccounting(request: ClientAccountingRequest) {
        clientAccountingHolder.deactivate(request)
    }

    /**
     * Same order as the client detail retry: own holder first, then failed ledger or settings.
     */
    override fun retryClientAccounting() {
        clientAccountingHolder.retry()
        retryFailedSharedDependencies()
    }

    /**
     * The request identifies which accounting read the awaited result must belong to.
     */
    override suspend fun retryClientAccountingAndAwaitResult(
        request: ClientAccountingRequest,
    ): ClientAccountingReadRetryResult =
        clientAccountingHolder.retryAndAwaitResult(request, ::retryFailedSharedDependencies)

    override fun activateClientPackage(packageId: UUID) {
        clientPackageHolder.activate(packageId)
    }

    override fun deactivateClientPackage(packageId: UUID) {
        clientPackageHolder.deactivate(packageId)
    }

    /**
     * Only the ledger is retried because the package holder does not consume settings.
     */
    override fun retryClientPackage() {
        clientPackageHolder.retry()
        retryFailedLedgerDependency()
    }

    /**
     * The package id is passed with the ledger-only retry, mirroring the holder's inputs.
     */
    override suspend fun retryClientPackageAndAwaitResult(
        packageId: UUID,
    ): ClientPackageReadRetryResult =
        clientPackageHolder.retryAndAwaitResult(packageId, ::retryFailedLedgerDependency)

    override fun activateAppointmentDetail(appointmentId: UUID) {
        appointmentDetailHolder.activate(appointmentId)
    }

    override fun deactivateAppointmentDetail(appointmentId: UUID) {
        appointmentDetailHolder.deactivate(appointmentId)
    }

    /**
     * Own holder first, then failed shared dependencies, as for client detail.
     */
    override fun retryAppointmentDetail() {
        appointmentDetailHolder.retry()
        retryFailedSharedDependencies()
    }

    /**
     * retrySharedDependencies makes the shared dependencies restart before the appointment itself reloads.
     */
    override suspend fun retryAppointmentDetailAndAwaitResult(
        appointmentId: UUID,
    ): AppointmentDetailReadRetryResult =
        appointmentDetailHolder.retryAndAwaitResult(
            expectedAppointmentId = appointmentId,
            retrySharedDependencies = ::retryFailedSharedDependencies,
        )

    /**
     * Retries the ledger only from Failed; Loading, Refreshing and Ready are left alone.
     */
    private fun retryFailedLedgerDependency() {
        if (ledgerHolder.state.value is ClientLedgerIndexState.Failed) {
            ledgerHolder.retry()
        }
    }

    /**
     * Ledger before settings; expense history is deliberately outside this set because no screen
     * holder reads it.
     */
    private fun retryFailedSharedDependencies() {
        retryFailedLedgerDependency()
        if (settingsHolder.state.value is DeviceSettingsState.Failed) {
            settingsHolder.retry()
        }
    }

    internal companion object {
        /**
         * Five seconds, in milliseconds, of upstream activity kept after the last subscriber
         * leaves.
         */
        private const val CONFIGURATION_CHANGE_GRACE_MILLIS = 5_000L

        /**
         * With WhileSubscribed, the combined and mapped upstreams stop after the grace period and
         * restart on the next subscriber. A UI recreated within five seconds resubscribes without
         * restarting them, and the StateFlow keeps its last value in the meantime.
         */
        private val SharedReadsStarted = SharingStarted.WhileSubscribed(
            stopTimeoutMillis = CONFIGURATION_CHANGE_GRACE_MILLIS,
        )

        /**
         * The returned factory captures the dependencies, and each create call builds a fresh
         * VelvitixRootViewModel from them.
         */
        fun factory(
            clientDetailQueries: ClientDetailQueries,
            clientAccountingQueries: ClientAccountingQueries,
            clientPackageQueries: ClientPackageQueries,
            appointmentDetailQueries: AppointmentDetailReadSource,
            clientLedgerRepository: ClientLedgerRepository,
            expenseRepository: ExpenseRepository,
            deviceSettingsRepository: DeviceSettingsRepository,
            clock: Clock,
            zoneIdProvider: ZoneIdProvider,
            computationDispatcher: CoroutineDispatcher,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The unchecked cast holds because of the require below. isAssignableFrom passes only
            // when modelClass is VelvitixRootViewModel or one of its supertypes, so the created
            // instance is always a T. For example, ViewModel::class.java is accepted, but an
            // unrelated ViewModel subclass throws IllegalArgumentException.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                require(modelClass.isAssignableFrom(VelvitixRootViewModel::class.java)) {
                    "Unsupported ViewModel class: ${modelClass.name}"
                }
                return VelvitixRootViewModel(
                    clientDetailQueries = clientDetailQueries,
                    clientAccountingQueries = clientAccountingQueries,
                    clientPackageQueries = clientPackageQueries,
                    appointmentDetailQueries = appointmentDetailQueries,
                    clientLedgerRepository = clientLedgerRepository,
                    expenseRepository = expenseRepository,
                    deviceSettingsRepository = deviceSettingsRepository,
                    clock = clock,
                    zoneIdProvider = zoneIdProvider,
                    computationDispatcher = computationDispatcher,
                ) as T
            }
        }
    }
}

/**
 * Builds the calendar's read state from settings, with a Loading ledger unless a ledger state is
 * supplied. Refreshing and Failed keep the previous settings; after Failed that may be null, so
 * hasReadFailure is the only failure signal.
 */
internal fun DeviceSettingsState.toCalendarSharedReadState(
    ledger: CalendarSharedLedgerState = CalendarSharedLedgerState.Loading,
): CalendarSharedReadState = when (this) {
    // No settings exist yet, so settings is null and isLoading tells the calendar to wait.
    DeviceSettingsState.Loading -> CalendarSharedReadState(
        settings = null,
        ledger = ledger,
        isLoading = true,
        isRefreshing = false,
        hasReadFailure = false,
    )
    is DeviceSettingsState.Refreshing -> CalendarSharedReadState(
        settings = previous,
        ledger = ledger,
        isLoading = false,
        isRefreshing = true,
        hasReadFailure = false,
    )
    is DeviceSettingsState.Ready -> CalendarSharedReadState(
        settings = settings,
        ledger = ledger,
        isLoading = false,
        isRefreshing = false,
        hasReadFailure = false,
    )
    is DeviceSettingsState.Failed -> CalendarSharedReadState(
        settings = previous,
        ledger = ledger,
        isLoading = false,
        isRefreshing = false,
        hasReadFailure = true,
    )
}

/**
 * Maps each ledger state one-to-one. The Failed case passes only previous, so the calendar ledger
 * state carries no failure detail.
 */
internal fun ClientLedgerIndexState.toCalendarSharedLedgerState(): CalendarSharedLedgerState =
    when (this) {
        ClientLedgerIndexState.Loading -> CalendarSharedLedgerState.Loading
        is ClientLedgerIndexState.Refreshing -> CalendarSharedLedgerState.Refreshing(previous)
        is ClientLedgerIndexState.Ready -> CalendarSharedLedgerState.Ready(index)
        is ClientLedgerIndexState.Failed -> CalendarSharedLedgerState.Failed(previous)
    }

/**
 * Tags a ledger failure as Ledger, so the dashboard can tell it apart from an expense failure in
 * the same combined state.
 */
internal fun ClientLedgerIndexState.toAccountingDashboardLedgerState():
    AccountingDashboardSharedValueState<ClientLedgerIndex> =
    when (this) {
        ClientLedgerIndexState.Loading -> AccountingDashboardSharedValueState.Loading
        is ClientLedgerIndexState.Refreshing -> AccountingDashboardSharedValueState.Refreshing(previous)
        is ClientLedgerIndexState.Ready -> AccountingDashboardSharedValueState.Ready(index)
        is ClientLedgerIndexState.Failed -> AccountingDashboardSharedValueState.Failed(
            AccountingDashboardSharedReadFailure.Ledger(failure),
            previous,
        )
    }

/**
 * Tags an expense failure as Expense, the counterpart of the ledger mapping above, while keeping
 * any previous index.
 */
internal fun ExpenseHistoryIndexState.toAccountingDashboardExpenseState():
    AccountingDashboardSharedValueState<ExpenseHistoryIndex> =
    when (this) {
        ExpenseHistoryIndexState.Loading -> AccountingDashboardSharedValueState.Loading
        is ExpenseHistoryIndexState.Refreshing -> AccountingDashboardSharedValueState.Refreshing(previous)
        is ExpenseHistoryIndexState.Ready -> AccountingDashboardSharedValueState.Ready(index)
        is ExpenseHistoryIndexState.Failed -> AccountingDashboardSharedValueState.Failed(
            AccountingDashboardSharedReadFailure.Expense(failure),
            previous,
        )
    }

/**
 * The expense history screen has a single source, so its failure is passed through untagged along
 * with the previous index.
 */
internal fun ExpenseHistoryIndexState.toExpenseHistoryReadState(): ExpenseHistoryReadState =
    when (this) {
        ExpenseHistoryIndexState.Loading -> ExpenseHistoryReadState.Loading
        is ExpenseHistoryIndexState.Refreshing -> ExpenseHistoryReadState.Refreshing(previous)
        is ExpenseHistoryIndexState.Ready -> ExpenseHistoryReadState.Ready(index)
        is ExpenseHistoryIndexState.Failed -> ExpenseHistoryReadState.Failed(
            failure,
            previous,
        )
    }

/**
 * Failed with no previous settings becomes Failed(null), so visibility is unknown rather than
 * defaulted.
 */
internal fun DeviceSettingsState.toAccountingFeatureVisibilityState():
    AccountingFeatureVisibilityState = when (this) {
        DeviceSettingsState.Loading -> AccountingFeatureVisibilityState.Loading
        is DeviceSettingsState.Refreshing -> AccountingFeatureVisibilityState.Refreshing(
            previous.toAccountingFeatureVisibility(),
        )
        is DeviceSettingsState.Ready -> AccountingFeatureVisibilityState.Ready(
            settings.toAccountingFeatureVisibility(),
        )
        is DeviceSettingsState.Failed -> AccountingFeatureVisibilityState.Failed(
            previous?.toAccountingFeatureVisibility(),
        )
    }

/**
 * Copies only the two accounting-related flags, which is what makes equal visibility projections
 * possible when other settings change.
 */
private fun DeviceSettings.toAccountingFeatureVisibility(): AccountingFeatureVisibility =
    AccountingFeatureVisibility(
        areClientPackagesEnabled = areClientPackagesEnabled,
        areExpensesEnabled = areExpensesEnabled,
    )

/**
 * Awaits the repository write without propagating any ordinary Exception to the caller.
 */
internal suspend fun markCalendarExpansionFirstRevealShownBestEffort(
    repository: DeviceSettingsRepository,
) {
    // Only subclasses of Exception are caught; an Error thrown by the write still propagates.
    try {
        repository.markCalendarExpansionFirstRevealShown()
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation still stops the caller instead of being swallowed by
        // the catch below.
        throw error
    } catch (_: Exception) {
        // Best effort: a failed marker write is ignored so it never fails the caller.
    }
}


/**
 * Regular appointments count as enabled until settings prove otherwise. Loading gives true, and
 * Failed with no previous settings gives true, while Failed with previous settings where the flag
 * is false gives false.
 */
internal fun DeviceSettingsState.areRegularAppointmentsEnabled(): Boolean = when (this) {
    DeviceSettingsState.Loading -> true
    is DeviceSettingsState.Refreshing -> previous.areRegularAppointmentsEnabled
    is DeviceSettingsState.Ready -> settings.areRegularAppointmentsEnabled
    is DeviceSettingsState.Failed -> previous?.areRegularAppointmentsEnabled ?: true
}

/**
 * Projects device settings to Today's package-enabled flag, keeping the
 * previous value (or null) when settings failed to load.
 */
internal fun DeviceSettingsState.toTodayPackageSettingsState(): TodaySharedValueState<Boolean> =
    when (this) {
        // Unlike areRegularAppointmentsEnabled, loading yields Loading instead of a default
        // boolean, so Today can wait for the real package flag.
        DeviceSettingsState.Loading -> TodaySharedValueState.Loading
        is DeviceSettingsState.Refreshing -> TodaySharedValueState.Refreshing(
            previous.areClientPackagesEnabled,
        )
        is DeviceSettingsState.Ready -> TodaySharedValueState.Ready(
            settings.areClientPackagesEnabled,
        )
        is DeviceSettingsState.Failed -> TodaySharedValueState.Failed(
            previous?.areClientPackagesEnabled,
        )
    }

/**
 * Projects the ledger index state to Today's value state, keeping the
 * previous index when the ledger failed to load.
 */
internal fun ClientLedgerIndexState.toTodayLedgerState(): TodaySharedValueState<ClientLedgerIndex> =
    when (this) {
        // Maps Refreshing and Failed to their previous index, which is non-null in Refreshing and
        // may be null after Failed.
        ClientLedgerIndexState.Loading -> TodaySharedValueState.Loading
        is ClientLedgerIndexState.Refreshing -> TodaySharedValueState.Refreshing(previous)
        is ClientLedgerIndexState.Ready -> TodaySharedValueState.Ready(index)
        is ClientLedgerIndexState.Failed -> TodaySharedValueState.Failed(previous)
    }
