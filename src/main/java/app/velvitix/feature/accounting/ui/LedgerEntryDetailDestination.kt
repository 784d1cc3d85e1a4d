/*
 * Binds the ledger entry detail route to a shared ClientAccountingPresenter. It activates the
 * presenter for the route's entry, collects its detail state, and masks any state that belongs to
 * another entry with a loading state. The system back press and the screen's back action share one
 * dismiss path. That path clears focus and hides the keyboard, then lets the presenter decide
 * whether the route may finish. Overlay content is drawn over the screen only when the state is
 * Ready.
 */
package app.velvitix.feature.accounting.ui

import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLocale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import app.velvitix.feature.accounting.domain.ClientAccountingRequest
import java.util.UUID

@Composable
fun LedgerEntryDetailDestination(
    presenter: ClientAccountingPresenter,
    routeEntryId: UUID,
    onFinished: () -> Unit,
) {
    // Keyed on routeEntryId, so moving to another entry runs activation again; until the
    // presenter's state catches up, forLedgerRouteOrLoading masks the previous entry's state.
    LaunchedEffect(routeEntryId) {
        presenter.activateLedgerEntryDetail(routeEntryId)
    }

    val routeState = presenter.ledgerEntryDetailState.collectAsStateWithLifecycle()
    val state = forLedgerRouteOrLoading(
        state = routeState.value,
        routeEntryId = routeEntryId,
    )
    val locale = LocalLocale.current.platformLocale
    val context = LocalContext.current
    val use24HourTime = DateFormat.is24HourFormat(context)
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Every captured value is a key, so BackHandler and onBack get one stable lambda that is
    // rebuilt only when one of those values changes.
    val requestDismiss = remember(
        focusManager,
        keyboardController,
        presenter,
        routeEntryId,
        onFinished,
    ) {
        {
            requestDismiss(
                focusManager = focusManager,
                keyboardController = keyboardController,
                presenter = presenter,
                routeEntryId = routeEntryId,
                onFinished = onFinished,
            )
        }
    }
    BackHandler(onBack = requestDismiss)

    LedgerEntryDetailScreen(
        state = state,
        locale = locale,
        is24Hour = use24HourTime,
        onBack = requestDismiss,
        onRetryLoad = presenter::retryLedgerEntryLoad,
        onCorrectAmount = presenter::openLedgerAmountCorrection,
        onReverse = presenter::openLedgerReversalConfirmation,
        onRetryRefresh = presenter::retryLedgerEntryRefresh,
    )
    if (state is LedgerEntryDetailUiState.Ready) {
        // The formatter is rebuilt only when the locale, the entry's zone or the device's 24-hour
        // setting changes; other recompositions reuse it.
        val detailFormatter = remember(locale, state.zoneId, use24HourTime) {
            LedgerEntryDetailFormatter(
                locale = locale,
                zoneId = state.zoneId,
                timeOfDay = systemTimeOfDayFormat(
                    locale = locale,
                    is24Hour = use24HourTime,
                ),
            )
        }
        LedgerEntryDetailOverlayContent(
            state = state,
            formatter = detailFormatter,
            onAmountChange = presenter::updateLedgerCorrectionAmount,
            onSaveCorrection = presenter::saveLedgerAmountCorrection,
            onConfirmReversal = presenter::confirmLedgerReversal,
            onDismiss = presenter::dismissLedgerEntryOverlay,
        )
    }
}

private fun requestDismiss(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    presenter: ClientAccountingPresenter,
    routeEntryId: UUID,
    onFinished: () -> Unit,
) {
    // Focus and the keyboard are released before the presenter is asked, so they go away even when
    // the route does not finish.
    focusManager.clearFocus(force = true)
    keyboardController?.hide()
    // onFinished runs only when the presenter returns true; on false the route stays on screen and
    // this function does nothing more.
    if (presenter.requestLedgerEntryDismiss(routeEntryId)) {
        onFinished()
    }
}

// Shows a loading state while the presenter's state still belongs to another entry.
private fun forLedgerRouteOrLoading(
    state: LedgerEntryDetailUiState,
    routeEntryId: UUID,
): LedgerEntryDetailUiState {
    return when (state) {
        // Inactive becomes Loading for this route, so the screen never receives Inactive.
        LedgerEntryDetailUiState.Inactive -> LedgerEntryDetailUiState.Loading(routeEntryId)
        is LedgerEntryDetailUiState.Loading -> {
            if (state.routeEntryId == routeEntryId) state
            else LedgerEntryDetailUiState.Loading(routeEntryId)
        }
        is LedgerEntryDetailUiState.LoadFailed -> {
            if (state.routeEntryId == routeEntryId) state
            else LedgerEntryDetailUiState.Loading(routeEntryId)
        }
        is LedgerEntryDetailUiState.Ready -> {
            // Ready is matched by comparing its whole request with LedgerEntry(routeEntryId) using
            // ==. For example, Ready for entry A while the route shows B yields Loading(B).
            if (state.content.request == ClientAccountingRequest.LedgerEntry(routeEntryId)) {
                state
            } else {
                LedgerEntryDetailUiState.Loading(routeEntryId)
            }
        }
    }
}
