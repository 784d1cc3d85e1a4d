/*
 * Combines the device settings, client package and expense reads and the regular appointment
 * counts into one SettingsUiState, and turns toggle and theme requests into repository writes.
 * settingsState is rebuilt by buildSettingsUiState whenever any of the four reads or the private
 * localState changes. The request methods read its current value to decide whether to ignore a
 * request, ask for confirmation or write. A write goes through writePreference, which marks the
 * mutation in localState, runs the repository call in coroutineScope and waits on the device
 * settings read before clearing the mark. The regular appointment counts are loaded here: on
 * start, on each appointmentChanges emission and on retry.
 */
package app.velvitix.feature.settings.ui

import app.velvitix.app.environment.DeviceSettingsPresenter
import app.velvitix.app.environment.DeviceSettingsState
import app.velvitix.core.domain.packages.ClientPackageEffectiveState
import app.velvitix.core.domain.scheduling.RegularAppointmentTailCounts
import app.velvitix.core.preferences.AppThemeMode
import app.velvitix.core.preferences.DeviceSettings
import app.velvitix.core.preferences.DeviceSettingsRepository
import app.velvitix.feature.expenses.ui.ExpenseHistoryReadPresenter
import app.velvitix.feature.expenses.ui.ExpenseHistoryReadState
import app.velvitix.feature.packages.domain.AccountingPackagesOverviewProjection
import app.velvitix.feature.packages.ui.AccountingPackagesOverviewPresenter
import app.velvitix.feature.packages.ui.AccountingPackagesOverviewUiState
import app.velvitix.feature.settings.data.RegularAppointmentTailCountSource
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Fachzustand-Grenze des Einstellungskerns. Laufende Mutationen sperren weitere Schreibvorgänge,
 * bis der Device-Settings-Read den geschriebenen Wert bestätigt oder fehlschlägt.
 */
class SettingsStateHolder(
    internal val deviceSettingsPresenter: DeviceSettingsPresenter,
    private val packagesPresenter: AccountingPackagesOverviewPresenter,
    private val expenseHistoryPresenter: ExpenseHistoryReadPresenter,
    private val repository: DeviceSettingsRepository,
    private val coroutineScope: CoroutineScope,
    internal val regularAppointmentTailCountSource: RegularAppointmentTailCountSource =
        RegularAppointmentTailCountSource { RegularAppointmentTailCounts.EMPTY },
    internal val clock: Clock = Clock.systemUTC(),
    // Jede Emission lädt die Anzahlen der regelmäßigen Termine neu.
    appointmentChanges: Flow<Unit> = emptyFlow(),
    sharingStarted: SharingStarted = SharingStarted.WhileSubscribed(CONFIGURATION_CHANGE_GRACE_MILLIS, 0L),
) : SettingsPresenter {

    // Holds only what this class decides itself: the pending disable confirmation, the mutation in
    // flight and the last write failure. Every change to it re-runs buildSettingsUiState through
    // settingsState.
    private val localState = MutableStateFlow(SettingsLocalState())

    // Neben appointmentChanges löst nur retryFailedReads einen erneuten Ladeversuch aus.
    private val tailCountRetries = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    // Der zuletzt erfolgreich geladene Stand: liegt er vor, zeigt ein Neuladen `refreshing` statt
    // `loading`, und ein Fehler gibt ihn weiter.
    private var lastKnownTailCounts: RegularAppointmentTailCounts? = null

    // Triggers are handled one at a time, each running the whole block. The onStart emission loads
    // the counts as soon as sharing starts, so no appointment change is needed for the first read.
    // lastKnownTailCounts is a field and survives a stop and restart of sharing, so a restarted
    // load shows refreshing with the old counts.
    private val regularAppointmentTailState: StateFlow<SettingsReadValue<RegularAppointmentTailCounts>> =
        merge(appointmentChanges, tailCountRetries)
            .onStart { emit(Unit) }
            .transform { _ ->
                val previous = lastKnownTailCounts
                // The first load, or any load while no load has succeeded yet, shows loading with
                // no value. Once counts exist, a reload keeps them visible: after counts of 3
                // upcoming and 1 series, a new trigger emits refreshing with those same counts.
                emit(if (previous == null) SettingsReadValue.loading() else SettingsReadValue.refreshing(previous))
                val counts = try {
                    // The counts are taken relative to the clock's instant, which is read anew on
                    // each load.
                    regularAppointmentTailCountSource.loadTailCounts(clock.instant())
                } catch (cause: CancellationException) {
                    // Cancellation is rethrown so that stopping the sharing coroutine ends the
                    // block instead of being shown as a read failure.
                    throw cause
                } catch (_: Exception) {
                    // Any other exception ends this trigger with a failed value that still carries
                    // the previous counts, or null if none were ever loaded. lastKnownTailCounts
                    // is kept, so a later reload still shows the old counts while it runs.
                    emit(SettingsReadValue.failed(previous))
                    return@transform
                }
                // Stored before emitting so the next trigger shows refreshing with these counts
                // instead of loading.
                lastKnownTailCounts = counts
                emit(SettingsReadValue.ready(counts))
            }.stateIn(coroutineScope, sharingStarted, SettingsReadValue.loading())

    // Any emission from the four reads or from localState rebuilds the whole UI state. Under the
    // default WhileSubscribed setting the value is kept current only while something collects it.
    // After the grace period without collectors it falls back to the SettingsUiState() seed, and
    // the request methods below read that value.
    override val settingsState: StateFlow<SettingsUiState> = combine(
        deviceSettingsPresenter.deviceSettingsState,
        packagesPresenter.accountingPackagesOverviewState,
        expenseHistoryPresenter.expenseHistoryReadState,
        regularAppointmentTailState,
        localState,
        ::buildSettingsUiState,
    ).stateIn(coroutineScope, sharingStarted, SettingsUiState())

    // The decision uses the snapshot in settingsState.value, so the checks see the same derived
    // flags that the UI shows.
    override fun requestClientPackagesEnabled(enabled: Boolean) {
        val state = settingsState.value
        val preferences = state.preferences
        // The request is ignored when preferences have not been read yet, when the state forbids a
        // change, or when the value already matches, so a repeated request for an applied value
        // writes nothing.
        if (preferences == null || !state.canChangeClientPackages || preferences.areClientPackagesEnabled == enabled) return
        if (!enabled) {
            // Disabling needs a known active package count; while none has been read, the request
            // is dropped rather than written without asking.
            val activeCount = state.activeClientPackageCount ?: return
            // With 3 active packages the user is asked first through ClientPackages(3) and nothing
            // is written; with 0 the disable is written at once. Enabling never asks.
            if (activeCount > 0) {
                // An earlier write failure is cleared so the state carries only the new
                // confirmation.
                localState.update {
                    it.copy(
                        disableConfirmation = SettingsDisableConfirmation.ClientPackages(activeCount),
                        writeFailure = null,
                    )
                }
                return
            }
        }
        // The predicate tells writePreference which device settings read counts as confirming this
        // write.
        writePreference(SettingsMutation.CLIENT_PACKAGES, { repository.setClientPackagesEnabled(enabled) }) { candidate ->
            candidate.areClientPackagesEnabled == enabled
        }
    }

    // Follows the same flow as requestClientPackagesEnabled, with the active expense count
    // deciding whether disabling asks first.
    override fun requestExpensesEnabled(enabled: Boolean) {
        val state = settingsState.value
        val preferences = state.preferences
        if (preferences == null || !state.canChangeExpenses || preferences.areExpensesEnabled == enabled) return
        if (!enabled) {
            val activeCount = state.activeExpenseCount ?: return
            if (activeCount > 0) {
                localState.update {
                    it.copy(
                        disableConfirmation = SettingsDisableConfirmation.Expenses(activeCount),
                        writeFailure = null,
                    )
                }
                return
            }
        }
        writePreference(SettingsMutation.EXPENSES, { repository.setExpensesEnabled(enabled) }) { it.areExpensesEnabled == enabled }
    }

    // Follows the same flow, but only upcomingCount decides whether to ask: 0 upcoming and 2
    // series disable at once, while 4 upcoming and 2 series open RegularAppointments(4, 2). Both
    // counts are stored so that buildSettingsUiState can match the confirmation against a fresh
    // read.
    override fun requestRegularAppointmentsEnabled(enabled: Boolean) {
        val state = settingsState.value
        val preferences = state.preferences
        if (preferences == null || !state.canChangeRegularAppointments || preferences.areRegularAppointmentsEnabled == enabled) return
        if (!enabled) {
            val tailCounts = state.regularAppointmentTailCounts ?: return
            if (tailCounts.upcomingCount > 0) {
                localState.update {
                    it.copy(
                        disableConfirmation = SettingsDisableConfirmation.RegularAppointments(
                            tailCounts.upcomingCount,
                            tailCounts.seriesCount,
                        ),
                        writeFailure = null,
                    )
                }
                return
            }
        }
        writePreference(SettingsMutation.REGULAR_APPOINTMENTS, { repository.setRegularAppointmentsEnabled(enabled) }) { candidate ->
            candidate.areRegularAppointmentsEnabled == enabled
        }
    }

    // Theme changes never ask for confirmation; only the guard and writePreference apply.
    override fun requestThemeMode(mode: AppThemeMode) {
        val state = settingsState.value
        val preferences = state.preferences
        if (preferences == null || !state.canChangeTheme || preferences.themeMode == mode) return
        writePreference(SettingsMutation.THEME, { repository.setThemeMode(mode) }) { it.themeMode == mode }
    }

    // Acts on the confirmation as filtered by buildSettingsUiState, so a confirmation that became
    // stale is already null here and nothing is written. If the feature can no longer be changed,
    // the confirmation stays and no write starts. Once a write starts, writePreference clears the
    // confirmation.
    override fun confirmDisableFeature() {
        when (settingsState.value.disableConfirmation) {
            is SettingsDisableConfirmation.ClientPackages -> {
                if (settingsState.value.canChangeClientPackages) {
                    writePreference(SettingsMutation.CLIENT_PACKAGES, { repository.setClientPackagesEnabled(false) }) { !it.areClientPackagesEnabled }
                }
            }
            is SettingsDisableConfirmation.Expenses -> {
                if (settingsState.value.canChangeExpenses) writePreference(SettingsMutation.EXPENSES, { repository.setExpensesEnabled(false) }) { !it.areExpensesEnabled }
            }
            is SettingsDisableConfirmation.RegularAppointments -> {
                if (settingsState.value.canChangeRegularAppointments) {
                    writePreference(SettingsMutation.REGULAR_APPOINTMENTS, { repository.setRegularAppointmentsEnabled(false) }) { !it.areRegularAppointmentsEnabled }
                }
            }
            null -> Unit
        }
    }

    // Only the confirmation is cleared; a mutation in flight and a write failure both stay.
    override fun dismissDisableConfirmation() {
        localState.update { it.copy(disableConfirmation = null) }
    }

    // Clears the failure only; the write is not retried.
    override fun dismissWriteFailure() {
        localState.update { it.copy(writeFailure = null) }
    }

    // Retries only the sources that the current state lists as failed; sources that are loading or
    // refreshing are left alone. The device settings, package and expense reads are retried
    // through their presenters, and the appointment counts are retried here.
    override fun retryFailedReads() {
        val failures = settingsState.value.readFailures
        if (failures.contains(SettingsReadFailure.DEVICE_SETTINGS)) deviceSettingsPresenter.retryDeviceSettings()
        // With one buffer slot and DROP_OLDEST, tryEmit succeeds without suspending. If nothing is
        // collecting at that moment, the emission is lost, and a later start of sharing loads the
        // counts anyway through onStart.
        if (failures.contains(SettingsReadFailure.REGULAR_APPOINTMENTS)) tailCountRetries.tryEmit(Unit)
        if (failures.contains(SettingsReadFailure.CLIENT_PACKAGES)) packagesPresenter.retryAccountingPackagesOverview()
        if (failures.contains(SettingsReadFailure.EXPENSES)) expenseHistoryPresenter.retryExpenseHistoryRead()
    }

    // Runs one repository write and treats it as done only when the device settings read reports
    // Ready with a value that passes isCanonical, or reports Failed. While the write runs,
    // mutationInFlight is set in localState, and requests that reach this point are dropped.
    private fun writePreference(
        mutation: SettingsMutation,
        write: suspend () -> Unit,
        isCanonical: (DeviceSettings) -> Boolean,
    ) {
        // A second request while a mutation is marked is discarded, not queued; the caller must
        // ask again after mutationInFlight clears.
        if (localState.value.mutationInFlight != null) return
        // The mark is set before launching, so a request that arrives before the coroutine runs
        // already sees it.
        localState.update { it.copy(mutationInFlight = mutation, disableConfirmation = null, writeFailure = null) }
        coroutineScope.launch {
            try {
                write()
                // Waits until the read reflects the write. Loading and Refreshing are skipped, and
                // a Ready that still shows the old value keeps the wait going: after writing a new
                // theme mode, a Ready with the previous mode is passed over until one with the new
                // mode arrives.
                val stableState = deviceSettingsPresenter.deviceSettingsState.first { candidate ->
                    when (candidate) {
                        is DeviceSettingsState.Ready -> isCanonical(candidate.settings)
                        is DeviceSettingsState.Failed -> true
                        DeviceSettingsState.Loading, is DeviceSettingsState.Refreshing -> false
                    }
                }
                // A Failed read ends the wait but must not count as success, so it is turned into
                // an exception here.
                if (stableState is DeviceSettingsState.Failed) throw CanonicalSettingsReadException()
            } catch (cause: CancellationException) {
                // Cancellation of coroutineScope propagates and is not recorded as a write
                // failure; the finally block still clears the mark.
                throw cause
            } catch (_: Exception) {
                // Records which mutation failed, so that dismissWriteFailure can clear it later.
                localState.update { it.copy(writeFailure = mutation) }
            } finally {
                // The mark is cleared on every outcome, including cancellation, so a failed or
                // cancelled write never leaves later writes blocked.
                localState.update { it.copy(mutationInFlight = null) }
            }
        }
    }

    private companion object {
        // Wartezeit nach dem letzten Abonnenten, bevor die geteilten Reads gestoppt werden.
        const val CONFIGURATION_CHANGE_GRACE_MILLIS = 5_000L
    }
}

/**
 * Maps the five inputs with no side effects. Each read is first reduced to a SettingsReadValue, so
 * loading, refreshing, failure and freshness are judged the same way for all four sources, and
 * then localState is merged in with its confirmation checked again.
 */
internal fun buildSettingsUiState(
    deviceSettingsState: DeviceSettingsState,
    packagesState: AccountingPackagesOverviewUiState,
    expenseState: ExpenseHistoryReadState,
    regularAppointmentTailState: SettingsReadValue<RegularAppointmentTailCounts>,
    localState: SettingsLocalState,
): SettingsUiState {
    val deviceSettings = deviceSettingsState.toSettingsReadValue()
    val activePackageCount = packagesState.toActivePackageCountReadValue()
    val activeExpenseCount = expenseState.toActiveExpenseCountReadValue()
    // Failures are listed in a fixed order, with device settings first, whichever one failed
    // first.
    val readFailures = buildList {
        if (deviceSettings.hasFailure) add(SettingsReadFailure.DEVICE_SETTINGS)
        if (regularAppointmentTailState.hasFailure) add(SettingsReadFailure.REGULAR_APPOINTMENTS)
        if (activePackageCount.hasFailure) add(SettingsReadFailure.CLIENT_PACKAGES)
        if (activeExpenseCount.hasFailure) add(SettingsReadFailure.EXPENSES)
    }
    // A pending confirmation is kept only while the data it was based on is still fresh and unchanged.
    val disableConfirmation = localState.disableConfirmation?.takeIf { confirmation ->
        when (confirmation) {
            is SettingsDisableConfirmation.ClientPackages -> deviceSettings.isFresh &&
                deviceSettings.value?.areClientPackagesEnabled == true &&
                activePackageCount.isFresh &&
                activePackageCount.value == confirmation.activeCount

            is SettingsDisableConfirmation.Expenses -> deviceSettings.isFresh &&
                deviceSettings.value?.areExpensesEnabled == true &&
                activeExpenseCount.isFresh &&
                activeExpenseCount.value == confirmation.activeCount

            is SettingsDisableConfirmation.RegularAppointments -> deviceSettings.isFresh &&
                deviceSettings.value?.areRegularAppointmentsEnabled == true &&
                regularAppointmentTailState.isFresh &&
                regularAppointmentTailState.value == RegularAppointmentTailCounts(
                    upcomingCount = confirmation.upcomingCount,
                    seriesCount = confirmation.seriesCount,
                )
        }
    }

    // The values are whatever each read last held, so during refreshing or after a failure they
    // can be older data. isLoading and isRefreshing are each true if any one source is in that
    // phase, so both can be true at once: for example, device settings can be refreshing while the
    // expense read is still loading.
    return SettingsUiState(
        preferences = deviceSettings.value,
        activeClientPackageCount = activePackageCount.value,
        activeExpenseCount = activeExpenseCount.value,
        regularAppointmentTailCounts = regularAppointmentTailState.value,
        areDeviceSettingsFresh = deviceSettings.isFresh,
        isClientPackageCountFresh = activePackageCount.isFresh,
        isExpenseCountFresh = activeExpenseCount.isFresh,
        isRegularAppointmentTailCountFresh = regularAppointmentTailState.isFresh,
        isLoading = deviceSettings.isLoading ||
            activePackageCount.isLoading ||
            activeExpenseCount.isLoading ||
            regularAppointmentTailState.isLoading,
        isRefreshing = deviceSettings.isRefreshing ||
            activePackageCount.isRefreshing ||
            activeExpenseCount.isRefreshing ||
            regularAppointmentTailState.isRefreshing,
        readFailures = readFailures,
        mutationInFlight = localState.mutationInFlight,
        disableConfirmation = disableConfirmation,
        writeFailure = localState.writeFailure,
    )
}

/**
 * A Failed device read still yields its previous settings when it had any, so the preferences stay
 * visible alongside the failure.
 */
private fun DeviceSettingsState.toSettingsReadValue(): SettingsReadValue<SettingsPreferences> = when (this) {
    DeviceSettingsState.Loading -> SettingsReadValue.loading()
    is DeviceSettingsState.Ready -> SettingsReadValue.ready(settings.toSettingsPreferences())
    is DeviceSettingsState.Refreshing -> SettingsReadValue.refreshing(previous.toSettingsPreferences())
    is DeviceSettingsState.Failed -> SettingsReadValue.failed(previous?.toSettingsPreferences())
}

private fun DeviceSettings.toSettingsPreferences(): SettingsPreferences = SettingsPreferences(
    areClientPackagesEnabled = areClientPackagesEnabled,
    areRegularAppointmentsEnabled = areRegularAppointmentsEnabled,
    areExpensesEnabled = areExpensesEnabled,
    themeMode = themeMode,
)

private fun AccountingPackagesOverviewUiState.toActivePackageCountReadValue(): SettingsReadValue<Int> = when (this) {
    AccountingPackagesOverviewUiState.Loading -> SettingsReadValue.loading()
    is AccountingPackagesOverviewUiState.Ready -> SettingsReadValue.ready(content.activePackageCount())
    is AccountingPackagesOverviewUiState.Refreshing -> SettingsReadValue.refreshing(previous.activePackageCount())
    is AccountingPackagesOverviewUiState.Failed -> SettingsReadValue.failed(previous?.activePackageCount())
}

/**
 * Counts only packages whose effective state is ACTIVE: two ACTIVE items and one in another state
 * give 2.
 */
private fun AccountingPackagesOverviewProjection.activePackageCount(): Int =
    items.count { it.effectiveState == ClientPackageEffectiveState.ACTIVE }

/**
 * The active expense count is the size of currentActiveExpenses in whichever index the state
 * holds.
 */
private fun ExpenseHistoryReadState.toActiveExpenseCountReadValue(): SettingsReadValue<Int> = when (this) {
    ExpenseHistoryReadState.Loading -> SettingsReadValue.loading()
    is ExpenseHistoryReadState.Ready -> SettingsReadValue.ready(index.currentActiveExpenses.size)
    is ExpenseHistoryReadState.Refreshing -> SettingsReadValue.refreshing(previous.currentActiveExpenses.size)
    is ExpenseHistoryReadState.Failed -> SettingsReadValue.failed(previous?.currentActiveExpenses?.size)
}

/**
 * Has no value and is not fresh, so no disable confirmation can survive while a read is in this
 * state.
 */
internal fun <Value> SettingsReadValue.Companion.loading(): SettingsReadValue<Value> = SettingsReadValue(
    value = null,
    isFresh = false,
    isLoading = true,
    isRefreshing = false,
    hasFailure = false,
)

/**
 * The only one of these four factories that marks a value fresh. buildSettingsUiState keeps a
 * disable confirmation only while its reads are fresh.
 */
internal fun <Value> SettingsReadValue.Companion.ready(value: Value): SettingsReadValue<Value> = SettingsReadValue(
    value = value,
    isFresh = true,
    isLoading = false,
    isRefreshing = false,
    hasFailure = false,
)

/**
 * Keeps the previous value visible but not fresh, so a pending confirmation is dropped as soon as
 * one of its reads starts refreshing.
 */
internal fun <Value> SettingsReadValue.Companion.refreshing(value: Value): SettingsReadValue<Value> = SettingsReadValue(
    value = value,
    isFresh = false,
    isLoading = false,
    isRefreshing = true,
    hasFailure = false,
)

/**
 * The value is null when no earlier read succeeded. Otherwise the state shows old data and a
 * failure at the same time.
 */
internal fun <Value> SettingsReadValue.Companion.failed(value: Value?): SettingsReadValue<Value> = SettingsReadValue(
    value = value,
    isFresh = false,
    isLoading = false,
    isRefreshing = false,
    hasFailure = true,
)
