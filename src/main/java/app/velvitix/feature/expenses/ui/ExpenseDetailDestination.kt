/*
 * Shows the expense detail route. It tells the presenter which expense to open, collects the
 * presenter's state, and shows a loading state while that state is inactive or belongs to a
 * different expense. A Ready state whose overlay is the correction editor gets the correction
 * screen; any other state gets the detail screen. Remaining overlays are drawn on top from the
 * Ready state. Back presses and the close or cancel buttons share one dismiss path, and the route
 * finishes only if the presenter allows it.
 */
package app.velvitix.feature.expenses.ui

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
import java.util.UUID

@Composable
public fun ExpenseDetailDestination(
    presenter: ExpenseDetailPresenter,
    routeExpenseId: UUID,
    onFinished: () -> Unit,
) {
    // Keyed on the route id, so the presenter is activated again only when the id changes, not on
    // every recomposition.
    LaunchedEffect(routeExpenseId) {
        presenter.activateExpenseDetail(routeExpenseId)
    }

    val state by presenter.expenseDetailState.collectAsStateWithLifecycle()
    // Example: if the state is Ready for expense A while the route is B, this yields Loading(B),
    // so A's data is never shown under B's route.
    val routeState = state.forExpenseRouteOrLoading(routeExpenseId)
    val platformLocale = LocalLocale.current.platformLocale
    val is24HourFormat = DateFormat.is24HourFormat(LocalContext.current)
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Clears focus and hides the keyboard first, then calls onFinished only when the presenter
    // returns true; on false the route stays open.
    val requestDismiss = {
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
        if (presenter.requestExpenseDetailDismiss(routeExpenseId)) {
            onFinished()
        }
    }

    // Sends the system back gesture through the same dismiss path as the close and cancel buttons.
    BackHandler {
        requestDismiss()
    }

    val readyState = routeState as? ExpenseDetailUiState.Ready
    // takeIf keeps the overlay only when it is a CorrectionEditor; any other overlay gives null,
    // so the detail screen is shown instead.
    val correctionEditorOverlay = readyState
        ?.overlay
        ?.takeIf { it is ExpenseDetailOverlay.CorrectionEditor }
    if (readyState != null && correctionEditorOverlay != null) {
        // Rebuilt only when the locale, the state's zone or the 24-hour setting changes, not on
        // every state emission.
        val formatter = remember(platformLocale, readyState.zoneId, is24HourFormat) {
            ExpenseDetailFormatter(
                locale = platformLocale,
                zoneId = readyState.zoneId,
                timeOfDay = systemTimeOfDayFormat(platformLocale, is24HourFormat),
            )
        }
        ExpenseCorrectionScreen(
            state = readyState,
            formatter = formatter,
            onCancel = requestDismiss,
            onSave = presenter::saveExpenseCorrection,
            onTitleChange = presenter::updateExpenseCorrectionTitle,
            onAmountChange = presenter::updateExpenseCorrectionAmount,
            onNoteChange = presenter::updateExpenseCorrectionNote,
            onOpenDatePicker = presenter::openExpenseCorrectionDatePicker,
            onRetryLoad = presenter::retryExpenseDetailLoad,
        )
    } else {
        ExpenseDetailScreen(
            state = routeState,
            locale = platformLocale,
            is24Hour = is24HourFormat,
            onClose = requestDismiss,
            onRetryLoad = presenter::retryExpenseDetailLoad,
            onCorrect = presenter::openExpenseCorrection,
            onCancel = presenter::openExpenseCancellationConfirmation,
            onRetryRefresh = presenter::retryExpenseDetailRefresh,
        )
    }

    // Composed after whichever screen was chosen, so the overlay content appears above it; nothing
    // is drawn unless the route state is Ready.
    readyState?.let { ready ->
        ExpenseDetailOverlayContent(
            state = ready,
            is24Hour = is24HourFormat,
            onSelectDate = presenter::selectExpenseCorrectionDate,
            onSelectTime = presenter::selectExpenseCorrectionTime,
            onConfirmCancellation = presenter::confirmExpenseCancellation,
            onDismiss = presenter::dismissExpenseDetailOverlay,
        )
    }
}

/** Shows a loading state when the current state is inactive or belongs to a different expense. */
private fun ExpenseDetailUiState.forExpenseRouteOrLoading(
    routeExpenseId: UUID,
): ExpenseDetailUiState = when (this) {
    // Inactive carries no id, so it always becomes loading for the current route.
    ExpenseDetailUiState.Inactive -> ExpenseDetailUiState.Loading(routeExpenseId)
    is ExpenseDetailUiState.Loading -> if (this.routeExpenseId == routeExpenseId) {
        this
    } else {
        ExpenseDetailUiState.Loading(routeExpenseId)
    }
    is ExpenseDetailUiState.LoadFailed -> if (this.routeExpenseId == routeExpenseId) {
        this
    } else {
        ExpenseDetailUiState.Loading(routeExpenseId)
    }
    is ExpenseDetailUiState.Ready -> if (this.routeExpenseId == routeExpenseId) {
        this
    } else {
        ExpenseDetailUiState.Loading(routeExpenseId)
    }
}
