/*
 * Shows the detail screen for one client id. While composed, it registers that id with the
 * presenter and collects the presenter's detail and action state flows. It narrows each flow to
 * the requested client and passes the result, with saveable tab selections, into
 * ClientDetailScreen. User actions go either to presenter methods or to the navigation callbacks,
 * with clientId bound in. Call and message requests go through the communication launcher, and an
 * unavailable result shows as a snackbar over the screen.
 */
package app.velvitix.feature.clients.ui

import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import app.velvitix.feature.clients.domain.ClientDetailProjection
import app.velvitix.feature.clients.domain.ClientPhoneTarget
import app.velvitix.feature.clients.platform.ClientCommunicationLauncher
import kotlinx.coroutines.launch
import java.util.UUID

@Composable
fun ClientDetailDestination(
    presenter: ClientsPresenter,
    clientId: UUID,
    clientCommunicationLauncher: ClientCommunicationLauncher,
    onBack: () -> Unit,
    onEditClient: (UUID) -> Unit,
    onCreateAppointment: (UUID, Boolean) -> Unit,
    onCreatePayment: (UUID) -> Unit,
    onCreatePackage: (UUID) -> Unit,
    onOpenAppointment: (UUID) -> Unit,
    onExtendSeries: (UUID) -> Unit,
    onOpenLedgerEntry: (UUID) -> Unit,
    onOpenPackage: (UUID) -> Unit,
) {
    // Activation runs on entering composition and whenever presenter or clientId changes; the old
    // pair is deactivated before the new one is activated, so each activate is matched by a
    // deactivate for the same id.
    DisposableEffect(presenter, clientId) {
        presenter.activateClientDetail(clientId)
        onDispose { presenter.deactivateClientDetail(clientId) }
    }
    val detailState by presenter.clientDetailState.collectAsStateWithLifecycle()
    val actionState by presenter.clientDetailActionState.collectAsStateWithLifecycle()
    // The shared flows can still hold another client's state right after switching clients, so
    // forClient maps any mismatched state to Loading for this id instead of showing stale data.
    val clientState = detailState.forClient(clientId)
    val clientActionState = actionState.forClient(clientId)
    // Tabs are stored as enum names so rememberSaveable can restore them after configuration
    // changes; keying on clientId resets both tabs to their defaults when a different client is
    // shown.
    var sectionName by rememberSaveable(clientId) { mutableStateOf(ClientDetailSection.SUMMARY.name) }
    var historySectionName by rememberSaveable(clientId) { mutableStateOf(ClientDetailHistorySection.APPOINTMENTS.name) }
    // Unknown stored names fall back to the default sections through the converters at the end of
    // the file.
    val section = sectionName.toDetailSection()
    val historySection = historySectionName.toHistorySection()
    // This is null while no content is available; only an explicit false counts as disabled, so an
    // unknown state never moves the user off the packages tab.
    val packagesEnabled = clientState.contentOrNull?.areClientPackagesEnabled
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val callFailureMessage = stringResource(R.string.client_detail_call_unavailable)
    val messageFailureMessage = stringResource(R.string.client_detail_message_unavailable)
    // Leave the packages tab once packages turn out to be disabled for this client.
    LaunchedEffect(clientId, packagesEnabled, historySection) {
        val currentPackagesEnabled = packagesEnabled
        // For example, if the packages tab was restored and the content then loads with packages
        // disabled, the history tab switches to appointments; while the value is still null,
        // nothing changes.
        if (currentPackagesEnabled == false && historySection == ClientDetailHistorySection.PACKAGES) {
            historySectionName = ClientDetailHistorySection.APPOINTMENTS.name
        }
    }
    // Declared locally so it can use the remembered coroutine scope and snackbar host state.
    fun launchClientCommunication(
        action: app.velvitix.feature.clients.platform.ClientCommunicationAction,
        target: ClientPhoneTarget,
        failureMessage: String,
    ) {
        when (clientCommunicationLauncher.launch(action, target.value)) {
            app.velvitix.feature.clients.platform.ClientCommunicationLaunchResult.LAUNCHED -> Unit
            app.velvitix.feature.clients.platform.ClientCommunicationLaunchResult.UNAVAILABLE -> {
                scope.launch {
                    // showSnackbar waits while another snackbar is visible, so the current one is
                    // dismissed first; repeated failed taps then show the new message at once
                    // instead of queueing behind long-duration snackbars.
                    snackbarHostState.currentSnackbarData?.dismiss()
                    snackbarHostState.showSnackbar(
                        message = failureMessage,
                        duration = SnackbarDuration.Long,
                        withDismissAction = true,
                    )
                }
            }
        }
    }
    // System back runs the same onBack callback that the screen's own back action uses.
    BackHandler(onBack = onBack)
    Box(Modifier.fillMaxSize()) {
        // Appointment creation receives packagesEnabled == true, so an unknown packages state is
        // passed as false.
        ClientDetailScreen(
            state = clientState,
            actionState = clientActionState,
            selectedSection = section,
            selectedHistorySection = historySection,
            locale = LocalLocale.current.platformLocale,
            is24Hour = DateFormat.is24HourFormat(LocalContext.current),
            onSectionSelected = { sectionName = it.name },
            onHistorySectionSelected = { historySectionName = it.name },
            onBack = onBack,
            onRetry = presenter::retryClientDetail,
            onEditClient = { onEditClient(clientId) },
            onRequestArchive = { presenter.requestClientArchive(clientId) },
            onRestoreClient = { presenter.restoreClient(clientId) },
            onCallClient = { target ->
                launchClientCommunication(
                    action = app.velvitix.feature.clients.platform.ClientCommunicationAction.CALL,
                    target = target,
                    failureMessage = callFailureMessage,
                )
            },
            onMessageClient = { target ->
                launchClientCommunication(
                    action = app.velvitix.feature.clients.platform.ClientCommunicationAction.MESSAGE,
                    target = target,
                    failureMessage = messageFailureMessage,
                )
            },
            onCreateAppointment = { onCreateAppointment(clientId, packagesEnabled == true) },
            onCreatePayment = { onCreatePayment(clientId) },
            onCreatePackage = { onCreatePackage(clientId) },
            onOpenAppointment = onOpenAppointment,
            onExtendSeries = onExtendSeries,
            onOpenLedgerEntry = onOpenLedgerEntry,
            onOpenPackage = onOpenPackage,
            onDismissArchiveConfirmation = presenter::dismissClientArchiveConfirmation,
            onConfirmArchive = presenter::confirmClientArchive,
            onDismissMutationFailure = presenter::dismissClientDetailMutationFailure,
            onRetryAfterMutation = presenter::retryClientDetailAfterMutation,
        )
        // Declared after the screen inside the Box, so it draws above it; safe-drawing insets keep
        // it clear of system bars and cutouts.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(VelvitixSpacing.medium),
        )
    }
}

/**
 * Inactive becomes Loading for this id, and any state whose id differs from clientId also becomes
 * Loading. For example, after moving from client A to client B, a Ready state for A is shown as
 * Loading(B) until the presenter emits B's state.
 */
private fun ClientDetailUiState.forClient(clientId: UUID): ClientDetailUiState = when (this) {
    ClientDetailUiState.Inactive -> ClientDetailUiState.Loading(clientId)
    is ClientDetailUiState.Loading -> if (this.clientId == clientId) this else ClientDetailUiState.Loading(clientId)
    is ClientDetailUiState.Ready -> if (content.client.id == clientId) this else ClientDetailUiState.Loading(clientId)
    is ClientDetailUiState.Refreshing -> if (previous.client.id == clientId) this else ClientDetailUiState.Loading(clientId)
    is ClientDetailUiState.Failed -> if (this.clientId == clientId) {
        // A failure for this client keeps its previous content only if that content belongs to the
        // same client; otherwise previous becomes null.
        copy(previous = previous?.forClientOrNull(clientId))
    } else {
        ClientDetailUiState.Loading(clientId)
    }
    is ClientDetailUiState.NotFound -> if (this@forClient.clientId == clientId) this else ClientDetailUiState.Loading(clientId)
}

/**
 * Returns this projection only when its client id matches; otherwise it returns null.
 */
private fun ClientDetailProjection.forClientOrNull(clientId: UUID): ClientDetailProjection? =
    takeIf { it.client.id == clientId }

/**
 * Action state with no client id is passed through unchanged; only action state tied to a
 * different client is replaced with Idle.
 */
private fun ClientDetailActionUiState.forClient(clientId: UUID): ClientDetailActionUiState =
    if (clientIdOrNull != null && clientIdOrNull != clientId) ClientDetailActionUiState.Idle else this

/**
 * Matches exact enum names only, so any unrecognised saved string maps to SUMMARY.
 */
private fun String.toDetailSection(): ClientDetailSection =
    ClientDetailSection.entries.firstOrNull { it.name == this } ?: ClientDetailSection.SUMMARY

/**
 * Works the same way as the detail-section converter, with APPOINTMENTS as the fallback for
 * unknown names.
 */
private fun String.toHistorySection(): ClientDetailHistorySection =
    ClientDetailHistorySection.entries.firstOrNull { it.name == this } ?: ClientDetailHistorySection.APPOINTMENTS
