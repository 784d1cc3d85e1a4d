/*
 * Composable hosts for the payment editor, one general and one tied to a client route, both driven
 * by the presenter's single shared paymentEditorState. Each activates the editor, passes the
 * shared state through a filter that turns any state belonging to another editor session into
 * Loading, and renders the screen plus an overlay when Ready. The route finishes in two ways: a
 * Ready state carrying a savedEntryId is offered back to the presenter, or close and back run a
 * dismissal request. onFinished runs only when the presenter answers true.
 */
package app.velvitix.feature.accounting.ui

import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLocale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import app.velvitix.feature.accounting.domain.ClientAccountingRequest
import java.util.Locale
import java.util.UUID

/** Hosts the general payment editor and finishes once a save is consumed or a dismissal is accepted. */
@Composable
fun GeneralPaymentEditorDestination(
    presenter: ClientAccountingPresenter,
    onOpenClientPicker: () -> Unit,
    onFinished: () -> Unit,
) {
    // Keyed on Unit, so activation runs once when this destination enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { presenter.activateGeneralPaymentEditor() }

    val editorState by presenter.paymentEditorState.collectAsStateWithLifecycle()
    // The shared state may still hold a client-specific session, so a non-general Ready state is
    // shown as Loading here.
    val state = editorState.forGeneralOrLoading()
    val locale = LocalLocale.current.platformLocale
    val context = LocalContext.current
    val is24Hour = DateFormat.is24HourFormat(context)
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Null unless the state is Ready with a completed save; a change of this value restarts the
    // effect below.
    val savedEntryId = (state as? PaymentEditorUiState.Ready)?.savedEntryId

    LaunchedEffect(savedEntryId) {
        // Finishes only when the presenter reports that this call consumed the save.
        if (savedEntryId != null && presenter.consumeGeneralPaymentSave(savedEntryId)) {
            onFinished()
        }
    }

    // Remembered so onClose and BackHandler share one lambda until a key changes; focus is cleared
    // and the keyboard hidden even when the presenter refuses the dismissal.
    val requestDismiss = remember(focusManager, keyboardController, presenter, onFinished) {
        {
            focusManager.clearFocus(force = true)
            keyboardController?.hide()
            if (presenter.requestGeneralPaymentDismiss()) onFinished()
            // Explicit Unit pins the lambda's type to () -> Unit so it can be passed as onClose.
            Unit
        }
    }

    // The system back action takes the same dismissal path as the close button.
    BackHandler { requestDismiss() }

    PaymentEditorScreen(
        state = state,
        locale = locale,
        is24Hour = is24Hour,
        onClose = requestDismiss,
        onRetryLoad = presenter::retryPaymentEditorLoad,
        onAmountChange = presenter::updatePaymentAmount,
        onOpenDatePicker = presenter::openPaymentDatePicker,
        onOpenContextPicker = presenter::openPaymentContextPicker,
        onNoteChange = presenter::updatePaymentNote,
        onSave = presenter::savePayment,
        onRetryRefresh = presenter::retryPaymentRefresh,
        onOpenClientPicker = onOpenClientPicker,
    )

    // Composed after the screen so it draws above it; it renders nothing unless the state is
    // Ready.
    PaymentEditorOverlayForState(state, locale, is24Hour, presenter)
}

/**
 * Hosts the payment editor for [clientId], optionally bound to [fixedAppointmentId], and finishes once a save
 * is consumed or a dismissal is accepted.
 */
@Composable
fun PaymentEditorDestination(
    presenter: ClientAccountingPresenter,
    clientId: UUID,
    fixedAppointmentId: UUID? = null,
    onFinished: () -> Unit,
) {
    // Re-activates whenever the client or the fixed appointment of the route changes.
    LaunchedEffect(clientId, fixedAppointmentId) {
        presenter.activatePaymentEditor(clientId, fixedAppointmentId)
    }

    val routeState by presenter.paymentEditorState.collectAsStateWithLifecycle()
    // For example, a Ready state for client A shown on a route for client B appears as Loading(B,
    // fixedAppointmentId) until the presenter emits a matching state.
    val state = routeState.forRouteOrLoading(clientId, fixedAppointmentId)
    val locale = LocalLocale.current.platformLocale
    val context = LocalContext.current
    val is24Hour = DateFormat.is24HourFormat(context)
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val savedEntryId = (state as? PaymentEditorUiState.Ready)?.savedEntryId

    // The route arguments are keys, so a new route checks its save again even when the saved id is
    // unchanged.
    LaunchedEffect(clientId, fixedAppointmentId, savedEntryId) {
        if (savedEntryId != null && presenter.consumePaymentSave(clientId, savedEntryId, fixedAppointmentId)) {
            onFinished()
        }
    }

    // Same dismissal steps as the general editor, but the presenter is told which client and
    // appointment are being dismissed.
    val requestDismiss = remember(focusManager, keyboardController, presenter, clientId, fixedAppointmentId, onFinished) {
        {
            focusManager.clearFocus(force = true)
            keyboardController?.hide()
            if (presenter.requestPaymentDismiss(clientId, fixedAppointmentId)) onFinished()
            Unit
        }
    }

    BackHandler { requestDismiss() }

    PaymentEditorScreen(
        state = state,
        locale = locale,
        is24Hour = is24Hour,
        onClose = requestDismiss,
        onRetryLoad = presenter::retryPaymentEditorLoad,
        onAmountChange = presenter::updatePaymentAmount,
        onOpenDatePicker = presenter::openPaymentDatePicker,
        onOpenContextPicker = presenter::openPaymentContextPicker,
        onNoteChange = presenter::updatePaymentNote,
        onSave = presenter::savePayment,
        onRetryRefresh = presenter::retryPaymentRefresh,
    )

    PaymentEditorOverlayForState(state, locale, is24Hour, presenter)
}

/**
 * Builds a formatter from the Ready state and wires the overlay's date, time and context
 * selections and its dismissal to the presenter.
 */
@Composable
private fun PaymentEditorOverlayForState(
    state: PaymentEditorUiState,
    locale: Locale,
    is24Hour: Boolean,
    presenter: ClientAccountingPresenter,
) {
    val ready = state as? PaymentEditorUiState.Ready ?: return
    // Rebuilt only when the zone, the locale or the clock style changes.
    val formatter = remember(ready.zoneId, locale, is24Hour) {
        PaymentEditorFormatter(locale, ready.zoneId, systemTimeOfDayFormat(locale, is24Hour))
    }
    PaymentEditorOverlayContent(
        state = ready,
        formatter = formatter,
        is24Hour = is24Hour,
        onSelectDate = presenter::selectPaymentDate,
        onSelectTime = presenter::selectPaymentTime,
        onSelectContext = presenter::selectPaymentContext,
        onDismiss = presenter::dismissPaymentOverlay,
    )
}

/**
 * Only Ready is checked for the general session; Loading and LoadFailed pass through unchanged,
 * and Inactive becomes Loading(null).
 */
private fun PaymentEditorUiState.forGeneralOrLoading(): PaymentEditorUiState = when (this) {
    is PaymentEditorUiState.Ready -> if (isGeneral) this else PaymentEditorUiState.Loading(null)
    is PaymentEditorUiState.LoadFailed -> this
    is PaymentEditorUiState.Loading -> this
    PaymentEditorUiState.Inactive -> PaymentEditorUiState.Loading(null)
}

/**
 * Any state that does not match this clientId and fixedAppointmentId becomes a fresh Loading for
 * the route, so stale data from another session is never shown.
 */
private fun PaymentEditorUiState.forRouteOrLoading(
    clientId: UUID,
    fixedAppointmentId: UUID?,
): PaymentEditorUiState = when (this) {
    PaymentEditorUiState.Inactive -> PaymentEditorUiState.Loading(clientId, fixedAppointmentId)
    is PaymentEditorUiState.Loading -> {
        if (this.clientId != clientId || this.fixedAppointmentId != fixedAppointmentId) {
            PaymentEditorUiState.Loading(clientId, fixedAppointmentId)
        } else {
            this
        }
    }
    is PaymentEditorUiState.LoadFailed -> if (this.clientId != clientId || this.fixedAppointmentId != fixedAppointmentId) {
        PaymentEditorUiState.Loading(clientId, fixedAppointmentId)
    } else {
        this
    }
    is PaymentEditorUiState.Ready -> if (
        content?.client?.id != clientId ||
        content?.request != ClientAccountingRequest.PaymentForClient(clientId, fixedAppointmentId)
    ) {
        // Also reached when content is null, because the null id then differs from clientId.
        PaymentEditorUiState.Loading(clientId, fixedAppointmentId)
    } else {
        this
    }
}
