package app.velvitix.app.navigation

import androidx.navigation3.runtime.NavKey
import app.velvitix.R
import app.velvitix.core.common.id.toUuidOrNull
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.feature.accounting.ui.AccountingFeatureVisibilityState
import app.velvitix.feature.appointments.ui.AppointmentEditorClientChangeHandoff
import app.velvitix.feature.appointments.ui.AppointmentEditorClientChangeRequest
import java.util.UUID

/**
 * True only when actions are enabled and the loaded visibility turns expenses on. A null
 * visibility counts as disabled.
 */
private val AccountingFeatureVisibilityState.canUseExpenses: Boolean
    get() = featureActionsEnabled && visibilityOrNull?.areExpensesEnabled == true

/**
 * Any state other than Failed shows the loading text.
 */
private val AccountingFeatureVisibilityState.pendingMessageRes: Int
    get() =
        if (this is AccountingFeatureVisibilityState.Failed) {
            R.string.accounting_error_message
        } else {
            R.string.accounting_loading
        }

private val AccountingFeatureVisibilityState.retryActionRes: Int?
    get() =
        if (this is AccountingFeatureVisibilityState.Failed) {
            R.string.accounting_retry_action
        } else {
            null
        }

/**
 * A retry callback is given only in the Failed state. Otherwise it is null, matching
 * retryActionRes.
 */
private fun AccountingFeatureVisibilityState.retryAction(retry: () -> Unit): (() -> Unit)? =
    retry.takeIf { this is AccountingFeatureVisibilityState.Failed }

/**
 * The day comes from the zone current at call time. If startOfDayOrNull gives null, the route has
 * no day but still marks hasInitialScheduleDate as true.
 */
private fun ScheduleDate.appointmentRoute(
    clientId: String,
    zoneIdProvider: ZoneIdProvider,
    allowsPackageBilling: Boolean,
    allowsSeriesCreation: Boolean,
    initialStartEpochMillis: Long? = null,
): NewAppointmentForClientRoute =
    NewAppointmentForClientRoute(
        clientId = clientId,
        allowsPackageBilling = allowsPackageBilling,
        allowsSeriesCreation = allowsSeriesCreation,
        selectedDayEpochMillis = startOfDayOrNull(zoneId = zoneIdProvider.currentZoneId())?.toEpochMilli(),
        hasInitialScheduleDate = true,
        initialStartEpochMillis = initialStartEpochMillis,
    )

/**
 * When replaceCurrent reports false, the route is pushed instead, so the navigation request is
 * never dropped.
 */
private fun VelvitixNavigator.replaceCurrentOrNavigate(route: NavKey) {
    if (!replaceCurrent(route)) {
        navigate(route)
    }
}

/**
 * UUIDs become strings so they fit the route key. requestOrNull parses them back, and gives null
 * if a key holds a malformed id.
 */
private fun AppointmentEditorClientChangeRequest.pickerRoute(
    allowsPackageBilling: Boolean,
    allowsSeriesCreation: Boolean,
): AppointmentClientChangePickerRoute =
    AppointmentClientChangePickerRoute(
        changeId = changeId.toString(),
        sourceClientId = sourceClientId.toString(),
        createAppointmentId = createAppointmentId.toString(),
        allowsPackageBilling = allowsPackageBilling,
        allowsSeriesCreation = allowsSeriesCreation,
    )

/**
 * Carries the same ids and flags forward, so the new-client screen can rebuild the same request.
 */
private fun AppointmentClientChangePickerRoute.newClientRoute(): AppointmentClientChangeNewClientRoute =
    AppointmentClientChangeNewClientRoute(
        changeId = changeId,
        sourceClientId = sourceClientId,
        createAppointmentId = createAppointmentId,
        allowsPackageBilling = allowsPackageBilling,
        allowsSeriesCreation = allowsSeriesCreation,
    )

private fun AppointmentClientChangePickerRoute.requestOrNull(): AppointmentEditorClientChangeRequest? =
    clientChangeRequestOrNull(
        changeId = changeId,
        sourceClientId = sourceClientId,
        createAppointmentId = createAppointmentId,
    )

private fun AppointmentClientChangeNewClientRoute.requestOrNull(): AppointmentEditorClientChangeRequest? =
    clientChangeRequestOrNull(
        changeId = changeId,
        sourceClientId = sourceClientId,
        createAppointmentId = createAppointmentId,
    )

// Null when any of the ids is not a valid UUID.
private fun clientChangeRequestOrNull(
    changeId: String,
    sourceClientId: String,
    createAppointmentId: String,
): AppointmentEditorClientChangeRequest? =
    AppointmentEditorClientChangeRequest(
        changeId = changeId.toUuidOrNull() ?: return null,
        sourceClientId = sourceClientId.toUuidOrNull() ?: return null,
        createAppointmentId = createAppointmentId.toUuidOrNull() ?: return null,
    )

private fun AppointmentEditorClientChangeHandoff.targetRoute(
    allowsPackageBilling: Boolean,
    allowsSeriesCreation: Boolean,
): AppointmentClientChangeTargetRoute =
    AppointmentClientChangeTargetRoute(
        changeId = changeId.toString(),
        sourceClientId = sourceClientId.toString(),
        targetClientId = targetClientId.toString(),
        createAppointmentId = createAppointmentId.toString(),
        allowsPackageBilling = allowsPackageBilling,
        allowsSeriesCreation = allowsSeriesCreation,
    )

/**
 * Returns null if any id fails to parse as a UUID. The first failing id exits before the handoff
 * is built.
 */
private fun AppointmentClientChangeTargetRoute.handoffOrNull(): AppointmentEditorClientChangeHandoff? =
    AppointmentEditorClientChangeHandoff(
        changeId = changeId.toUuidOrNull() ?: return null,
        sourceClientId = sourceClientId.toUuidOrNull() ?: return null,
        targetClientId = targetClientId.toUuidOrNull() ?: return null,
        createAppointmentId = createAppointmentId.toUuidOrNull() ?: return null,
    )

/**
 * The day and flags are copied from the picker route, so the target keeps the context the picker
 * was opened with.
 */
private fun TodayClientAction.targetRoute(
    clientId: UUID,
    source: TodayClientActionPickerRoute,
): NavKey =
    targetRoute(
        clientId = clientId,
        selectedDayEpochMillis = source.selectedDayEpochMillis,
        allowsPackageBilling = source.allowsPackageBilling,
        allowsSeriesCreation = source.allowsSeriesCreation,
    )

private fun TodayClientAction.targetRoute(
    clientId: UUID,
    source: TodayClientActionNewClientRoute,
): NavKey =
    targetRoute(
        clientId = clientId,
        selectedDayEpochMillis = source.selectedDayEpochMillis,
        allowsPackageBilling = source.allowsPackageBilling,
        allowsSeriesCreation = source.allowsSeriesCreation,
    )

/**
 * Only APPOINTMENT uses the day and the two flags. PAYMENT and PACKAGE routes carry just the
 * client id. The when is an expression, so a new enum value must be handled here before this
 * compiles.
 */
private fun TodayClientAction.targetRoute(
    clientId: UUID,
    selectedDayEpochMillis: Long?,
    allowsPackageBilling: Boolean,
    allowsSeriesCreation: Boolean,
): NavKey =
    when (this) {
        TodayClientAction.APPOINTMENT -> NewAppointmentForClientRoute(
            clientId = clientId.toString(),
            allowsPackageBilling = allowsPackageBilling,
            allowsSeriesCreation = allowsSeriesCreation,
            selectedDayEpochMillis = selectedDayEpochMillis,
            hasInitialScheduleDate = true,
        )
        TodayClientAction.PAYMENT -> NewPaymentForClientRoute(clientId = clientId.toString())
        TodayClientAction.PACKAGE -> NewPackageForClientRoute(clientId = clientId.toString())
    }
