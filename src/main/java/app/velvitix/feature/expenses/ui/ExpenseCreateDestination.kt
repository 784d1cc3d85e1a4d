/*
 * Connects an ExpenseCreatePresenter to the Compose expense-creation screen. It activates the
 * presenter once, collects its state with lifecycle awareness, and passes user events straight to
 * presenter methods. A saved expense id reaches the caller only after the presenter confirms it.
 * Both closing paths ask the presenter before leaving, and the pickers appear only while the state
 * is Ready.
 */
package app.velvitix.feature.expenses.ui

import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLocale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.UUID

@Composable
fun ExpenseCreateDestination(
    presenter: ExpenseCreatePresenter,
    onClose: () -> Unit,
    onSaved: (UUID) -> Unit,
) {
    // Keyed on Unit, so activation runs when the destination enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        presenter.activateExpenseCreate()
    }
    // Inactive is mapped to Loading, so the screen and pickers never receive Inactive.
    val state = presenter.expenseCreateState.collectAsStateWithLifecycle().value.forActiveExpenseCreate()
    val ready = state as? ExpenseCreateUiState.Ready
    val savedExpenseId = ready?.savedExpenseId
    val locale = LocalLocale.current.platformLocale
    val context = LocalContext.current
    val is24Hour = DateFormat.is24HourFormat(context)
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Restarts whenever the saved id changes and does nothing while it is null. onSaved fires only
    // if consumeExpenseCreateSave returns true for that id.
    LaunchedEffect(savedExpenseId) {
        val expenseId = savedExpenseId ?: return@LaunchedEffect
        if (presenter.consumeExpenseCreateSave(expenseId)) {
            onSaved(expenseId)
        }
    }
    // Focus and keyboard are cleared before asking the presenter. If requestExpenseCreateDismiss
    // returns false, onClose is skipped and the screen stays open.
    val requestClose = {
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
        if (presenter.requestExpenseCreateDismiss()) {
            onClose()
        }
    }

    // System back takes the same guarded path as the close button.
    BackHandler(onBack = requestClose)
    ExpenseCreateScreen(
        state = state,
        locale = locale,
        is24Hour = is24Hour,
        onClose = requestClose,
        onRetryLoad = presenter::retryExpenseCreateLoad,
        onTitleChange = presenter::updateExpenseCreateTitle,
        onAmountChange = presenter::updateExpenseCreateAmount,
        onNoteChange = presenter::updateExpenseCreateNote,
        onOpenDatePicker = presenter::openExpenseCreateDatePicker,
        onSave = presenter::saveExpenseCreate,
        onRetryRefresh = presenter::retryExpenseCreateRefresh,
    )
    if (ready != null) {
        ExpenseCreatePickerContent(
            state = ready,
            is24Hour = is24Hour,
            onSelectDate = presenter::selectExpenseCreateDate,
            onSelectTime = presenter::selectExpenseCreateTime,
            onDismiss = presenter::dismissExpenseCreatePicker,
        )
    }
}

// An inactive flow is shown as loading until activation takes effect.
private fun ExpenseCreateUiState.forActiveExpenseCreate(): ExpenseCreateUiState = when (this) {
    ExpenseCreateUiState.Inactive -> ExpenseCreateUiState.Loading
    ExpenseCreateUiState.Loading,
    is ExpenseCreateUiState.LoadFailed,
    is ExpenseCreateUiState.Ready -> this
}
