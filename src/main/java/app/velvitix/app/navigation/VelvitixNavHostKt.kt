/*
 * Wires the app's client, appointment and accounting screens into navigation. Small helpers turn
 * UUIDs and flags into route objects and hand them to VelvitixNavigator. The allowsPackageBilling
 * and allowsSeriesCreation flags, and sometimes a day or start time, are copied from each route
 * into the next. Composable entries first parse the string ids their routes carry with
 * toUuidOrNull. If an id does not parse, they show PendingClientDestination; otherwise they render
 * the feature destination with callbacks that push further routes. Optional accounting screens
 * (packages, expenses) go through AccountingOptionalRouteGate, which is fed the current
 * AccountingFeatureVisibilityState, an activation key and presenter callbacks. The shared client
 * picker activates an editor, commits the chosen client to it and pops only if that commit
 * succeeds.
 */
package app.velvitix.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.velvitix.R
import app.velvitix.core.common.id.toUuidOrNull
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.feature.appointments.ui.AppointmentEditorClientChangeRequest
import app.velvitix.feature.clients.domain.ClientListScope
import app.velvitix.feature.clients.platform.ClientCommunicationLauncher
import app.velvitix.feature.clients.ui.ArchivedClientsDestination
import app.velvitix.feature.clients.ui.ClientDetailDestination
import app.velvitix.feature.clients.ui.ClientsPresenter
import app.velvitix.feature.clients.ui.ClientsRoute
import java.util.UUID
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velvitix.feature.accounting.ui.ClientAccountingPresenter
import app.velvitix.feature.accounting.ui.GeneralPaymentEditorDestination
import app.velvitix.feature.appointments.ui.AppointmentEditorPresenter
import app.velvitix.feature.packages.ui.ClientPackageEditorDestination
import app.velvitix.feature.packages.ui.ClientPackagesPresenter
import app.velvitix.feature.packages.ui.GeneralClientPackageEditorDestination
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import app.velvitix.feature.accounting.ui.AccountingFeatureVisibilityState
import app.velvitix.feature.accounting.ui.PaymentEditorUiState
import app.velvitix.feature.packages.ui.ClientPackageEditorUiState
import androidx.navigation3.runtime.EntryProviderScope
import androidx.navigation3.runtime.NavKey
import app.velvitix.feature.appointments.ui.AppointmentDetailDestination
import app.velvitix.feature.appointments.ui.AppointmentDetailPresenter
import app.velvitix.feature.appointments.ui.appointmentDetailLaunchRequestOrNull
import app.velvitix.feature.expenses.ui.ExpenseCreateDestination
import app.velvitix.feature.expenses.ui.ExpensePresenter

/**
 * The helper takes the series flag before the id, while EditAppointmentRoute is built positionally
 * as id, package billing, series creation. A swapped argument here would silently exchange the two
 * Boolean flags. The UUID is stored as a string, like every route id in this file.
 */
private fun navigateToEditAppointment(
    navigator: VelvitixNavigator,
    allowsSeriesCreation: Boolean,
    appointmentId: UUID,
    allowsPackageBilling: Boolean
) {
    navigator.navigate(EditAppointmentRoute(appointmentId.toString(), allowsPackageBilling, allowsSeriesCreation))
}

/**
 * Builds RescheduleAppointmentRoute positionally from the id string and the series flag. Package
 * billing is not part of this route.
 */
private fun navigateToReschedule(
    navigator: VelvitixNavigator,
    allowsSeriesCreation: Boolean,
    appointmentId: UUID
) {
    navigator.navigate(RescheduleAppointmentRoute(appointmentId.toString(), allowsSeriesCreation))
}

private fun readSearchText(state: MutableState<String>): String = state.value

/**
 * Copies the picker's day, both flags and initial start time into the new-client route unchanged.
 * navigateToAppointmentAfterNewClient can then build the same appointment route the picker would
 * have built.
 */
internal fun navigateToNewClientFromCalendar(
    navigator: VelvitixNavigator,
    route: CalendarAppointmentClientPickerRoute
) {
    navigator.navigate(
        CalendarAppointmentNewClientRoute(
            localDate = route.localDate,
            allowsPackageBilling = route.allowsPackageBilling,
            allowsSeriesCreation = route.allowsSeriesCreation,
            initialStartEpochMillis = route.initialStartEpochMillis
        )
    )
}

/**
 * The appointment route comes from the ScheduleDate extension appointmentRoute, given the client
 * id string, the zone provider and the picker route's flags and start time.
 * replaceCurrentOrNavigate is used here rather than navigate, the same call the new-client path
 * makes after popping its own screen.
 */
internal fun navigateToAppointmentForCalendarClient(
    navigator: VelvitixNavigator,
    date: ScheduleDate,
    provider: ZoneIdProvider,
    route: CalendarAppointmentClientPickerRoute,
    clientId: UUID
) {
    navigator.replaceCurrentOrNavigate(date.appointmentRoute(
        clientId.toString(),
        provider,
        route.allowsPackageBilling,
        route.allowsSeriesCreation,
        route.initialStartEpochMillis
    ))
}

/**
 * Reached after a client is created from the calendar picker. Unlike
 * navigateToAppointmentForCalendarClient, it first pops one entry before building the route.
 */
internal fun navigateToAppointmentAfterNewClient(
    navigator: VelvitixNavigator,
    date: ScheduleDate,
    provider: ZoneIdProvider,
    route: CalendarAppointmentNewClientRoute,
    clientId: UUID
) {
    // Leave the new-client screen first, then swap the picker beneath it for the appointment editor.
    navigator.goBack()
    // The flags and start time come from the new-client route, which
    // navigateToNewClientFromCalendar copied from the picker. The editor therefore opens with the
    // settings it would have had if the client had been picked directly.
    navigator.replaceCurrentOrNavigate(date.appointmentRoute(
        clientId.toString(),
        provider,
        route.allowsPackageBilling,
        route.allowsSeriesCreation,
        route.initialStartEpochMillis
    ))
}

/**
 * The route argument is only there to match the entry signature. Each callback is remembered with
 * navigator as its key, so ClientsRoute gets the same lambda instances across recompositions until
 * the navigator changes.
 */
@Composable
internal fun clientsContent(
    presenter: ClientsPresenter,
    provider: ZoneIdProvider,
    navigator: VelvitixNavigator,
    @Suppress("UNUSED_PARAMETER") route: ClientsRoute
) {
    val onArchivedClick = remember(navigator) { { navigator.navigate(ArchivedClientsRoute) } }
    val onNewClick = remember(navigator) { { navigator.navigate(NewClientRoute) } }
    // The selected UUID is turned back into a string because ClientDetailRoute carries its id as
    // text.
    val onClientClick = remember(navigator) {
        { clientId: UUID -> navigator.navigate(ClientDetailRoute(clientId.toString())) }
    }
    ClientsRoute(
        presenter = presenter,
        zoneIdProvider = provider,
        onOpenArchive = onArchivedClick,
        onCreateClient = onNewClick,
        onClientSelected = onClientClick
    )
}

/**
 * Both ways out of the archived list, back and selecting a client, call closeSearch for the
 * ARCHIVED scope before navigating. However the user leaves, that search is closed first.
 */
@Composable
internal fun archivedClientsContent(
    presenter: ClientsPresenter,
    provider: ZoneIdProvider,
    navigator: VelvitixNavigator,
    @Suppress("UNUSED_PARAMETER") route: ArchivedClientsRoute
) {
    // Keyed on presenter and navigator because the lambda captures both. A new presenter therefore
    // yields a new lambda instead of one calling a stale instance.
    val onClose: () -> Unit = remember(presenter, navigator) {
        {
            presenter.closeSearch(ClientListScope.ARCHIVED)
            navigator.goBack()
        }
    }
    val onClientClick = remember(presenter, navigator) {
        { clientId: UUID ->
            presenter.closeSearch(ClientListScope.ARCHIVED)
            navigator.navigate(ClientDetailRoute(clientId.toString()))
        }
    }
    ArchivedClientsDestination(
        presenter = presenter,
        zoneIdProvider = provider,
        onBack = onClose,
        onClientSelected = onClientClick
    )
}

/**
 * Parses the route's client id. Callbacks that capture allowsSeriesCreation also list it as a
 * remember key, so a changed flag rebuilds them instead of keeping the old captured value.
 */
@Composable
internal fun clientDetailContent(
    navigator: VelvitixNavigator,
    presenter: ClientsPresenter,
    clientCommunicationLauncher: ClientCommunicationLauncher,
    allowsSeriesCreation: Boolean,
    route: ClientDetailRoute
) {
    // A route id that is not a valid UUID string yields null, which selects the not-found
    // placeholder below.
    val clientId = route.clientId.toUuidOrNull()
    if (clientId == null) {
        PendingClientDestination(
            titleRes = R.string.client_detail_title,
            onBack = remember(navigator) { { navigator.goBack() } },
            messageRes = R.string.client_detail_not_found_message
        )
        // Returning here skips every callback and the detail destination; the placeholder's only
        // action is going back.
        return
    }
    val onBack: () -> Unit = remember(navigator) { { navigator.goBack() } }
    val onEditClick = remember(navigator) {
        { id: UUID -> navigator.navigate(EditClientRoute(id.toString())) }
    }
    // The client detail screen decides package billing per call, while series creation comes from
    // this entry's parameter.
    val onNewAppointmentClick = remember(navigator, allowsSeriesCreation) {
        { id: UUID, allowsPackageBilling: Boolean ->
            navigateToNewAppointmentForClient(navigator, allowsSeriesCreation, id, allowsPackageBilling)
        }
    }
    val onNewPaymentClick = remember(navigator) {
        { id: UUID -> navigator.navigate(NewPaymentForClientRoute(id.toString())) }
    }
    val onNewPackageClick = remember(navigator) {
        { id: UUID -> navigator.navigate(NewPackageForClientRoute(id.toString())) }
    }
    val onAppointmentClick = remember(navigator) {
        { id: UUID -> navigator.navigate(AppointmentDetailRoute(id.toString())) }
    }
    val onExtendSeriesClick = remember(navigator, allowsSeriesCreation) {
        { id: UUID -> navigateToExtendSeries(navigator, allowsSeriesCreation, id) }
    }
    val onLedgerEntryClick = remember(navigator) {
        { id: UUID -> navigator.navigate(LedgerEntryDetailRoute(id.toString())) }
    }
    val onClientPackageClick = remember(navigator) {
        { id: UUID -> navigator.navigate(ClientPackageDetailRoute(id.toString())) }
    }
    ClientDetailDestination(
        presenter = presenter,
        clientId = clientId,
        clientCommunicationLauncher = clientCommunicationLauncher,
        onBack = onBack,
        onEditClient = onEditClick,
        onCreateAppointment = onNewAppointmentClick,
        onCreatePayment = onNewPaymentClick,
        onCreatePackage = onNewPackageClick,
        onOpenAppointment = onAppointmentClick,
        onExtendSeries = onExtendSeriesClick,
        onOpenLedgerEntry = onLedgerEntryClick,
        onOpenPackage = onClientPackageClick
    )
}

/**
 * Named arguments keep the two Boolean flags from being swapped when building
 * NewAppointmentForClientRoute.
 */
private fun navigateToNewAppointmentForClient(
    navigator: VelvitixNavigator,
    allowsSeriesCreation: Boolean,
    id: UUID,
    allowsPackageBilling: Boolean
) {
    navigator.navigate(
        NewAppointmentForClientRoute(
            clientId = id.toString(),
            allowsPackageBilling = allowsPackageBilling,
            allowsSeriesCreation = allowsSeriesCreation
        )
    )
}

/**
 * Only the appointment id string and series flag go into the extend-series route.
 */
private fun navigateToExtendSeries(navigator: VelvitixNavigator, allowsSeriesCreation: Boolean, id: UUID) {
    navigator.navigate(ExtendAppointmentSeriesRoute(id.toString(), allowsSeriesCreation))
}

/**
 * Passes the client id on as the string already in the route, without re-parsing it.
 * selectedDayEpochMillis is carried forward so the planner can open on the day the appointment
 * route held.
 */
internal fun navigateToNewAppointmentPlanner(navigator: VelvitixNavigator, route: NewAppointmentForClientRoute) {
    navigator.navigate(
        NewAppointmentPlannerRoute(
            clientId = route.clientId,
            allowsPackageBilling = route.allowsPackageBilling,
            allowsSeriesCreation = route.allowsSeriesCreation,
            selectedDayEpochMillis = route.selectedDayEpochMillis
        )
    )
}

/**
 * The picker route is built by the change request itself. Only the two flags come from the current
 * appointment route.
 */
internal fun navigateToClientChangePicker(
    navigator: VelvitixNavigator,
    route: NewAppointmentForClientRoute,
    request: AppointmentEditorClientChangeRequest
) {
    navigator.navigate(request.pickerRoute(route.allowsPackageBilling, route.allowsSeriesCreation))
}

private fun readClientSearchText(state: MutableState<String>): String = state.value

/**
 * The new-client route is derived entirely from the change-picker route, so whatever context it
 * carries flows into client creation.
 */
internal fun navigateToNewClientForChange(
    navigator: VelvitixNavigator,
    route: AppointmentClientChangePickerRoute
) {
    navigator.navigate(route.newClientRoute())
}

/**
 * Unlike navigateToNewAppointmentPlanner, no selectedDayEpochMillis is passed. The planner route
 * gets that parameter's declared default, and the target client id becomes the planner's client.
 */
internal fun navigateToNewAppointmentPlannerForTarget(
    navigator: VelvitixNavigator,
    route: AppointmentClientChangeTargetRoute
) {
    navigator.navigate(
        NewAppointmentPlannerRoute(
            clientId = route.targetClientId,
            allowsPackageBilling = route.allowsPackageBilling,
            allowsSeriesCreation = route.allowsSeriesCreation
        )
    )
}

/**
 * Same construction as navigateToClientChangePicker, but the flags are read from the target route.
 */
internal fun navigateToChangePickerForTarget(
    navigator: VelvitixNavigator,
    route: AppointmentClientChangeTargetRoute,
    request: AppointmentEditorClientChangeRequest
) {
    navigator.navigate(request.pickerRoute(route.allowsPackageBilling, route.allowsSeriesCreation))
}

/**
 * Carries the appointment id string and both flags from the edit route into the planner route.
 */
internal fun navigateToEditAppointmentPlanner(
    navigator: VelvitixNavigator,
    route: EditAppointmentRoute
) {
    navigator.navigate(
        EditAppointmentPlannerRoute(
            appointmentId = route.appointmentId,
            allowsPackageBilling = route.allowsPackageBilling,
            allowsSeriesCreation = route.allowsSeriesCreation
        )
    )
}

/**
 * The client picker is opened with the PAYMENT raw value. AccountingClientPickerEntry decodes it
 * back with fromRawValue to decide which editor the picked client goes to.
 */
@Composable
internal fun NewPaymentRouteEntry(
    presenter: ClientAccountingPresenter,
    navigator: VelvitixNavigator,
    route: NewPaymentRoute,
) {
    GeneralPaymentEditorDestination(
        presenter = presenter,
        onOpenClientPicker = { navigator.navigate(AccountingClientPickerRoute(AccountingClientPickerAction.PAYMENT.rawValue)) },
        onFinished = { navigator.goBack() },
    )
}

/**
 * Opens the package editor for one client. When the route also names an appointment, a saved
 * package is handed to the appointment editor before the screen finishes.
 */
@Composable
internal fun NewPackageForClientRouteEntry(
    navigator: VelvitixNavigator,
    presenter: ClientPackagesPresenter,
    state: State<AccountingFeatureVisibilityState>,
    retry: () -> Unit,
    appointmentEditorPresenter: AppointmentEditorPresenter,
    route: NewPackageForClientRoute,
) {
    val clientId = route.clientId.toUuidOrNull()
    // An absent createAppointmentId stays null and is allowed. Only a present but unparsable value
    // fails the check below, because && binds tighter than ||. For example, a valid client with no
    // appointment id opens the editor, while a valid client with an appointment id that is not a
    // UUID shows the placeholder.
    val createAppointmentId = route.createAppointmentId?.toUuidOrNull()
    // An unparsable client id or appointment id shows the not-found placeholder instead of the editor.
    if (clientId == null || route.createAppointmentId != null && createAppointmentId == null) {
        PendingClientDestination(
            titleRes = app.velvitix.R.string.package_editor_title,
            onBack = { navigator.goBack() },
            messageRes = app.velvitix.R.string.package_editor_not_found,
        )
        return
    }
    // The collected editor session is passed to the gate as dismissAttemptKey, so a session change
    // is visible to the gate as a new key.
    val session by presenter.clientPackageEditorState.collectAsStateWithLifecycle()
    // Route access is recomputed from the visibility state on every recomposition of this entry.
    val access = state.value.routeAccess(AccountingOptionalFeature.PACKAGES)
    // clientId serves both as the activation key and as a remember key for the callbacks that use
    // it. Activation, ownership checks and dismiss requests therefore always refer to the client
    // this route names.
    AccountingOptionalRouteGate(
        routeAccess = access,
        activationKey = clientId,
        onActivate = remember(presenter, clientId) {
            { presenter.activateNewClientPackageEditor(clientId) }
        },
        ownsSession = remember(presenter, clientId) {
            { presenter.ownsClientPackageEditorSession(clientId) }
        },
        blocksRouteDismiss = { presenter.isClientPackageEditorRouteDismissBlocked() },
        dismissAttemptKey = session,
        onRequestDismiss = remember(presenter, clientId) {
            { presenter.requestClientPackageEditorDismiss(clientId) }
        },
        onPop = { navigator.goBack() },
        pendingContent = { onBack ->
            PendingClientDestination(
                titleRes = app.velvitix.R.string.package_editor_title,
                onBack = onBack,
                messageRes = state.value.pendingMessageRes,
                actionLabelRes = state.value.retryActionRes,
                onAction = state.value.retryAction(retry),
            )
        },
        editorContent = { onFinished ->
            ClientPackageEditorDestination(
                presenter = presenter,
                clientId = clientId,
                onClose = onFinished,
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

/**
 * The general variant has no client in the route. It uses Unit as the activation key and the
 * presenter methods without a client id, and the client is picked inside the editor via
 * openPackagePicker.
 */
@Composable
internal fun NewPackageRouteEntry(
    presenter: ClientPackagesPresenter,
    navigator: VelvitixNavigator,
    state: State<AccountingFeatureVisibilityState>,
    retry: () -> Unit,
    route: NewPackageRoute,
) {
    // As in the per-client entry, the editor session doubles as the gate's dismiss attempt key.
    val session by presenter.clientPackageEditorState.collectAsStateWithLifecycle()
    val access = state.value.routeAccess(AccountingOptionalFeature.PACKAGES)
    AccountingOptionalRouteGate(
        routeAccess = access,
        activationKey = Unit,
        onActivate = { presenter.activateNewClientPackageEditor() },
        ownsSession = { presenter.ownsGeneralClientPackageEditorSession() },
        blocksRouteDismiss = { presenter.isClientPackageEditorRouteDismissBlocked() },
        dismissAttemptKey = session,
        onRequestDismiss = { presenter.requestClientPackageEditorDismiss() },
        onPop = { navigator.goBack() },
        pendingContent = { onBack ->
            PendingClientDestination(
                titleRes = app.velvitix.R.string.package_editor_title,
                onBack = onBack,
                messageRes = state.value.pendingMessageRes,
                actionLabelRes = state.value.retryActionRes,
                onAction = state.value.retryAction(retry),
            )
        },
        editorContent = { onFinished ->
            GeneralClientPackageEditorDestination(
                presenter = presenter,
                onOpenClientPicker = remember(state, navigator) {
                    { openPackagePicker(navigator, state) }
                },
                onClose = onFinished,
                onSaved = remember(onFinished) { { _: UUID -> onFinished() } },
            )
        },
    )
}

// Shown in place of the package editor while packages cannot be used yet.
@Composable
private fun PackageEditorPendingDestination(
    onBack: () -> Unit,
    visibilityState: State<AccountingFeatureVisibilityState>,
    retry: () -> Unit,
) {
    // Reads the visibility state once, so the message, label and retry action all come from the
    // same snapshot.
    val visibility = visibilityState.value
    PendingClientDestination(
        titleRes = R.string.package_editor_title,
        onBack = onBack,
        messageRes = visibility.pendingMessageRes,
        actionLabelRes = visibility.retryActionRes,
        onAction = visibility.retryAction(retry),
    )
}

/**
 * The check runs at click time against the current state value. A click made after packages became
 * unusable does nothing instead of opening the picker.
 */
private fun openPackagePicker(
    navigator: VelvitixNavigator,
    visibilityState: State<AccountingFeatureVisibilityState>
) {
    if (visibilityState.value.canUsePackages) {
        navigator.navigate(
            AccountingClientPickerRoute(
                actionRawValue = AccountingClientPickerAction.PACKAGE.rawValue,
            ),
        )
    }
}

/**
 * One picker serves both payment and package editors, chosen by the raw action in the route. A
 * picked client is committed to the editor, and the picker pops only when that commit reports
 * success.
 */
@Composable
internal fun AccountingClientPickerEntry(
    route: AccountingClientPickerRoute,
    visibilityState: State<AccountingFeatureVisibilityState>,
    accountingPresenter: ClientAccountingPresenter,
    packagesPresenter: ClientPackagesPresenter,
    clientsPresenter: ClientsPresenter,
    navigator: VelvitixNavigator,
    retry: () -> Unit,
) {
    // An unknown raw value decodes to null and shows an error placeholder instead of the picker.
    val action = AccountingClientPickerAction.fromRawValue(route.actionRawValue)
    if (action == null) {
        PendingClientDestination(
            titleRes = R.string.today_quick_choose_client_title,
            onBack = { navigator.goBack() },
            messageRes = R.string.calendar_choose_client_error,
        )
        return
    }
    // Only the package action is gated. Payment picking does not consult package access at all.
    if (
        action == AccountingClientPickerAction.PACKAGE &&
        visibilityState.value.routeAccess(AccountingOptionalFeature.PACKAGES) !=
        AccountingOptionalRouteAccess.ALLOWED
    ) {
        // For DISMISS the entry pops itself. LaunchedEffect keyed on route and visibility runs
        // that pop once per key combination rather than on every recomposition, while the
        // placeholder is still drawn meanwhile.
        if (visibilityState.value.routeAccess(AccountingOptionalFeature.PACKAGES) == AccountingOptionalRouteAccess.DISMISS) {
            LaunchedEffect(route, visibilityState.value) {
                navigator.goBack()
            }
        }
        val visibility = visibilityState.value
        PendingClientDestination(
            titleRes = R.string.today_quick_choose_client_title,
            onBack = { navigator.goBack() },
            messageRes = visibility.pendingMessageRes,
            actionLabelRes = visibility.retryActionRes,
            onAction = visibility.retryAction(retry),
        )
        return
    }
    // Runs once per route. It activates the editor matching the action, then closes the ACTIVE
    // client search so the picker does not start from an earlier query.
    LaunchedEffect(route) {
        when (action) {
            AccountingClientPickerAction.PAYMENT -> {
                accountingPresenter.activateGeneralPaymentEditor()
            }
            AccountingClientPickerAction.PACKAGE -> {
                packagesPresenter.activateNewClientPackageEditor()
            }
        }
        clientsPresenter.closeSearch(ClientListScope.ACTIVE)
    }
    // rememberSaveable keeps the typed query across configuration changes and resets it when a
    // different route is shown.
    var searchText by rememberSaveable(route) { mutableStateOf("") }
    val clientsUiState by clientsPresenter.activeState.collectAsStateWithLifecycle()
    val paymentEditorState by accountingPresenter.paymentEditorState.collectAsStateWithLifecycle()
    val packageEditorState by packagesPresenter.clientPackageEditorState.collectAsStateWithLifecycle()
    // Client already chosen in the editor this picker serves.
    val selectedClientId = when (action) {
        // Any payment state other than Ready, or a Ready state with no client, gives null, so no
        // row is marked as selected.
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
    // Selection is enabled only for a Ready editor that is general and accepts input; packages
    // also require canUsePackages. The trailing == true maps a null result to false. For example,
    // a payment state that is not Ready makes as? yield null, let is skipped, and selection stays
    // disabled.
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
    // Reuses the calendar client picker with client creation turned off by passing null for
    // onCreateClient.
    CalendarAppointmentClientPickerScreen(
        state = clientsUiState,
        searchQuery = searchText,
        onSearchQueryChange = { searchText = it },
        onBack = { navigator.goBack() },
        onRetry = { clientsPresenter.retry(ClientListScope.ACTIVE) },
        onCreateClient = null,
        onSelectClient = { clientId ->
            val committed = when (action) {
                // selectPaymentClient's Boolean result decides whether the picker pops. A rejected
                // selection leaves the user on the picker.
                AccountingClientPickerAction.PAYMENT -> {
                    accountingPresenter.selectPaymentClient(clientId)
                }
                AccountingClientPickerAction.PACKAGE -> {
                    // Package visibility is checked again at tap time, since it may have changed
                    // after the picker opened.
                    if (visibilityState.value.canUsePackages) {
                        packagesPresenter.selectClientPackageEditorClient(clientId)
                    } else {
                        false
                    }
                }
            }
            if (committed) {
                navigator.goBack()
            }
        },
        titleRes = R.string.today_quick_choose_client_title,
        emptyTitleRes = R.string.accounting_client_picker_empty_title,
        emptyDescriptionRes = when (action) {
            // The empty-list description differs by action, while the title and search-empty texts
            // are shared.
            AccountingClientPickerAction.PAYMENT -> {
                R.string.accounting_payment_client_picker_empty_description
            }
            AccountingClientPickerAction.PACKAGE -> {
                R.string.accounting_package_client_picker_empty_description
            }
        },
        searchEmptyDescriptionRes =
            R.string.accounting_client_picker_search_empty_description,
        testTagPrefix = action.rawValue,
        selectedClientId = selectedClientId,
        selectionEnabled = canOpenGeneralEditor,
        showsDisclosureIndicator = false,
    )
}

/**
 * Registers the new-expense entry on the navigation scope. The visibility state is read through a
 * delegate, so each access inside the entry sees the current value.
 */
@Suppress("LongParameterList")
internal fun EntryProviderScope<NavKey>.accountingGraph(
    navigator: VelvitixNavigator,
    presenter: ExpensePresenter,
    accountingFeatureVisibilityState: State<AccountingFeatureVisibilityState>,
    retryAccountingFeatureVisibility: () -> Unit,
) {
    // With by-delegation, every use of accountingVisibilityState reads State.value at that moment
    // rather than a value captured when the graph was built.
    val accountingVisibilityState by accountingFeatureVisibilityState
    entry<NewExpenseRoute> {
        val expenseCreateState by presenter.expenseCreateState.collectAsStateWithLifecycle()
        // Arguments are passed positionally, so their order must match the gate's parameter
        // declaration order. The bound references all target this presenter, and the activation
        // key is Unit because expenses have no per-route id.
        AccountingOptionalRouteGate(
            accountingVisibilityState.routeAccess(AccountingOptionalFeature.EXPENSES),
            Unit,
            presenter::activateExpenseCreate,
            presenter::ownsExpenseCreateSession,
            presenter::isExpenseCreateRouteDismissBlocked,
            expenseCreateState,
            presenter::requestExpenseCreateDismiss,
            { navigator.goBack() },
            {
                // it is the back callback the gate supplies for the pending content.
                PendingClientDestination(
                    titleRes = R.string.expense_create_title,
                    onBack = it,
                    messageRes = accountingVisibilityState.pendingMessageRes,
                    actionLabelRes = accountingVisibilityState.retryActionRes,
                    onAction = accountingVisibilityState.retryAction(retryAccountingFeatureVisibility),
                )
            },
            { onBack ->
                ExpenseCreateDestination(
                    presenter = presenter,
                    onClose = onBack,
                    onSaved = { onBack() },
                )
            },
        )
    }
}

/**
 * The allowsSeriesCreation flag is passed on to the edit, new-for-client and extend-series routes, but
 * not to the payment route.
 */
internal fun EntryProviderScope<NavKey>.appointmentDetailEntry(
    navigator: VelvitixNavigator,
    presenter: AppointmentDetailPresenter,
    clientCommunicationLauncher: ClientCommunicationLauncher,
    allowsSeriesCreation: Boolean,
) {
    // The launch request is built from the route's raw action and request id. When it is null,
    // both launchAction and launchRequestId reach the destination as null.
    entry<AppointmentDetailRoute> { route ->
        val appointmentId = route.appointmentId.toUuidOrNull()
        val launchRequest = appointmentDetailLaunchRequestOrNull(
            actionRawValue = route.launchActionRawValue,
            requestId = route.launchRequestId,
        )
        // An unparsable appointment id shows the not-found placeholder; the if/else keeps the
        // destination from composing with a null id.
        if (appointmentId == null) {
            PendingClientDestination(
                titleRes = R.string.appointment_detail_title,
                onBack = { navigator.goBack() },
                messageRes = R.string.appointment_detail_not_found_message,
            )
        } else {
            // In onAddPayment, the lambda's own appointmentId parameter shadows the parsed one.
            // The payment route gets the ids the destination reports, converted to strings.
            AppointmentDetailDestination(
                presenter = presenter,
                appointmentId = appointmentId,
                launchAction = launchRequest?.action,
                launchRequestId = launchRequest?.requestId,
                clientCommunicationLauncher = clientCommunicationLauncher,
                onFinished = { navigator.goBack() },
                onEditAppointment = { editAppointmentId, allowsPackageBilling ->
                    navigator.navigate(
                        EditAppointmentRoute(
                            editAppointmentId.toString(),
                            allowsPackageBilling,
                            allowsSeriesCreation,
                        ),
                    )
                },
                onRepeatAppointment = { clientId, allowsPackageBilling ->
                    navigator.navigate(
                        NewAppointmentForClientRoute(
                            clientId.toString(),
                            allowsPackageBilling,
                            allowsSeriesCreation,
                        ),
                    )
                },
                onAddPayment = { clientId, appointmentId ->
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
                            allowsSeriesCreation,
                        ),
                    )
                },
            )
        }
    }
}

// Shown by the package detail route gate while the accounting features are not available.
@Composable
internal fun PackageDetailPendingContent(
    accountingFeatureVisibilityState: State<AccountingFeatureVisibilityState>,
    retryAccountingFeatureVisibility: () -> Unit,
    onBack: () -> Unit,
) {
    // Delegated read: the placeholder's message, label and retry action follow the current
    // visibility value when this composable recomposes.
    val accountingVisibilityState by accountingFeatureVisibilityState
    PendingClientDestination(
        titleRes = R.string.package_detail_title,
        onBack = onBack,
        messageRes = accountingVisibilityState.pendingMessageRes,
        actionLabelRes = accountingVisibilityState.retryActionRes,
        onAction = accountingVisibilityState.retryAction(retryAccountingFeatureVisibility),
    )
}
