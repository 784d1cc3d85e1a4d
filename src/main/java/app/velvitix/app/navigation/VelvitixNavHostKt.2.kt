package app.velvitix.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velvitix.core.common.id.toUuidOrNull
import app.velvitix.feature.accounting.ui.ClientAccountingPresenter
import app.velvitix.feature.accounting.ui.GeneralPaymentEditorDestination
import app.velvitix.feature.appointments.ui.AppointmentEditorPresenter
import app.velvitix.feature.packages.ui.ClientPackageEditorDestination
import app.velvitix.feature.packages.ui.ClientPackagesPresenter
import app.velvitix.feature.packages.ui.GeneralClientPackageEditorDestination
import java.util.UUID
import kotlin.reflect.KFunction0

@Composable
private fun NewPaymentRouteEntry(
    presenter: ClientAccountingPresenter,
    navigator: VelvitixNavigator,
    route: NewPaymentRoute,
) {
    // The picker is opened with the payment action, so a client chosen there is applied to this
    // payment editor.
    GeneralPaymentEditorDestination(
        presenter = presenter,
        onPickClient = { navigator.navigate(AccountingClientPickerRoute(AccountingClientPickerAction.PAYMENT.rawValue)) },
        onBack = navigator::goBack,
    )
}

@Composable
private fun NewPackageForClientRouteEntry(
    navigator: VelvitixNavigator,
    presenter: ClientPackagesPresenter,
    state: State<AccountingFeatureVisibilityState>,
    retry: KFunction0<Unit>,
    appointmentEditorPresenter: AppointmentEditorPresenter,
    route: NewPackageForClientRoute,
) {
    val clientId = route.clientId.toUuidOrNull()
    // Stays null when the route has no appointment id, so only a present but unparsable id counts
    // as invalid below; a parsed id later links the saved package to that appointment before the
    // editor closes.
    val createAppointmentId = route.createAppointmentId?.toUuidOrNull()
    // An unparsable client id or appointment id shows the not-found placeholder instead of the editor.
    if (clientId == null || route.createAppointmentId != null && createAppointmentId == null) {
        PendingClientDestination(
            titleRes = app.velvitix.R.string.package_editor_title,
            onBack = { navigator.goBack() },
            textRes = app.velvitix.R.string.package_editor_not_found,
        )
        // Returning early means the editor session is never collected and no gate is shown for a
        // malformed route.
        return
    }
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest session.
    val session by presenter.clientPackageEditorState.collectAsStateWithLifecycle()
    // Reading state.value here subscribes this entry to visibility changes, so access is
    // recomputed whenever the feature state changes.
    val access = state.value.routeAccess(AccountingOptionalFeature.PACKAGES)
    // Callbacks are remembered per presenter and client id, so they stay the same across
    // recompositions and are rebuilt only when the client changes.
    AccountingOptionalRouteGate(
        access = access,
        clientId = clientId,
        onActivate = remember(presenter, clientId) {
            { presenter.activateNewClientPackageEditor(clientId) }
        },
        ownsSession = remember(presenter, clientId) {
            { presenter.ownsClientPackageEditorSession(clientId) }
        },
        onDismissError = presenter::clearClientPackageEditorError,
        session = session,
        onClose = remember(presenter, clientId) {
            { presenter.requestClientPackageEditorDismiss(clientId) }
        },
        onBack = { navigator.goBack() },
        onPending = { onBack ->
            PendingClientDestination(
                titleRes = app.velvitix.R.string.package_editor_title,
                onBack = onBack,
                textRes = state.value.pendingMessageRes,
                actionTextRes = state.value.retryActionRes,
                onAction = state.value.retryAction(retry),
            )
        },
        content = { onFinished ->
            ClientPackageEditorDestination(
                presenter = presenter,
                clientId = clientId,
                onBack = onFinished,
                onSaved = { packageId ->
                    createAppointmentId?.let { appointmentId ->
                        appointmentEditorPresenter.acceptCreatedAppointmentPackage(clientId, appointmentId, packageId)
                    }
                    onFinished()
                },
            )
        },
    )
}

@Composable
private fun NewPackageRouteEntry(
    presenter: ClientPackagesPresenter,
    navigator: VelvitixNavigator,
    state: State<AccountingFeatureVisibilityState>,
    retry: KFunction0<Unit>,
    route: NewPackageRoute,
) {
    val session by presenter.clientPackageEditorState.collectAsStateWithLifecycle()
    val access = state.value.routeAccess(AccountingOptionalFeature.PACKAGES)
    // The general editor has no client, so Unit stands in as the key and the presenter's
    // general-editor activate, own and dismiss methods replace the per-client ones.
    AccountingOptionalRouteGate(
        access = access,
        clientId = Unit,
        onActivate = presenter::activateGeneralPackageEditor,
        ownsSession = presenter::ownsGeneralPackageEditorSession,
        onDismissError = presenter::clearClientPackageEditorError,
        session = session,
        onClose = presenter::requestGeneralPackageEditorDismiss,
        onBack = { navigator.goBack() },
        onPending = { onBack ->
            PendingClientDestination(
                titleRes = app.velvitix.R.string.package_editor_title,
                onBack = onBack,
                textRes = state.value.pendingMessageRes,
                actionTextRes = state.value.retryActionRes,
                onAction = state.value.retryAction(retry),
            )
        },
        content = { onFinished ->
            GeneralClientPackageEditorDestination(
                presenter = presenter,
                onPickClient = remember(state, navigator) {
                    { navigator.openAccountingPickerIfAllowed(state, AccountingClientPickerAction.SALE) }
                },
                onBack = onFinished,
                onSaved = remember(onFinished) { { _: UUID -> onFinished() } },
            )
        },
    )
}
