/*
 * Hosts the appointment detail screen for one appointment id, driven by a shared presenter. It
 * activates the presenter for that id and collects its state, which is shown as loading until it
 * belongs to this appointment. One-shot navigation effects on the Ready state become caller
 * callbacks only after the presenter confirms, through consumeAppointmentDetailNavigation, that
 * this is the first time they are handled. An optional launch action runs once on fresh data, and
 * the screen then exits. Back, close and every exit go through requestAppointmentDetailDismiss,
 * and onFinished runs only when that call returns true.
 */
package app.velvitix.feature.appointments.ui

import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLocale
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.feature.clients.platform.ClientCommunicationLauncher

import java.util.UUID

/**
 * Each navigation callback runs only after the presenter has consumed the matching effect, and
 * onFinished runs only after the presenter has accepted a dismiss request.
 */
@Composable
fun AppointmentDetailDestination(
    presenter: AppointmentDetailPresenter,
    appointmentId: UUID,
    launchAction: AppointmentDetailLaunchAction? = null,
    launchRequestId: UUID? = null,
    clientCommunicationLauncher: ClientCommunicationLauncher,
    onFinished: () -> Unit,
    onEditAppointment: (appointmentId: UUID, hasLinkedPackage: Boolean) -> Unit,
    onRepeatAppointment: (clientId: UUID, hasPackages: Boolean) -> Unit,
    onAddPayment: (clientId: UUID, appointmentId: UUID) -> Unit,
    onExtendSeries: (appointmentId: UUID) -> Unit,
) {
    // Keyed on presenter and appointmentId, so a new appointment id activates the presenter again.
    LaunchedEffect(presenter, appointmentId) {
        presenter.activateAppointmentDetail(appointmentId)
    }
    val presenterState by presenter.appointmentDetailState.collectAsStateWithLifecycle()
    // From here on the presenter's state only counts when it belongs to appointmentId, so a Ready
    // or failed state left over from another appointment shows as Loading.
    val state = presenterState.forAppointmentOrLoading(appointmentId)
    val readyState = state as? AppointmentDetailUiState.Ready
    // All four casts read the same navigationEffect field, so at most one of edit, repeat,
    // endSeries and dismiss is non-null at a time.
    val edit = readyState?.navigationEffect as? AppointmentDetailNavigationEffect.EditAppointment
    val repeat = readyState?.navigationEffect as? AppointmentDetailNavigationEffect.RepeatAppointment
    val endSeries = readyState?.navigationEffect as? AppointmentDetailNavigationEffect.ExtendSeries
    val dismiss = readyState?.navigationEffect as? AppointmentDetailNavigationEffect.Dismiss
    val platformLocale = LocalLocale.current.platformLocale
    val is24Hour = DateFormat.is24HourFormat(LocalContext.current)
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val unavailableMessage = stringResource(R.string.appointment_detail_call_unavailable)
    // The three launch flags survive configuration changes. They reset when appointmentId or
    // launchRequestId changes, so a new request for the same appointment starts over.
    var launchActionStarted by rememberSaveable(appointmentId, launchRequestId) { mutableStateOf(false) }
    var launchOverlayObserved by rememberSaveable(appointmentId, launchRequestId) { mutableStateOf(false) }
    var launchExitRequested by rememberSaveable(appointmentId, launchRequestId) { mutableStateOf(false) }

    // Runs the requested launch action once on fresh data, then leaves the screen once it has been handled.
    LaunchedEffect(
        presenter,
        appointmentId,
        launchAction,
        launchRequestId,
        state,
        launchActionStarted,
        launchOverlayObserved,
        launchExitRequested,
    ) {
        // Without both an action and a request id there is nothing to run, and once an exit has
        // been requested the effect stops reacting to further state changes.
        if (launchAction == null || launchRequestId == null || launchExitRequested) return@LaunchedEffect
        val ready = readyState ?: return@LaunchedEffect
        // This is recorded before the freshness check, so an overlay opened by the launch action
        // still counts when it shows up in a stale read.
        if (ready.overlay != AppointmentDetailOverlay.None) launchOverlayObserved = true
        // Waits for fresh data so that the availability flags below match the current appointment.
        if (!ready.isReadFresh) return@LaunchedEffect
        if (!launchActionStarted) {
            // The action only starts when no operation is running and no overlay is open.
            // Otherwise the else branch marks it started without calling it, so a busy screen
            // skips the action.
            if (
                ready.operation == AppointmentDetailOperation.IDLE &&
                ready.overlay == AppointmentDetailOverlay.None
            ) {
                // For example, CANCEL on an appointment whose actions report canCancel false makes
                // available false. No presenter call is made, and the screen tries to leave right
                // away.
                val available = when (launchAction) {
                    AppointmentDetailLaunchAction.CONFIRM -> ready.content.actions.canConfirm
                    AppointmentDetailLaunchAction.COMPLETE -> ready.content.actions.canComplete
                    AppointmentDetailLaunchAction.CANCEL -> ready.content.actions.canCancel
                    AppointmentDetailLaunchAction.END_SERIES -> ready.content.actions.canEndSeries
                }
                if (ready.actionsEnabled && available) {
                    when (launchAction) {
                        AppointmentDetailLaunchAction.CONFIRM -> presenter.confirmRequestedAppointment()
                        AppointmentDetailLaunchAction.COMPLETE -> presenter.openAppointmentCompletionCheckout()
                        AppointmentDetailLaunchAction.CANCEL -> presenter.openAppointmentCancellationConfirmation()
                        AppointmentDetailLaunchAction.END_SERIES -> presenter.openAppointmentEndSeriesConfirmation()
                    }
                }
                // The flag is set before any exit attempt, so later runs of this effect never call
                // the action a second time.
                launchActionStarted = true
                // If the action could not run and the presenter refuses to dismiss, the screen
                // stays open. Later runs then go through the else-if branch below.
                if ((!ready.actionsEnabled || !available) &&
                    presenter.requestAppointmentDetailDismiss(appointmentId)
                ) {
                    launchExitRequested = true
                    onFinished()
                }
            } else {
                // The action is dropped while the screen is busy. Later runs go through the
                // completion check below, once the screen is idle and has no overlay.
                launchActionStarted = true
            }
        } else if (
            ready.operation == AppointmentDetailOperation.IDLE &&
            ready.overlay == AppointmentDetailOverlay.None
        ) {
            // The action counts as done when the status has reached its target or when an overlay
            // was seen and has since closed. For example, COMPLETE opens checkout and sets
            // launchOverlayObserved. If the user dismisses checkout, completed becomes true even
            // though the status is still not COMPLETED. END_SERIES depends only on the overlay.
            val completed = when (launchAction) {
                AppointmentDetailLaunchAction.CONFIRM ->
                    ready.content.appointment.status != AppointmentStatus.REQUESTED || launchOverlayObserved
                AppointmentDetailLaunchAction.COMPLETE ->
                    ready.content.appointment.status == AppointmentStatus.COMPLETED || launchOverlayObserved
                AppointmentDetailLaunchAction.CANCEL ->
                    ready.content.appointment.status == AppointmentStatus.CANCELLED || launchOverlayObserved
                AppointmentDetailLaunchAction.END_SERIES -> launchOverlayObserved
            }
            // If the presenter refuses, nothing is recorded, so the next state change tries the
            // dismiss again.
            if (completed && presenter.requestAppointmentDetailDismiss(appointmentId)) {
                launchExitRequested = true
                onFinished()
            }
        }
    }

    LaunchedEffect(presenter, appointmentId, edit) {
        // Edit requires a Ready state whose effect targets this appointment. Consuming it returns
        // true at most once, which keeps a restarted effect from navigating twice.
        val ready = readyState?.takeIf { edit?.appointmentId == appointmentId } ?: return@LaunchedEffect
        if (presenter.consumeAppointmentDetailNavigation(appointmentId)) {
            // hasLinkedPackage is true when client packages are enabled, a package is planned for
            // the appointment, or a package usage is linked to it.
            onEditAppointment(
                appointmentId,
                ready.content.areClientPackagesEnabled ||
                    ready.content.appointment.plannedPackageId != null ||
                    ready.content.linkedUsage != null,
            )
        }
    }
    LaunchedEffect(presenter, appointmentId, repeat) {
        val ready = readyState ?: return@LaunchedEffect
        // The client id comes from the effect itself rather than from the loaded content.
        val repeatEffect = repeat?.takeIf { it.appointmentId == appointmentId } ?: return@LaunchedEffect
        if (presenter.consumeAppointmentDetailNavigation(appointmentId)) {
            onRepeatAppointment(
                repeatEffect.clientId,
                ready.content.areClientPackagesEnabled ||
                    ready.content.appointment.plannedPackageId != null ||
                    ready.content.linkedUsage != null,
            )
        }
    }
    // Only the effect's appointment id is checked here, and onExtendSeries receives this
    // destination's id.
    LaunchedEffect(presenter, appointmentId, endSeries) {
        if (readyState == null || endSeries?.appointmentId != appointmentId) return@LaunchedEffect
        if (presenter.consumeAppointmentDetailNavigation(appointmentId)) {
            onExtendSeries(appointmentId)
        }
    }
    // Closing the screen needs two things: the effect must be consumed, and the presenter must
    // then accept the dismiss. If consume fails, no dismiss is requested.
    LaunchedEffect(presenter, appointmentId, dismiss) {
        if (readyState == null || dismiss?.appointmentId != appointmentId) return@LaunchedEffect
        if (
            presenter.consumeAppointmentDetailNavigation(appointmentId) &&
            presenter.requestAppointmentDetailDismiss(appointmentId)
        ) {
            onFinished()
        }
    }
    // Back and the close callback share this path, so the presenter can keep the screen open, for
    // example while an overlay or operation is active.
    fun requestDismiss() {
        if (presenter.requestAppointmentDetailDismiss(appointmentId)) {
            onFinished()
        }
    }
    BackHandler(onBack = ::requestDismiss)
    Box(modifier = Modifier.fillMaxSize()) {
        // Most callbacks forward to the presenter. onAddPayment first checks that the Ready state
        // belongs to this appointment, so a tap while that appointment is still loading does
        // nothing.
        AppointmentDetailScreen(
            state = state,
            platformLocale = platformLocale,
            is24Hour = is24Hour,
            callbacks = AppointmentDetailCallbacks(
                onClose = ::requestDismiss,
                onRetryLoad = presenter::retryAppointmentDetailLoad,
                onRetryCommittedRefresh = presenter::retryAppointmentDetailRefresh,
                onRequestEdit = presenter::requestAppointmentDetailEdit,
                onRepeatAppointment = presenter::requestAppointmentDetailRepeat,
                onCallClient = AppointmentCallAction(
                    launcher = clientCommunicationLauncher,
                    scope = scope,
                    snackbarHostState = snackbarHostState,
                    callFailureMessage = unavailableMessage,
                ),
                onAddPayment = {
                    readyState
                        ?.takeIf { ready -> ready.appointmentId == appointmentId }
                        ?.let { onAddPayment(it.content.client.id, appointmentId) }
                },
                onConfirmRequested = presenter::confirmRequestedAppointment,
                onOpenCompletionCheckout = presenter::openAppointmentCompletionCheckout,
                onOpenCancellationConfirmation = presenter::openAppointmentCancellationConfirmation,
                onOpenPackagePlanPicker = presenter::openAppointmentPackagePlanPicker,
                onRemovePackagePlan = presenter::removeAppointmentPackagePlan,
                onCompletionOptionSelected = presenter::selectAppointmentCompletionOption,
                onCompletionPriceChanged = presenter::updateAppointmentCompletionPrice,
                onCompletionPackageSelected = presenter::selectAppointmentCompletionPackage,
                onSubmitCompletion = presenter::submitAppointmentCompletion,
                onCancellationConfirmed = { option -> presenter.confirmAppointmentCancellation(option) },
                onReopenConfirmed = presenter::confirmAppointmentReopen,
                onPackagePlanSelected = presenter::selectAppointmentPackagePlan,
                onSavePackagePlan = presenter::saveAppointmentPackagePlan,
                onOpenEndSeriesConfirmation = presenter::openAppointmentEndSeriesConfirmation,
                onEndSeriesConfirmed = presenter::confirmAppointmentEndSeries,
                onExtendSeries = presenter::requestAppointmentExtendSeries,
                onDismissOverlay = presenter::dismissAppointmentDetailOverlay,
                onRetryMutation = presenter::retryAppointmentDetailMutation,
            ),
        )
        // Shows messages from AppointmentCallAction, such as the call-unavailable text, kept
        // inside the safe drawing insets at the bottom of the screen.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(VelvitixSpacing.medium),
        )
    }
}

/** Treats an inactive state, or a state for another appointment, as loading [appointmentId]. */
private fun AppointmentDetailUiState.forAppointmentOrLoading(
    appointmentId: UUID,
): AppointmentDetailUiState = when (this) {
    // Inactive becomes Loading for the requested id. Every other state passes through only when
    // its id matches; for example, Ready for appointment A while this destination shows B becomes
    // Loading(B).
    AppointmentDetailUiState.Inactive -> AppointmentDetailUiState.Loading(appointmentId)
    is AppointmentDetailUiState.Loading -> takeIf { it.appointmentId == appointmentId }
        ?: AppointmentDetailUiState.Loading(appointmentId)

    is AppointmentDetailUiState.LoadFailed -> takeIf { it.appointmentId == appointmentId }
        ?: AppointmentDetailUiState.Loading(appointmentId)

    is AppointmentDetailUiState.Ready -> takeIf { it.appointmentId == appointmentId }
        ?: AppointmentDetailUiState.Loading(appointmentId)
}
