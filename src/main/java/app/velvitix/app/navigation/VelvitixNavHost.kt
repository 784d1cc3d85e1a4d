package app.velvitix.app.navigation

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entry
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.ui.NavDisplay
import app.velvitix.R
import app.velvitix.core.common.id.toUuidOrNull
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import app.velvitix.feature.account.ui.AccountAccessPresenter
import app.velvitix.feature.account.ui.AccountDeletionPresenter
import app.velvitix.feature.account.ui.AccountDeletionRecoveryPresenter
import app.velvitix.feature.account.ui.AccountPasswordChangePresenter
import app.velvitix.feature.accounting.ui.AccountingDashboardPresenter
import app.velvitix.feature.accounting.ui.AccountingFeatureVisibilityPresenter
import app.velvitix.feature.accounting.ui.AccountingOperationsPresenter
import app.velvitix.feature.accounting.ui.ClientAccountingPresenter
import app.velvitix.feature.accounting.ui.LedgerEntryDetailDestination
import app.velvitix.feature.accounting.ui.PaymentEditorDestination
import app.velvitix.feature.appointments.ui.AppointmentDetailLaunchAction
import app.velvitix.feature.appointments.ui.AppointmentDetailPresenter
import app.velvitix.feature.appointments.ui.AppointmentEditorClientChangeRequest
import app.velvitix.feature.appointments.ui.AppointmentEditorDestinationMode
import app.velvitix.feature.appointments.ui.AppointmentEditorPresenter
import app.velvitix.feature.appointments.ui.AppointmentPlannerDestinationMode
import app.velvitix.feature.appointments.ui.AppointmentPlannerPresenter
import app.velvitix.feature.appointments.ui.AppointmentReschedulePresenter
import app.velvitix.feature.appointments.ui.AppointmentSeriesExtensionPresenter
import app.velvitix.feature.appointments.ui.AppointmentEditorDestination
import app.velvitix.feature.appointments.ui.AppointmentPlannerDestination
import app.velvitix.feature.appointments.ui.AppointmentRescheduleDestination
import app.velvitix.feature.appointments.ui.AppointmentSeriesExtensionDestination
import app.velvitix.feature.backup.platform.BackupShareLauncher
import app.velvitix.feature.backup.ui.BackupPresenter
import app.velvitix.feature.clients.domain.ClientListScope
import app.velvitix.feature.clients.platform.ClientCommunicationLauncher
import app.velvitix.feature.clients.ui.ClientContactImportPresenter
import app.velvitix.feature.clients.ui.ClientEditorMode
import app.velvitix.feature.clients.ui.ClientEditorDestination
import app.velvitix.feature.clients.ui.ClientsPresenter
import app.velvitix.feature.clients.ui.toClientEditorUuidOrNull
import app.velvitix.feature.expenses.ui.ExpenseDetailDestination
import app.velvitix.feature.expenses.ui.ExpensePresenter
import app.velvitix.feature.packages.ui.ClientPackagesPresenter
import app.velvitix.feature.packages.ui.ClientPackageDetailDestination
import app.velvitix.feature.reminders.ui.NotificationSettingsPresenter
import app.velvitix.feature.scheduling.ui.CalendarAppointmentCallbacks
import app.velvitix.feature.scheduling.ui.CalendarBlockEditorDestination
import app.velvitix.feature.scheduling.ui.CalendarBlockEditorRequest
import app.velvitix.feature.scheduling.ui.CalendarDayDestination
import app.velvitix.feature.scheduling.ui.ScheduleDayOverrideDestination
import app.velvitix.feature.scheduling.ui.SchedulingPresenter
import app.velvitix.feature.scheduling.ui.WorkScheduleEditorDestination
import app.velvitix.feature.services.ui.ServiceEditorDestination
import app.velvitix.feature.services.ui.ServiceEditorMode
import app.velvitix.feature.services.ui.ServicesPresenter
import app.velvitix.feature.settings.platform.AboutExternalLinkLauncher
import app.velvitix.feature.settings.ui.AboutAppInfo
import app.velvitix.feature.settings.ui.LicensesScreen
import app.velvitix.feature.settings.ui.SettingsPresenter
import app.velvitix.feature.sync.ui.SyncConflictsPresenter
import app.velvitix.feature.sync.ui.SyncDataSourcePresenter
import app.velvitix.feature.sync.ui.SyncSurfacePresenter
import app.velvitix.feature.today.ui.PastOpenAppointmentsScreen
import app.velvitix.feature.today.ui.TodayCallbacks
import app.velvitix.feature.today.ui.TodayDestination
import app.velvitix.feature.today.ui.TodayFormatter
import app.velvitix.feature.today.ui.TodayLifecycleEffect
import app.velvitix.feature.today.ui.TodayPresenter
import app.velvitix.feature.userguide.ui.UserGuideScreen
import java.time.Instant
import java.util.UUID

/**
 * This maps every route type to its screen. The presenters are passed in and shared by all
 * entries, so state such as the active clients search is common to every screen that uses it.
 */
@Composable
fun VelvitixNavHost(
    navigationState: VelvitixNavigationState,
    navigator: VelvitixNavigator,
    todayPresenter: TodayPresenter,
    clientsPresenter: ClientsPresenter,
    clientContactImportPresenter: ClientContactImportPresenter,
    servicesPresenter: ServicesPresenter,
    appointmentEditorPresenter: AppointmentEditorPresenter,
    appointmentPlannerPresenter: AppointmentPlannerPresenter,
    appointmentReschedulePresenter: AppointmentReschedulePresenter,
    appointmentSeriesExtensionPresenter: AppointmentSeriesExtensionPresenter,
    appointmentDetailPresenter: AppointmentDetailPresenter,
    accountingDashboardPresenter: AccountingDashboardPresenter,
    accountingOperationsPresenter: AccountingOperationsPresenter,
    accountingFeatureVisibilityPresenter: AccountingFeatureVisibilityPresenter,
    expensePresenter: ExpensePresenter,
    clientAccountingPresenter: ClientAccountingPresenter,
    clientPackagesPresenter: ClientPackagesPresenter,
    schedulingPresenter: SchedulingPresenter,
    settingsPresenter: SettingsPresenter,
    accountPresenter: AccountAccessPresenter,
    accountDeletionPresenter: AccountDeletionPresenter,
    accountPasswordChangePresenter: AccountPasswordChangePresenter,
    syncSurfacePresenter: SyncSurfacePresenter,
    syncDataSourcePresenter: SyncDataSourcePresenter,
    syncConflictsPresenter: SyncConflictsPresenter,
    notificationSettingsPresenter: NotificationSettingsPresenter,
    aboutAppInfo: AboutAppInfo,
    aboutExternalLinkLauncher: AboutExternalLinkLauncher,
    backupExportPresenter: BackupPresenter,
    zoneIdProvider: ZoneIdProvider,
    areRegularAppointmentsEnabled: Boolean,
    clientCommunicationLauncher: ClientCommunicationLauncher,
    backupShareLauncher: BackupShareLauncher,
    onOpenSystemNotificationSettings: () -> Unit,
    onBackupRootReset: (String) -> Unit,
    modifier: Modifier = Modifier,
    accountDeletionRecoveryPresenter: AccountDeletionRecoveryPresenter? = null,
    todayUpdateBanner: (@Composable () -> Unit)? = null,
    settingsVersionRow: (@Composable () -> Unit)? = null
): Unit {
    // The state is collected once here and handed to each accounting entry, so all of them see the
    // same visibility value. Collection runs only while the lifecycle is at least started.
    val accountingFeatureVisibilityState by accountingFeatureVisibilityPresenter.accountingFeatureVisibilityState.collectAsStateWithLifecycle()
    // The random third value gives every tap its own route, so opening the same appointment with
    // the same launch action twice never yields two equal keys. Both lambdas are remembered so
    // their identity stays stable across recompositions, keyed on the presenter and on the
    // navigator they capture.
    val retryAccountingFeatureVisibility = remember(accountingFeatureVisibilityPresenter) { accountingFeatureVisibilityPresenter::retryAccountingFeatureVisibility }; val openAppointmentDetail = remember(navigator) { { appointmentId: UUID, launchAction: AppointmentDetailLaunchAction -> navigator.navigate(AppointmentDetailRoute(appointmentId.toString(), launchAction.rawValue, UUID.randomUUID().toString())) } }

    // Every entry receives its route, even where the screen needs nothing from it. Ids travel as
    // strings and are parsed here, and a string that does not parse shows an error screen instead
    // of the editor.
    val entryProvider = entryProvider<NavKey> {
        // TodayCallbacks takes its lambdas by position. Many share the same (UUID) -> Unit shape,
        // so swapping two of them still compiles and silently wires the wrong action. Keep this
        // order in line with the constructor.
        entry<TodayRoute> { route ->
            TodayDestination(
                todayPresenter,
                TodayCallbacks(
                    { navigator.navigate(SettingsRoute) },
                    { navigator.navigate(PastOpenAppointmentsRoute) },
                    { appointmentId -> navigator.navigate(AppointmentDetailRoute(appointmentId.toString())) },
                    { appointmentId -> openAppointmentDetail(appointmentId, AppointmentDetailLaunchAction.CONFIRM) },
                    { appointmentId -> openAppointmentDetail(appointmentId, AppointmentDetailLaunchAction.COMPLETE) },
                    { appointmentId, flag ->
                        navigateToAppointmentEdit(navigator, areRegularAppointmentsEnabled, appointmentId, flag)
                    },
                    { appointmentId ->
                        navigateToAppointmentReschedule(navigator, areRegularAppointmentsEnabled, appointmentId)
                    },
                    { appointmentId -> openAppointmentDetail(appointmentId, AppointmentDetailLaunchAction.CANCEL) },
                    { appointmentId -> openAppointmentDetail(appointmentId, AppointmentDetailLaunchAction.END_SERIES) },
                    { clientId, appointmentId ->
                        navigator.navigate(NewPaymentForClientRoute(clientId.toString(), appointmentId.toString()))
                    },
                    { eventId -> navigator.navigate(EditCalendarBlockRoute(eventId.toString())) },
                    { navigator.navigate(CalendarRoute) },
                    { navigateToNewTodayAppointment(navigator, todayPresenter, areRegularAppointmentsEnabled) },
                    { navigator.navigate(NewClientRoute) },
                    { navigator.navigate(TodayClientActionPickerRoute(TodayClientAction.PAYMENT.rawValue)) },
                    { navigator.navigate(TodayClientActionPickerRoute(TodayClientAction.PACKAGE.rawValue)) },
                ),
                syncSurfacePresenter = syncSurfacePresenter,
                onSyncStatusClick = { hasConflicts ->
                    if (hasConflicts) {
                        // Conflicts take priority. Without them, the status opens the account
                        // screen instead.
                        navigator.navigate(SyncConflictsRoute)
                    } else {
                        navigator.navigate(AccountRoute)
                    }
                },
                updateBanner = todayUpdateBanner,
            )
        }
        // This entry reads the shared today presenter and starts its lifecycle effect itself,
        // since the Today screen that normally does so is not the one shown.
        entry<PastOpenAppointmentsRoute> { route ->
            TodayLifecycleEffect(todayPresenter)
            val todayState by todayPresenter.todayState.collectAsStateWithLifecycle()
            // The formatter is rebuilt only when the locale, the zone or the 24-hour setting
            // changes, not on every state update.
            val formatter = remember(todayState.locale, todayState.scope.zoneId, todayState.is24Hour) {
                TodayFormatter(
                    todayState.locale,
                    todayState.scope.zoneId,
                    systemTimeOfDayFormat(todayState.locale, todayState.is24Hour),
                )
            }
            // The list comes from today's state, and "now" is taken from that same state, so past
            // items are judged against the presenter's clock.
            PastOpenAppointmentsScreen(
                todayState.appointments,
                formatter,
                todayState.now,
                { navigator.goBack() },
                todayPresenter::retry,
                { appointmentId -> navigator.navigate(AppointmentDetailRoute(appointmentId.toString())) },
                { appointmentId -> openAppointmentDetail(appointmentId, AppointmentDetailLaunchAction.COMPLETE) },
                Modifier.fillMaxSize(),
            )
        }
        // The action travels as its raw value, not as the enum.
        entry<TodayClientActionPickerRoute> { route ->
            val action = TodayClientAction.fromRawValue(route.actionRawValue)
            // An unknown raw value has no action to complete, so the picker is replaced by an
            // error screen with the same title.
            if (action == null) {
                PendingClientDestination(
                    R.string.today_quick_choose_client_title,
                    { navigator.goBack() },
                    messageRes = R.string.calendar_choose_client_error,
                )
            } else {
                // The clients presenter is shared by every picker and list. Closing the ACTIVE
                // search whenever this route becomes the key clears a query left over from another
                // screen.
                LaunchedEffect(route) { clientsPresenter.closeSearch(ClientListScope.ACTIVE) }
                // Keyed on the route, the query resets for a new picker route but survives
                // recreation through saved state.
                var query by rememberSaveable(route) { mutableStateOf("") }
                val clientsState by clientsPresenter.activeState.collectAsStateWithLifecycle()
                CalendarAppointmentClientPickerScreen(
                    clientsState,
                    query,
                    { query = it },
                    { navigator.goBack() },
                    { clientsPresenter.retry(ClientListScope.ACTIVE) },
                    { openNewClientFromPicker(navigator, route) },
                    { clientId -> completeTodayClientAction(navigator, action, route, clientId) },
                    titleRes = R.string.today_quick_choose_client_title,
                )
            }
        }
        entry<TodayClientActionNewClientRoute> { route ->
            val action = TodayClientAction.fromRawValue(route.actionRawValue)
            // The same raw value is parsed again here because this route carries it separately
            // from the picker's route.
            if (action == null) {
                PendingClientDestination(
                    R.string.client_editor_create_title,
                    { navigator.goBack() },
                    messageRes = R.string.calendar_choose_client_error,
                )
            } else {
                ClientEditorDestination(
                    clientsPresenter,
                    ClientEditorMode.Create,
                    { navigator.goBack() },
                    { clientId ->
                        navigator.goBack()
                        // Back runs first so that the replacement acts on the entry beneath this
                        // editor, not on the editor itself. The client id just created becomes
                        // part of the action's target route.
                        replaceCurrentOrNavigate(navigator, targetRoute(action, clientId, route))
                    },
                )
            }
        }
        entry<SettingsRoute> { route ->
            SettingsDestination(settingsPresenter, navigator, settingsVersionRow, accountPresenter, syncSurfacePresenter)
        }
        entry<AccountRoute> { route ->
            AccountDestination(accountPresenter, navigator, syncSurfacePresenter, accountDeletionRecoveryPresenter)
        }
        entry<SyncDataSourceRoute> { route ->
            SyncDataSourceDestination(syncDataSourcePresenter, navigator)
        }
        entry<SyncConflictsRoute> { route ->
            SyncConflictsDestination(syncConflictsPresenter, navigator)
        }
        entry<SyncConflictDetailRoute> { route ->
            SyncConflictDetailDestination(syncConflictsPresenter, navigator, route)
        }
        entry<AccountDeletionRoute> { route ->
            AccountDeletionDestination(accountDeletionPresenter, navigator)
        }
        entry<AccountPasswordChangeRoute> { route ->
            AccountPasswordChangeDestination(accountPasswordChangePresenter, navigator)
        }
        entry<ClientContactImportRoute> { route ->
            ClientContactImportDestination(clientContactImportPresenter, navigator)
        }
        entry<NotificationSettingsRoute> { route ->
            NotificationSettingsDestination(notificationSettingsPresenter, navigator, onOpenSystemNotificationSettings)
        }
        entry<AboutRoute> { route ->
            AboutDestination(aboutAppInfo, aboutExternalLinkLauncher, navigator)
        }
        entry<LicensesRoute> { route ->
            LicensesScreen({ navigator.goBack() })
        }
        entry<UserGuideRoute> { route ->
            UserGuideScreen({ navigator.goBack() })
        }
        entry<BackupRoute> { route ->
            BackupDestination(backupExportPresenter, backupShareLauncher, zoneIdProvider, navigator, onBackupRootReset)
        }
        entry<WorkScheduleRoute> { route ->
            WorkScheduleDestination(schedulingPresenter, navigator)
        }
        entry<WorkScheduleEditorRoute> { route ->
            val replacingVersionId = route.replacingVersionId?.toUuidOrNull()
            // An absent id is valid and means no version is being replaced. Only an id that is
            // present but unparsable, such as "abc", gets the error screen.
            if (route.replacingVersionId != null && replacingVersionId == null) {
                PendingClientDestination(
                    R.string.work_schedule_title,
                    { navigator.goBack() },
                    messageRes = R.string.work_schedule_load_error_message,
                )
            } else {
                // This id is null exactly when the route carried none.
                WorkScheduleEditorDestination(schedulingPresenter, replacingVersionId, { navigator.goBack() })
            }
        }
        entry<ServicesRoute> { route ->
            ServicesDestination(servicesPresenter, navigator)
        }
        entry<NewServiceRoute> { route ->
            NewServiceDestination(servicesPresenter, navigator)
        }
        // An id that does not parse as a UUID never reaches the editor.
        entry<EditServiceRoute> { route ->
            val serviceId = route.serviceId.toUuidOrNull()
            if (serviceId == null) {
                PendingClientDestination(
                    R.string.service_editor_edit_title,
                    { navigator.goBack() },
                    messageRes = R.string.service_editor_not_found_message,
                )
            } else {
                ServiceEditorDestination(servicesPresenter, ServiceEditorMode.Edit(serviceId), { navigator.goBack() })
            }
        }
        // As with TodayCallbacks, these callbacks are positional and several share a type. Their
        // order must follow the constructor's parameter order.
        entry<CalendarRoute> { route ->
            val callbacks = CalendarAppointmentCallbacks(
                { appointmentId -> navigator.navigate(AppointmentDetailRoute(appointmentId.toString())) },
                { appointmentId -> openAppointmentDetail(appointmentId, AppointmentDetailLaunchAction.CONFIRM) },
                { appointmentId -> openAppointmentDetail(appointmentId, AppointmentDetailLaunchAction.COMPLETE) },
                { appointmentId, flag ->
                    navigateToAppointmentEdit(navigator, areRegularAppointmentsEnabled, appointmentId, flag)
                },
                { appointmentId ->
                    navigateToAppointmentReschedule(navigator, areRegularAppointmentsEnabled, appointmentId)
                },
                { appointmentId -> openAppointmentDetail(appointmentId, AppointmentDetailLaunchAction.CANCEL) },
                { clientId, appointmentId ->
                    navigator.navigate(NewPaymentForClientRoute(clientId.toString(), appointmentId.toString()))
                },
                { appointmentId -> openAppointmentDetail(appointmentId, AppointmentDetailLaunchAction.END_SERIES) },
            )
            CalendarDayDestination(
                schedulingPresenter,
                { navigator.navigate(WorkScheduleRoute) },
                { date -> navigator.navigate(ScheduleDayOverrideRoute(date.canonicalValue)) },
                { date ->
                    startCalendarDayAppointment(schedulingPresenter, navigator, areRegularAppointmentsEnabled, date)
                },
                { date, startTime ->
                    startCalendarSlotAppointment(
                        schedulingPresenter,
                        navigator,
                        areRegularAppointmentsEnabled,
                        date,
                        startTime,
                    )
                },
                { date -> navigator.navigate(NewCalendarBlockRoute(date.canonicalValue)) },
                callbacks,
                { calendarBlockId -> navigator.navigate(EditCalendarBlockRoute(calendarBlockId.toString())) },
            )
        }
        // The date travels in canonical string form. A value that does not parse shows the load
        // error rather than an override for some other day.
        entry<ScheduleDayOverrideRoute> { route ->
            val date = ScheduleDate.fromCanonicalOrNull(route.localDate)
            if (date == null) {
                PendingClientDestination(
                    R.string.schedule_day_override_title,
                    { navigator.goBack() },
                    messageRes = R.string.schedule_day_override_load_error_message,
                )
            } else {
                ScheduleDayOverrideDestination(schedulingPresenter, date, { navigator.goBack() })
            }
        }
        // This is the same canonical date check used for overrides, with the calendar block load
        // message instead.
        entry<NewCalendarBlockRoute> { route ->
            val date = ScheduleDate.fromCanonicalOrNull(route.localDate)
            if (date == null) {
                PendingClientDestination(
                    R.string.calendar_block_create_title,
                    { navigator.goBack() },
                    messageRes = R.string.calendar_block_load_error,
                )
            } else {
                CalendarBlockEditorDestination(
                    schedulingPresenter,
                    CalendarBlockEditorRequest.Create(date),
                    { navigator.goBack() },
                )
            }
        }
        // Block ids are parsed the same way as the other ids, and an unparsable one shows the
        // block load error.
        entry<EditCalendarBlockRoute> { route ->
            val calendarBlockId = route.calendarBlockId.toUuidOrNull()
            if (calendarBlockId == null) {
                PendingClientDestination(
                    R.string.calendar_block_edit_title,
                    { navigator.goBack() },
                    messageRes = R.string.calendar_block_load_error,
                )
            } else {
                CalendarBlockEditorDestination(
                    schedulingPresenter,
                    CalendarBlockEditorRequest.Edit(calendarBlockId),
                    { navigator.goBack() },
                )
            }
        }
        // A bad date stops the picker, because the appointment opened after picking needs that
        // day.
        entry<CalendarAppointmentClientPickerRoute> { route ->
            val date = ScheduleDate.fromCanonicalOrNull(route.localDate)
            if (date == null) {
                PendingClientDestination(
                    R.string.calendar_choose_client_title,
                    { navigator.goBack() },
                    messageRes = R.string.calendar_choose_client_error,
                )
            } else {
                // This is the same reset as the other pickers. A search left open elsewhere on the
                // shared presenter is cleared for this route.
                LaunchedEffect(route) { clientsPresenter.closeSearch(ClientListScope.ACTIVE) }
                var query by rememberSaveable(route) { mutableStateOf("") }
                val clientsState by clientsPresenter.activeState.collectAsStateWithLifecycle()
                CalendarAppointmentClientPickerScreen(
                    clientsState,
                    query,
                    { query = it },
                    { navigator.goBack() },
                    { clientsPresenter.retry(ClientListScope.ACTIVE) },
                    { openNewClientFromPicker(navigator, route) },
                    { clientId ->
                        openCalendarAppointmentForClient(navigator, date, zoneIdProvider, route, clientId)
                    },
                )
            }
        }
        // The date is checked again because this route carries its own copy.
        entry<CalendarAppointmentNewClientRoute> { route ->
            val date = ScheduleDate.fromCanonicalOrNull(route.localDate)
            if (date == null) {
                PendingClientDestination(
                    R.string.client_editor_create_title,
                    { navigator.goBack() },
                    messageRes = R.string.calendar_choose_client_error,
                )
            } else {
                // The new client's id goes straight to opening the appointment for the checked
                // date, using the zone from the provider.
                ClientEditorDestination(
                    clientsPresenter,
                    ClientEditorMode.Create,
                    { navigator.goBack() },
                    { clientId ->
                        openCalendarAppointmentForNewClient(navigator, date, zoneIdProvider, route, clientId)
                    },
                )
            }
        }
        entry<ClientsRoute> { route ->
            ClientsDestination(clientsPresenter, zoneIdProvider, navigator)
        }
        entry<ArchivedClientsRoute> { route ->
            ArchivedClientsDestination(clientsPresenter, zoneIdProvider, navigator)
        }
        entry<NewClientRoute> { route ->
            ClientEditorDestination(clientsPresenter, ClientEditorMode.Create, { navigator.goBack() })
        }
        // Client editor ids go through their own parser, not toUuidOrNull.
        entry<EditClientRoute> { route ->
            val clientId = route.clientId.toClientEditorUuidOrNull()
            if (clientId == null) {
                PendingClientDestination(
                    R.string.client_editor_edit_title,
                    { navigator.goBack() },
                    messageRes = R.string.client_editor_not_found_message,
                )
            } else {
                ClientEditorDestination(clientsPresenter, ClientEditorMode.Edit(clientId), { navigator.goBack() })
            }
        }
        entry<ClientDetailRoute> { route ->
            ClientDetailDestination(route, navigator, clientsPresenter, clientCommunicationLauncher, areRegularAppointmentsEnabled)
        }
        // The create editor needs a valid client. The day and the start time are optional.
        entry<NewAppointmentForClientRoute> { route ->
            val clientId = route.clientId.toUuidOrNull()
            if (clientId == null) {
                PendingClientDestination(
                    R.string.appointment_editor_create_title,
                    { navigator.goBack() },
                    messageRes = R.string.client_detail_not_found_message,
                )
            } else {
                // Each epoch-millis value maps to an Instant only when present. A null stays null
                // and is passed through as null.
                val mode = AppointmentEditorDestinationMode.CreateForClient(
                    clientId,
                    route.selectedDayEpochMillis?.let { Instant.ofEpochMilli(it) },
                    route.initialStartEpochMillis?.let { Instant.ofEpochMilli(it) },
                    route.allowsPackageBilling,
                    route.allowsSeriesCreation,
                )
                AppointmentEditorDestination(
                    appointmentEditorPresenter,
                    mode,
                    { navigator.goBack() },
                    { openAppointmentPlanner(navigator, route) },
                    { id, createAppointmentId ->
                        navigator.navigate(NewPackageForClientRoute(id.toString(), createAppointmentId.toString()))
                    },
                    if (route.allowsClientChange) {
                        { request: AppointmentEditorClientChangeRequest ->
                            openAppointmentClientChange(navigator, route, request)
                        }
                    } else {
                        null
                    },
                )
            }
        }
        // The change request is rebuilt from the route. If that fails, the picker shows an error
        // instead.
        entry<AppointmentClientChangePickerRoute> { route ->
            val request = requestOrNull(route)
            if (request == null) {
                PendingClientDestination(
                    R.string.calendar_choose_client_title,
                    { navigator.goBack() },
                    messageRes = R.string.calendar_choose_client_error,
                )
            } else {
                // The search is cleared here as well, because this picker reads the same ACTIVE
                // list as the others.
                LaunchedEffect(route) { clientsPresenter.closeSearch(ClientListScope.ACTIVE) }
                var query by rememberSaveable(route) { mutableStateOf("") }
                val clientsState by clientsPresenter.activeState.collectAsStateWithLifecycle()
                CalendarAppointmentClientPickerScreen(
                    clientsState,
                    query,
                    { query = it },
                    {
                        // The editor presenter is told the pending change was dropped before the
                        // picker is popped, so the request does not stay staged after the user
                        // leaves without choosing.
                        appointmentEditorPresenter.cancelAppointmentEditorClientChange(request)
                        navigator.goBack()
                    },
                    { clientsPresenter.retry(ClientListScope.ACTIVE) },
                    { openNewClientFromPicker(navigator, route) },
                    { targetClientId ->
                        val handoff = appointmentEditorPresenter.stageAppointmentEditorClientChange(request, targetClientId)
                        // A null handoff means the presenter refused the change. Nothing is
                        // navigated, and the picker stays open.
                        if (handoff != null) {
                            // Back first removes the picker, so the replacement acts on the editor
                            // that opened it rather than on the picker.
                            navigator.goBack()
                            replaceCurrentOrNavigate(
                                navigator,
                                targetRoute(handoff, route.allowsPackageBilling, route.allowsSeriesCreation),
                            )
                        }
                    },
                )
            }
        }
        // The request is rebuilt from this route's own fields, in the same way as in the picker.
        entry<AppointmentClientChangeNewClientRoute> { route ->
            val request = requestOrNull(route)
            if (request == null) {
                PendingClientDestination(
                    R.string.client_editor_create_title,
                    { navigator.goBack() },
                    messageRes = R.string.calendar_choose_client_error,
                )
            } else {
                ClientEditorDestination(
                    clientsPresenter,
                    ClientEditorMode.Create,
                    { navigator.goBack() },
                    { targetClientId ->
                        val handoff = appointmentEditorPresenter.stageAppointmentEditorClientChange(request, targetClientId)
                        // The first back always leaves this client editor. The second back, taken
                        // only when a handoff exists, also leaves the picker beneath it, so the
                        // replacement acts on the entry below both. With no handoff, the user
                        // lands back on the picker.
                        navigator.goBack()
                        if (handoff != null) {
                            navigator.goBack()
                            // The target route carries this route's package-billing and
                            // series-creation flags, so the editor that takes over keeps the same
                            // permissions as the one it replaces.
                            replaceCurrentOrNavigate(
                                navigator,
                                targetRoute(handoff, route.allowsPackageBilling, route.allowsSeriesCreation),
                            )
                        }
                    },
                )
            }
        }
        // The handoff is rebuilt from the route. Without it there is nothing to edit, so the
        // load-failure message is shown.
        entry<AppointmentClientChangeTargetRoute> { route ->
            val handoff = handoffOrNull(route)
            if (handoff == null) {
                PendingClientDestination(
                    R.string.appointment_editor_create_title,
                    { navigator.goBack() },
                    messageRes = R.string.appointment_editor_load_failure_message,
                )
            } else {
                // Unlike the create entry, this mode always passes a client-change handler, so the
                // client can be changed again from the handed-off editor.
                AppointmentEditorDestination(
                    appointmentEditorPresenter,
                    AppointmentEditorDestinationMode.ChangeClient(
                        handoff,
                        route.allowsPackageBilling,
                        route.allowsSeriesCreation,
                    ),
                    { navigator.goBack() },
                    { openAppointmentPlanner(navigator, route) },
                    { id, createAppointmentId ->
                        navigator.navigate(NewPackageForClientRoute(id.toString(), createAppointmentId.toString()))
                    },
                    { request -> openAppointmentClientChange(navigator, route, request) },
                )
            }
        }
        entry<EditAppointmentRoute> { route ->
            val appointmentId = route.appointmentId.toUuidOrNull()
            if (appointmentId == null) {
                PendingClientDestination(
                    R.string.appointment_editor_edit_title,
                    { navigator.goBack() },
                    messageRes = R.string.appointment_editor_not_found_message,
                )
            } else {
                // Edit mode passes no package-creation or client-change handlers, only close and
                // open-planner.
                AppointmentEditorDestination(
                    appointmentEditorPresenter,
                    AppointmentEditorDestinationMode.Edit(
                        appointmentId,
                        route.allowsPackageBilling,
                        route.allowsSeriesCreation,
                    ),
                    { navigator.goBack() },
                    { openAppointmentPlanner(navigator, route) },
                )
            }
        }
        // The planner shares the editor presenter, so the appointment being planned stays with the
        // editor that opened it.
        entry<NewAppointmentPlannerRoute> { route ->
            val clientId = route.clientId.toUuidOrNull()
            if (clientId == null) {
                PendingClientDestination(
                    R.string.appointment_editor_create_title,
                    { navigator.goBack() },
                    messageRes = R.string.client_detail_not_found_message,
                )
            } else {
                val mode = AppointmentPlannerDestinationMode.CreateForClient(
                    clientId,
                    route.selectedDayEpochMillis?.let { Instant.ofEpochMilli(it) },
                    route.allowsPackageBilling,
                    route.allowsSeriesCreation,
                )
                // Day taps open that day's override, and the schedule action opens the weekly work
                // schedule.
                AppointmentPlannerDestination(
                    appointmentPlannerPresenter,
                    appointmentEditorPresenter,
                    mode,
                    { navigator.goBack() },
                    { date -> navigator.navigate(ScheduleDayOverrideRoute(date.canonicalValue)) },
                    { navigator.navigate(WorkScheduleRoute) },
                )
            }
        }
        entry<RescheduleAppointmentRoute> { route ->
            val appointmentId = route.appointmentId.toUuidOrNull()
            if (appointmentId == null) {
                PendingClientDestination(
                    R.string.appointment_editor_edit_title,
                    { navigator.goBack() },
                    messageRes = R.string.appointment_editor_not_found_message,
                )
            } else {
                // Only the series flag is passed through. This destination takes no
                // package-billing flag.
                AppointmentRescheduleDestination(
                    appointmentReschedulePresenter,
                    appointmentPlannerPresenter,
                    appointmentId,
                    { navigator.goBack() },
                    { date -> navigator.navigate(ScheduleDayOverrideRoute(date.canonicalValue)) },
                    { navigator.navigate(WorkScheduleRoute) },
                    route.allowsSeriesCreation,
                )
            }
        }
        // This is the edit counterpart of the create planner. A bad appointment id shows the
        // not-found message.
        entry<EditAppointmentPlannerRoute> { route ->
            val appointmentId = route.appointmentId.toUuidOrNull()
            if (appointmentId == null) {
                PendingClientDestination(
                    R.string.appointment_editor_edit_title,
                    { navigator.goBack() },
                    messageRes = R.string.appointment_editor_not_found_message,
                )
            } else {
                AppointmentPlannerDestination(
                    appointmentPlannerPresenter,
                    appointmentEditorPresenter,
                    AppointmentPlannerDestinationMode.Edit(
                        appointmentId,
                        route.allowsPackageBilling,
                        route.allowsSeriesCreation,
                    ),
                    { navigator.goBack() },
                    { date -> navigator.navigate(ScheduleDayOverrideRoute(date.canonicalValue)) },
                    { navigator.navigate(WorkScheduleRoute) },
                )
            }
        }
        entry<NewPaymentForClientRoute> { route ->
            val clientId = route.clientId.toUuidOrNull()
            val appointmentId = route.appointmentId?.toUuidOrNull()
            // An appointment id that is present but unparsable blocks the editor.
            val hasInvalidAppointmentId = route.appointmentId != null && appointmentId == null
            // The editor opens only when the client id parses and the optional appointment id is
            // either absent or valid.
            if (clientId != null && !hasInvalidAppointmentId) {
                PaymentEditorDestination(clientAccountingPresenter, clientId, appointmentId, { navigator.goBack() })
            } else {
                PendingClientDestination(
                    R.string.payment_editor_title,
                    { navigator.goBack() },
                    messageRes = if (clientId == null) {
                        // The client id is checked first. If both ids are bad, the message reports
                        // the missing client.
                        R.string.payment_editor_not_found_message
                    } else {
                        // Reaching this branch means the client id parsed, so the failure is the
                        // appointment id.
                        R.string.appointment_detail_not_found_message
                    },
                )
            }
        }
        entry<NewPaymentRoute> { route ->
            NewPaymentDestination(clientAccountingPresenter, navigator)
        }
        // The package flows receive the shared visibility state and its retry, so they can show
        // unavailable content when the feature is off.
        entry<NewPackageForClientRoute> { route ->
            NewPackageForClientDestination(route, navigator, clientPackagesPresenter, accountingFeatureVisibilityState, retryAccountingFeatureVisibility, appointmentEditorPresenter)
        }
        entry<NewPackageRoute> { route ->
            NewPackageDestination(clientPackagesPresenter, navigator, accountingFeatureVisibilityState, retryAccountingFeatureVisibility)
        }
        entry<AccountingClientPickerRoute> { route ->
            AccountingClientPickerDestination(route, navigator, retryAccountingFeatureVisibility, clientAccountingPresenter, clientPackagesPresenter, clientsPresenter, accountingFeatureVisibilityState)
        }
        entry<NewExpenseRoute> { route ->
            NewExpenseDestination(expensePresenter, navigator, accountingFeatureVisibilityState, retryAccountingFeatureVisibility)
        }
        entry<AppointmentDetailRoute> { route ->
            AppointmentDetailDestination(route, navigator, appointmentDetailPresenter, clientCommunicationLauncher, areRegularAppointmentsEnabled)
        }
        // The series flag is passed to the extension screen along with the parsed id.
        entry<ExtendAppointmentSeriesRoute> { route ->
            val appointmentId = route.appointmentId.toUuidOrNull()
            if (appointmentId == null) {
                PendingClientDestination(
                    R.string.appointment_series_extension_title,
                    { navigator.goBack() },
                    messageRes = R.string.appointment_editor_not_found_message,
                )
            } else {
                AppointmentSeriesExtensionDestination(
                    appointmentSeriesExtensionPresenter,
                    appointmentId,
                    { navigator.goBack() },
                    route.allowsSeriesCreation,
                )
            }
        }
        // Ledger, expense and package ids are all parsed the same way. An unparsable one shows
        // that screen's not-found message.
        entry<LedgerEntryDetailRoute> { route ->
            val ledgerEntryId = route.ledgerEntryId.toUuidOrNull()
            if (ledgerEntryId == null) {
                PendingClientDestination(
                    R.string.ledger_detail_title,
                    { navigator.goBack() },
                    messageRes = R.string.ledger_detail_not_found_message,
                )
            } else {
                LedgerEntryDetailDestination(clientAccountingPresenter, ledgerEntryId, { navigator.goBack() })
            }
        }
        entry<ExpenseDetailRoute> { route ->
            val expenseId = route.expenseId.toUuidOrNull()
            if (expenseId == null) {
                PendingClientDestination(
                    R.string.expense_detail_title,
                    { navigator.goBack() },
                    messageRes = R.string.expense_detail_not_found_message,
                )
            } else {
                ExpenseDetailDestination(expensePresenter, expenseId, { navigator.goBack() })
            }
        }
        entry<ClientPackageDetailRoute> { route ->
            val packageId = route.packageId.toUuidOrNull()
            if (packageId == null) {
                PendingClientDestination(
                    R.string.package_detail_title,
                    { navigator.goBack() },
                    messageRes = R.string.package_detail_not_found_message,
                )
            } else {
                // This state is collected only once the id has parsed, so an invalid id never
                // subscribes to the package detail flow.
                val packageDetailState by clientPackagesPresenter.clientPackageDetailState.collectAsStateWithLifecycle()
                // The gate receives route access for the PACKAGES feature, plus presenter hooks
                // that all refer to this one package id. It chooses between the unavailable
                // content and the detail screen.
                AccountingOptionalRouteGate(
                    routeAccess(accountingFeatureVisibilityState, AccountingOptionalFeature.PACKAGES),
                    packageId,
                    { clientPackagesPresenter.activateClientPackageDetail(packageId) },
                    { clientPackagesPresenter.ownsClientPackageDetailSession(packageId) },
                    { clientPackagesPresenter.isClientPackageDetailRouteDismissBlocked(packageId) },
                    packageDetailState,
                    { clientPackagesPresenter.requestClientPackageDetailDismiss(packageId) },
                    { navigator.goBack() },
                    { onClose ->
                        AccountingFeatureUnavailableContent(
                            retryAccountingFeatureVisibility,
                            accountingFeatureVisibilityState,
                            onClose,
                        )
                    },
                    { onFinished ->
                        ClientPackageDetailDestination(clientPackagesPresenter, packageId, onFinished)
                    },
                )
            }
        }
        // The accounting entries below all receive the shared visibility state and its retry.
        entry<AccountingRoute> { route ->
            AccountingDestination(accountingDashboardPresenter, retryAccountingFeatureVisibility, navigator, accountingFeatureVisibilityState)
        }
        entry<AccountingOperationsRoute> { route ->
            AccountingOperationsDestination(accountingOperationsPresenter, zoneIdProvider, retryAccountingFeatureVisibility, navigator, accountingFeatureVisibilityState)
        }
        entry<AccountingPackagesRoute> { route ->
            AccountingPackagesDestination(retryAccountingFeatureVisibility, navigator, clientPackagesPresenter, accountingFeatureVisibilityState)
        }
    }

    // The entries come from the navigation state's decorated back stack, so only routes on that
    // stack are rendered.
    NavDisplay(
        entries = navigationState.decoratedEntries(entryProvider),
        onBack = {
            // Leaving the archived list also closes its search.
            if (
                navigationState.currentRoute == ArchivedClientsRoute
            ) {
                // This check has to run before goBack. Once goBack has run, the current route is
                // no longer the archived list, and its search would stay open.
                clientsPresenter.closeSearch(
                    ClientListScope.ARCHIVED
                )
            }
            navigator.goBack()
        },
        modifier = modifier,
    )
}
