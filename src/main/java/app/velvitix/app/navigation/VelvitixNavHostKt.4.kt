package app.velvitix.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation3.runtime.EntryProviderScope
import androidx.navigation3.runtime.NavKey
import app.velvitix.R
import app.velvitix.core.common.id.toUuidOrNull
import app.velvitix.feature.appointments.ui.AppointmentDetailDestination
import app.velvitix.feature.appointments.ui.AppointmentDetailPresenter
import app.velvitix.feature.appointments.ui.appointmentDetailLaunchRequestOrNull
import app.velvitix.feature.clients.platform.ClientCommunicationLauncher
import app.velvitix.feature.expenses.ui.ExpenseCreateDestination
import app.velvitix.feature.expenses.ui.ExpensePresenter

/**
 * Registers the new-expense entry behind the accounting feature gate for expenses.
 */
@Suppress("LongParameterList")
private fun EntryProviderScope<NavKey>.accountingGraph(
    navigator: VelvitixNavigator,
    presenter: ExpensePresenter,
    accountingFeatureVisibilityState: State<AccountingFeatureVisibilityState>,
    retryAccountingFeatureVisibility: () -> Unit,
) {
    // Delegated read: every use below reads the State's current value, so the gate and the pending
    // screen follow visibility changes.
    val accountingVisibilityState by accountingFeatureVisibilityState
    entry<NewExpenseRoute> {
        // Collected before the gate decides, so the state is handed to the gate even while the
        // route is blocked.
        val expenseCreateState by presenter.expenseCreateState.collectAsStateWithLifecycle()
        // Arguments are positional, so their order must match the gate's parameter list.
        AccountingOptionalRouteGate(
            accountingVisibilityState.routeAccess(AccountingOptionalFeature.EXPENSES),
            Unit,
            presenter::startExpenseCreate,
            presenter::stopExpenseCreate,
            presenter::resetExpenseCreate,
            expenseCreateState,
            presenter::discardExpenseCreate,
            { navigator.goBack() },
            {
                // Uses the back action the gate supplies rather than calling the navigator
                // directly.
                PendingClientDestination(
                    titleRes = R.string.expense_create_title,
                    onBack = it,
                    pendingMessageRes = accountingVisibilityState.pendingMessageRes,
                    retryActionRes = accountingVisibilityState.retryActionRes,
                    onRetry = accountingVisibilityState.retryAction(retryAccountingFeatureVisibility),
                )
            },
            { onBack ->
                ExpenseCreateDestination(
                    presenter = presenter,
                    onBack = onBack,
                    onSaved = { onBack() },
                )
            },
        )
    }
}

/**
 * The schedulingReturn flag is passed on to the edit, new-for-client and extend-series routes, but
 * not to the payment route.
 */
private fun EntryProviderScope<NavKey>.appointmentDetailEntry(
    navigator: VelvitixNavigator,
    presenter: AppointmentDetailPresenter,
    clientCommunicationLauncher: ClientCommunicationLauncher,
    schedulingReturn: Boolean,
) {
    entry<AppointmentDetailRoute> { route ->
        val appointmentId = route.appointmentId.toUuidOrNull()
        // The launch request may be null, and then no launch action or request id reaches the
        // screen.
        val launchRequest = appointmentDetailLaunchRequestOrNull(
            rawAction = route.launchActionRawValue,
            requestId = route.launchRequestId,
        )
        // A malformed appointment id shows a not-found screen with no retry instead of failing.
        if (appointmentId == null) {
            PendingClientDestination(
                titleRes = R.string.appointment_detail_title,
                onBack = { navigator.goBack() },
                pendingMessageRes = R.string.appointment_detail_not_found_message,
            )
        } else {
            AppointmentDetailDestination(
                presenter = presenter,
                appointmentId = appointmentId,
                launchAction = launchRequest?.action,
                launchRequestId = launchRequest?.requestId,
                clientCommunicationLauncher = clientCommunicationLauncher,
                onBack = { navigator.goBack() },
                onEdit = { editAppointmentId, forSeries ->
                    navigator.navigate(
                        EditAppointmentRoute(
                            editAppointmentId.toString(),
                            forSeries,
                            schedulingReturn,
                        ),
                    )
                },
                onCreateAppointmentForClient = { clientId, forSeries ->
                    navigator.navigate(
                        NewAppointmentForClientRoute(
                            clientId.toString(),
                            forSeries,
                            schedulingReturn,
                        ),
                    )
                },
                onCreatePaymentForClient = { clientId, appointmentId ->
                    navigator.navigate(
                        NewPaymentForClientRoute(
                            clientId.toString(),
                            appointmentId.toString(),
                        ),
                    )
                },
                onExtendSeries = { editAppointmentId ->
                    navigator.navigate(
                        ExtendAppointmentSeriesRoute(
                            editAppointmentId.toString(),
                            schedulingReturn,
                        ),
                    )
                },
            )
        }
    }
}

// Shown by the package detail route gate while the accounting features are not available.
@Composable
private fun PackageDetailPendingContent(
    accountingFeatureVisibilityState: State<AccountingFeatureVisibilityState>,
    retryAccountingFeatureVisibility: () -> Unit,
    onBack: () -> Unit,
) {
    // Same delegated read as the accounting graph, so the retry label and action track the latest
    // visibility state.
    val accountingVisibilityState by accountingFeatureVisibilityState
    PendingClientDestination(
        titleRes = R.string.package_detail_title,
        onBack = onBack,
        pendingMessageRes = accountingVisibilityState.pendingMessageRes,
        retryActionRes = accountingVisibilityState.retryActionRes,
        onRetry = accountingVisibilityState.retryAction(retryAccountingFeatureVisibility),
    )
}
