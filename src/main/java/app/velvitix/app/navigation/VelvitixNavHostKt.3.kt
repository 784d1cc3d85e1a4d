package app.velvitix.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velvitix.R
import app.velvitix.feature.accounting.ui.AccountingFeatureVisibilityState
import app.velvitix.feature.accounting.ui.ClientAccountingPresenter
import app.velvitix.feature.accounting.ui.PaymentEditorSurface
import app.velvitix.feature.accounting.ui.PaymentEditorUiState
import app.velvitix.feature.clients.domain.ClientListScope
import app.velvitix.feature.clients.ui.ClientsPresenter
import app.velvitix.feature.packages.ui.ClientPackageEditorUiState
import app.velvitix.feature.packages.ui.ClientPackagesPresenter

// Shown in place of the package editor while packages cannot be used yet.
@Composable
private fun PackageEditorPendingDestination(
    onBack: () -> Unit,
    visibilityState: State<AccountingFeatureVisibilityState>,
    retry: () -> Unit,
) {
    val visibility = visibilityState.value
    PendingClientDestination(
        titleRes = R.string.package_editor_title,
        onBack = onBack,
        pendingMessageRes = visibility.pendingMessageRes,
        retryActionRes = visibility.retryActionRes,
        onRetry = visibility.retryAction(retry),
    )
}

private fun openPackagePicker(
    navigator: VelvitixNavigator,
    visibilityState: State<AccountingFeatureVisibilityState>
) {
    // When packages cannot be used, this does nothing and gives no feedback.
    if (visibilityState.value.canUsePackages) {
        navigator.navigate(
            AccountingClientPickerRoute(
                actionRawValue = AccountingClientPickerAction.PACKAGE.rawValue,
            ),
        )
    }
}

@Composable
private fun AccountingClientPickerEntry(
    route: AccountingClientPickerRoute,
    visibilityState: State<AccountingFeatureVisibilityState>,
    accountingPresenter: ClientAccountingPresenter,
    packagesPresenter: ClientPackagesPresenter,
    clientsPresenter: ClientsPresenter,
    navigator: VelvitixNavigator,
    retry: () -> Unit,
) {
    val action = AccountingClientPickerAction.fromRawValue(route.actionRawValue)
    // An unknown raw action gets an error screen, and no editor is started or client list loaded
    // for it.
    if (action == null) {
        PendingClientDestination(
            titleRes = R.string.today_quick_choose_client_title,
            onBack = { navigator.goBack() },
            pendingMessageRes = R.string.calendar_choose_client_error,
        )
        return
    }
    // A package picker is blocked unless route access is exactly ALLOWED. Payment picks never pass
    // through this check.
    if (
        action == AccountingClientPickerAction.PACKAGE &&
        visibilityState.value.routeAccess(AccountingOptionalFeature.PACKAGES) !=
        AccountingOptionalRouteAccess.ALLOWED
    ) {
        if (visibilityState.value.routeAccess(AccountingOptionalFeature.PACKAGES) == AccountingOptionalRouteAccess.DISMISS) {
            // Keyed on the visibility value too, so the dismiss runs again when visibility changes
            // to DISMISS while this route is shown.
            LaunchedEffect(route, visibilityState.value) {
                navigator.dismissPickerRoute()
            }
        }
        val visibility = visibilityState.value
        PendingClientDestination(
            titleRes = R.string.today_quick_choose_client_title,
            onBack = { navigator.goBack() },
            pendingMessageRes = visibility.pendingMessageRes,
            retryActionRes = visibility.retryActionRes,
            onRetry = visibility.retryAction(retry),
        )
        return
    }
    // Keyed on the route only, so the editor is started once per picker route, not on every
    // recomposition. Restarting it would reset any client already chosen.
    LaunchedEffect(route) {
        when (action) {
            AccountingClientPickerAction.PAYMENT -> {
                accountingPresenter.startPaymentEditor(paymentEditorSurface = PaymentEditorSurface.STANDALONE)
            }
            AccountingClientPickerAction.PACKAGE -> {
                packagesPresenter.startClientPackageEditor()
                // Package picks also reload the active client list shown below.
                clientsPresenter.retry(ClientListScope.ACTIVE)
            }
        }
    }
    // Keyed on the route, so a new picker starts with empty search while the text survives
    // recreation of the same one.
    var searchText by rememberSaveable(route) { mutableStateOf("") }
    val clientsUiState by clientsPresenter.activeState.collectAsStateWithLifecycle()
    val paymentEditorState by accountingPresenter.paymentEditorState.collectAsStateWithLifecycle()
    val packageEditorState by packagesPresenter.clientPackageEditorState.collectAsStateWithLifecycle()
    // Client already chosen in the editor this picker serves.
    val selectedClientId = when (action) {
        AccountingClientPickerAction.PAYMENT ->
            (paymentEditorState as? PaymentEditorUiState.Ready)
                ?.content
                ?.client
                ?.id
        AccountingClientPickerAction.PACKAGE ->
            (packageEditorState as? ClientPackageEditorUiState.Ready)
                ?.client
                ?.id
    }
    // `== true` turns a missing or not-Ready editor state into false.
    val canOpenGeneralEditor = when (action) {
        AccountingClientPickerAction.PAYMENT ->
            (paymentEditorState as? PaymentEditorUiState.Ready)?.let { selector ->
                selector.isGeneral && selector.acceptsInput
            } == true
        AccountingClientPickerAction.PACKAGE ->
            (packageEditorState as? ClientPackageEditorUiState.Ready)?.let { selector ->
                visibilityState.value.canUsePackages && selector.isGeneral && selector.acceptsInput
            } == true
    }
    CalendarAppointmentClientPickerScreen(
        state = clientsUiState,
        searchText = searchText,
        onSearchQueryChange = { searchText = it },
        onBack = { navigator.goBack() },
        onRetry = { clientsPresenter.retry(ClientListScope.ACTIVE) },
        onCreateClient = null,
        onSelect = { clientId ->
            val committed = when (action) {
                AccountingClientPickerAction.PAYMENT -> {
                    accountingPresenter.selectPaymentClient(clientId)
                }
                AccountingClientPickerAction.PACKAGE -> {
                    // Checked again at tap time because visibility may have changed after this
                    // screen was composed. A false result keeps the picker open.
                    if (visibilityState.value.canUsePackages) {
                        packagesPresenter.selectClientPackageEditorClient(clientId)
                    } else {
                        false
                    }
                }
            }
            if (committed) {
                // Back is taken only when the presenter reports the selection as committed. A
                // rejected pick leaves the user on the picker.
                navigator.goBack()
            }
        },
        titleRes = R.string.today_quick_choose_client_title,
        emptyTitleRes = R.string.accounting_client_picker_empty_title,
        emptyDescriptionRes = when (action) {
            AccountingClientPickerAction.PAYMENT -> {
                R.string.accounting_payment_client_picker_empty_description
            }
            AccountingClientPickerAction.PACKAGE -> {
                R.string.accounting_package_client_picker_empty_description
            }
        },
        filteredEmptyDescriptionRes =
            R.string.accounting_client_picker_search_empty_description,
        testTag = action.rawValue,
        selectedClientId = selectedClientId,
        canOpenGeneralEditor = canOpenGeneralEditor,
        showCreateActions = false,
    )
}
