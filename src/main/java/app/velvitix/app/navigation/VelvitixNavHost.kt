/*
 * Builds the app's navigation graph. One entry provider maps each route key handled here to the
 * composable that draws it, and a NavDisplay renders the entries the navigation state produces
 * from that provider. Routes carry ids, dates and instants as strings or epoch millis, so most
 * entries parse them first and show a PendingClientDestination with an error message when parsing
 * fails. All movement goes through the shared VelvitixNavigator, whose navigate, goBack and
 * replaceCurrentOrNavigate calls are combined into multi-step flows that pick or create a client
 * and then open an editor. Accounting screens read one feature-visibility State, collected at the
 * top, and decide at render or click time whether an optional feature may open.
 */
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
import androidx.compose.runtime.MutableState
import app.velvitix.feature.account.ui.AccountDestination
import app.velvitix.feature.account.ui.SettingsAccountCard
import app.velvitix.feature.settings.ui.SettingsDestination
import app.velvitix.feature.sync.ui.SyncDataSourceDestination
import androidx.navigation3.runtime.EntryProviderScope
import app.velvitix.feature.account.ui.AccountDeletionDestination
import app.velvitix.feature.account.ui.AccountPasswordChangeDestination
import app.velvitix.feature.backup.ui.BackupDestination
import app.velvitix.feature.clients.ui.ClientContactImportDestination
import app.velvitix.feature.reminders.ui.NotificationSettingsDestination
import app.velvitix.feature.scheduling.ui.CalendarDayUiState
import app.velvitix.feature.scheduling.ui.WorkScheduleDestination
import app.velvitix.feature.services.ui.ServicesDestination
import app.velvitix.feature.settings.ui.AboutAppDestination
import androidx.compose.runtime.State
import app.velvitix.feature.accounting.ui.AccountingDashboardDestination
import app.velvitix.feature.accounting.ui.AccountingFeatureVisibilityState
import app.velvitix.feature.accounting.ui.AccountingOperationsDestination
import app.velvitix.feature.packages.ui.AccountingPackagesOverviewDestination
import app.velvitix.feature.packages.ui.AccountingPackagesOverviewPresenter
import app.velvitix.feature.appointments.ui.AppointmentEditorClientChangeHandoff

/**
 * Receives every presenter and launcher as a parameter and passes them down unchanged. The host
 * keeps no state of its own beyond the collected accounting visibility and two remembered lambdas.
 * areRegularAppointmentsEnabled is handed to the helpers below as their allowsSeriesCreation flag.
 * The three trailing optional parameters default to null and go as given to the account screen,
 * the Today screen and the settings screen.
 */
@Composable
internal fun VelvitixNavHost(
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
    // Collected once here as a State, and the State object itself, not its value, is passed to the
    // accounting entries. Each place that reads .value therefore sees the latest visibility,
    // whether it reads during composition or inside a click handler. Collection follows the
    // lifecycle and pauses while the owner is below started.
    val accountingFeatureVisibilityState = accountingFeatureVisibilityPresenter.accountingFeatureVisibilityState.collectAsStateWithLifecycle()
    // The retry method reference is remembered per presenter, so entries get the same lambda
    // across recompositions. openAppointmentDetail builds an AppointmentDetailRoute from the id
    // string, the launch action's rawValue and a fresh random UUID string on every call. Two
    // launches with the same id and action therefore still differ in that third value. The plain
    // "open detail" callbacks below use the one-argument constructor instead.
    val retryAccountingFeatureVisibility = remember(accountingFeatureVisibilityPresenter) { accountingFeatureVisibilityPresenter::retryAccountingFeatureVisibility }; val openAppointmentDetail = remember(navigator) { { appointmentId: UUID, launchAction: AppointmentDetailLaunchAction -> navigator.navigate(AppointmentDetailRoute(appointmentId.toString(), launchAction.rawValue, UUID.randomUUID().toString())) } }

    // The entry provider picks the block whose route type matches the key being shown. Each block
    // receives that key instance as route, so all per-route arguments come from its fields.
    val entryProvider = entryProvider<NavKey> {
        // TodayCallbacks is built positionally, so the lambda order must match its constructor.
        // Edit and reschedule pass areRegularAppointmentsEnabled through as the series-creation
        // flag. Confirm, complete, cancel and end-series do not act here: each opens the detail
        // screen with the matching launch action.
        entry<TodayRoute> { route ->
            TodayDestination(
                todayPresenter,
                TodayCallbacks(
                    { navigator.navigate(SettingsRoute) },
                    { navigator.navigate(PastOpenAppointmentsRoute) },
                    { appointmentId -> navigator.navigate(AppointmentDetailRoute(appointmentId.toString())) },
                    { appointmentId -> openAppointmentDetail(appointmentId, AppointmentDetailLaunchAction.CONFIRM) },
                    { appointmentId -> openAppointmentDetail(appointmentId, AppointmentDetailLaunchAction.COMPLETE) },
                    { appointmentId, allowsPackageBilling ->
                        openAppointmentEditor(navigator, areRegularAppointmentsEnabled, appointmentId, allowsPackageBilling)
                    },
                    { appointmentId ->
                        openAppointmentReschedule(navigator, areRegularAppointmentsEnabled, appointmentId)
                    },
                    { appointmentId -> openAppointmentDetail(appointmentId, AppointmentDetailLaunchAction.CANCEL) },
                    { appointmentId -> openAppointmentDetail(appointmentId, AppointmentDetailLaunchAction.END_SERIES) },
                    { clientId, appointmentId ->
                        navigator.navigate(NewPaymentForClientRoute(clientId.toString(), appointmentId.toString()))
                    },
                    { eventId -> navigator.navigate(EditCalendarBlockRoute(eventId.toString())) },
                    { navigator.navigate(CalendarRoute) },
                    { openAppointmentClientPicker(navigator, todayPresenter, areRegularAppointmentsEnabled) },
                    { navigator.navigate(NewClientRoute) },
                    { navigator.navigate(TodayClientActionPickerRoute(TodayClientAction.PAYMENT.rawValue)) },
                    { navigator.navigate(TodayClientActionPickerRoute(TodayClientAction.PACKAGE.rawValue)) },
                ),
                syncSurfacePresenter = syncSurfacePresenter,
                onSyncStatusClick = { hasConflicts ->
                    if (hasConflicts) {
                        // When conflicts exist, a tap on the sync status opens the conflict inbox
                        // directly. Any other tap opens the account screen, which itself links to
                        // the data source and to the conflict inbox.
                        navigator.navigate(SyncConflictsRoute)
                    } else {
                        navigator.navigate(AccountRoute)
                    }
                },
                updateBanner = todayUpdateBanner,
            )
        }
        // Has no presenter of its own. It reuses the Today presenter, so TodayLifecycleEffect runs
        // here just as on Today, and both screens read the same todayState.
        entry<PastOpenAppointmentsRoute> { route ->
            TodayLifecycleEffect(todayPresenter)
            val todayState by todayPresenter.todayState.collectAsStateWithLifecycle()
            // The formatter is rebuilt only when the locale, the zone or the 24-hour setting
            // changes. Other state updates, such as a new value of now, reuse the existing
            // instance.
            val formatter = remember(todayState.locale, todayState.scope.zoneId, todayState.is24Hour) {
                TodayFormatter(
                    todayState.locale,
                    todayState.scope.zoneId,
                    systemTimeOfDayFormat(todayState.locale, todayState.is24Hour),
                )
            }
            // Arguments are positional: appointments, formatter, now, back, retry of Today's
            // appointment load, plain detail open, detail open with COMPLETE, then the modifier.
            PastOpenAppointmentsScreen(
                todayState.appointments,
                formatter,
                todayState.now,
                { navigator.goBack() },
                todayPresenter::retryTodayAppointments,
                { appointmentId -> navigator.navigate(AppointmentDetailRoute(appointmentId.toString())) },
                { appointmentId -> openAppointmentDetail(appointmentId, AppointmentDetailLaunchAction.COMPLETE) },
                Modifier.fillMaxSize(),
            )
        }
        // A single picker serves the three Today quick actions. actionRawValue is mapped back with
        // fromRawValue, and an unknown value shows an error screen instead of the picker.
        entry<TodayClientActionPickerRoute> { route ->
            val action = TodayClientAction.fromRawValue(route.actionRawValue)
            if (action == null) {
                // PendingClientDestination serves as the error screen throughout this file. Its
                // title names the screen that would have opened, and its only action is going
                // back.
                PendingClientDestination(
                    R.string.today_quick_choose_client_title,
                    { navigator.goBack() },
                    messageRes = R.string.calendar_choose_client_error,
                )
            } else {
                // Entering the picker closes any open search on the presenter's active client
                // list, which the calendar and client-change pickers also read. Keyed on route, so
                // it runs again only when the route value changes.
                LaunchedEffect(route) { clientsPresenter.closeSearch(ClientListScope.ACTIVE) }
                // rememberSaveable keeps the search text across configuration changes and restored
                // state. It starts empty again for each new route value.
                var query by rememberSaveable(route) { mutableStateOf("") }
                val clientsState by clientsPresenter.activeState.collectAsStateWithLifecycle()
                // Picking a client calls openActionTarget, which asks the navigator to replace the
                // current entry with the action's target route. Creating a client instead opens
                // TodayClientActionNewClientRoute, which carries the same fields.
                CalendarAppointmentClientPickerScreen(
                    clientsState,
                    query,
                    { query = it },
                    { navigator.goBack() },
                    { clientsPresenter.retry(ClientListScope.ACTIVE) },
                    { openNewClientForAction(navigator, route) },
                    { clientId -> openActionTarget(navigator, action, route, clientId) },
                    titleRes = R.string.today_quick_choose_client_title,
                )
            }
        }
        // The second step of a Today quick action, used when the user creates a client instead of
        // picking one. The action is parsed again because this route stores only its raw value.
        entry<TodayClientActionNewClientRoute> { route ->
            val action = TodayClientAction.fromRawValue(route.actionRawValue)
            if (action == null) {
                PendingClientDestination(
                    R.string.client_editor_create_title,
                    { navigator.goBack() },
                    messageRes = R.string.calendar_choose_client_error,
                )
            } else {
                // Create mode. The fourth lambda receives the id of the client that was just
                // saved.
                ClientEditorDestination(
                    clientsPresenter,
                    ClientEditorMode.Create,
                    { navigator.goBack() },
                    { clientId ->
                        navigator.goBack()
                        // goBack runs first and pops this editor, leaving the picker on top.
                        // replaceCurrentOrNavigate then aims its replacement at the picker rather
                        // than at this editor. Reversing the two calls would put the target in the
                        // editor's place and leave the picker underneath it.
                        navigator.replaceCurrentOrNavigate(action.targetRoute(clientId, route))
                    },
                )
            }
        }
        // The settings, account and sync entries delegate to the private composables below. Those
        // composables only connect the destination's callbacks to navigator calls.
        entry<SettingsRoute> { route ->
            SettingsContent(settingsPresenter, navigator, settingsVersionRow, accountPresenter, syncSurfacePresenter, route)
        }
        entry<AccountRoute> { route ->
            AccountContent(accountPresenter, navigator, syncSurfacePresenter, accountDeletionRecoveryPresenter, route)
        }
        entry<SyncDataSourceRoute> { route ->
            SyncDataSourceContent(syncDataSourcePresenter, navigator, route)
        }
        entry<SyncConflictsRoute> { route ->
            SyncConflictInboxContent(syncConflictsPresenter, navigator, route)
        }
        entry<SyncConflictDetailRoute> { route ->
            SyncConflictDetailContent(syncConflictsPresenter, navigator, route)
        }
        // These extension helpers register their own entry blocks on this scope. They read no
        // route fields, so each of these screens needs only its presenter or launchers and the
        // navigator.
        accountDeletionEntry(accountDeletionPresenter, navigator)
        accountPasswordChangeEntry(accountPasswordChangePresenter, navigator)
        clientContactImportEntry(clientContactImportPresenter, navigator)
        notificationSettingsEntry(notificationSettingsPresenter, navigator, onOpenSystemNotificationSettings)
        aboutEntry(aboutAppInfo, aboutExternalLinkLauncher, navigator)
        entry<LicensesRoute> { route ->
            LicensesScreen({ navigator.goBack() })
        }
        entry<UserGuideRoute> { route ->
            UserGuideScreen({ navigator.goBack() })
        }
        backupEntry(backupExportPresenter, backupShareLauncher, zoneIdProvider, navigator, onBackupRootReset)
        workScheduleEntry(schedulingPresenter, navigator)
        // replacingVersionId is optional. Null opens the editor for a new schedule version, and a
        // valid UUID opens it to replace that version. Only a string that is present but does not
        // parse shows the load error. Example: WorkScheduleEditorRoute() gives null, passes both
        // checks and reaches the editor with null.
        entry<WorkScheduleEditorRoute> { route ->
            val replacingVersionId = route.replacingVersionId?.toUuidOrNull()
            if (route.replacingVersionId != null && replacingVersionId == null) {
                PendingClientDestination(
                    R.string.work_schedule_title,
                    { navigator.goBack() },
                    messageRes = R.string.work_schedule_load_error_message,
                )
            } else {
                WorkScheduleEditorDestination(schedulingPresenter, replacingVersionId, { navigator.goBack() })
            }
        }
        servicesEntry(servicesPresenter, navigator)
        newServiceEntry(servicesPresenter, navigator)
        // The service id is stored in the route as a string and parsed here. A malformed id shows
        // the not-found message instead of the editor.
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
        // CalendarAppointmentCallbacks repeats the appointment actions that Today wires, but in
        // its own positional order: here the payment callback comes before end-series, not after
        // it.
        entry<CalendarRoute> { route ->
            val callbacks = CalendarAppointmentCallbacks(
                { appointmentId -> navigator.navigate(AppointmentDetailRoute(appointmentId.toString())) },
                { appointmentId -> openAppointmentDetail(appointmentId, AppointmentDetailLaunchAction.CONFIRM) },
                { appointmentId -> openAppointmentDetail(appointmentId, AppointmentDetailLaunchAction.COMPLETE) },
                { appointmentId, allowsPackageBilling ->
                    openAppointmentEditor(navigator, areRegularAppointmentsEnabled, appointmentId, allowsPackageBilling)
                },
                { appointmentId ->
                    openAppointmentReschedule(navigator, areRegularAppointmentsEnabled, appointmentId)
                },
                { appointmentId -> openAppointmentDetail(appointmentId, AppointmentDetailLaunchAction.CANCEL) },
                { clientId, appointmentId ->
                    navigator.navigate(NewPaymentForClientRoute(clientId.toString(), appointmentId.toString()))
                },
                { appointmentId -> openAppointmentDetail(appointmentId, AppointmentDetailLaunchAction.END_SERIES) },
            )
            // Tapping a day or a slot goes through onCalendarDatePicked or onCalendarSlotPicked.
            // Both read the scheduling presenter's current day state and may do nothing at all.
            // The override, new-block and block-edit actions navigate directly, passing the date's
            // canonicalValue or the block id as a string.
            CalendarDayDestination(
                schedulingPresenter,
                { navigator.navigate(WorkScheduleRoute) },
                { date -> navigator.navigate(ScheduleDayOverrideRoute(date.canonicalValue)) },
                { date ->
                    onCalendarDatePicked(schedulingPresenter, navigator, areRegularAppointmentsEnabled, date)
                },
                { date, startTime ->
                    onCalendarSlotPicked(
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
        // The date round-trips as ScheduleDate.canonicalValue. When fromCanonicalOrNull returns
        // null, the load error screen is shown.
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
        entry<NewCalendarBlockRoute> { route ->
            val date = ScheduleDate.fromCanonicalOrNull(route.localDate)
            if (date == null) {
                PendingClientDestination(
                    R.string.calendar_block_create_title,
                    { navigator.goBack() },
                    messageRes = R.string.calendar_block_load_error,
                )
            } else {
                // CalendarBlockEditorRequest.Create carries only the day. The edit route below
                // uses Edit with a block id, and shows the same load error message on bad input.
                CalendarBlockEditorDestination(
                    schedulingPresenter,
                    CalendarBlockEditorRequest.Create(date),
                    { navigator.goBack() },
                )
            }
        }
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
        // The same picker screen as the Today flow, but tied to a calendar day. The date is parsed
        // up front and passed, together with the zone provider and the route, to the helper that
        // opens the next screen for the picked client.
        entry<CalendarAppointmentClientPickerRoute> { route ->
            val date = ScheduleDate.fromCanonicalOrNull(route.localDate)
            if (date == null) {
                PendingClientDestination(
                    R.string.calendar_choose_client_title,
                    { navigator.goBack() },
                    messageRes = R.string.calendar_choose_client_error,
                )
            } else {
                LaunchedEffect(route) { clientsPresenter.closeSearch(ClientListScope.ACTIVE) }
                var query by rememberSaveable(route) { mutableStateOf("") }
                val clientsState by clientsPresenter.activeState.collectAsStateWithLifecycle()
                // No titleRes is passed here, so the screen uses its default title. The Today flow
                // passes today_quick_choose_client_title instead.
                CalendarAppointmentClientPickerScreen(
                    clientsState,
                    query,
                    { query = it },
                    { navigator.goBack() },
                    { clientsPresenter.retry(ClientListScope.ACTIVE) },
                    { navigateToNewClientFromCalendar(navigator, route) },
                    { clientId ->
                        navigateToAppointmentForCalendarClient(navigator, date, zoneIdProvider, route, clientId)
                    },
                )
            }
        }
        // Creates a client from the calendar picker. The new client's id goes to
        // navigateToAppointmentAfterNewClient, along with the same parsed date and zone provider.
        entry<CalendarAppointmentNewClientRoute> { route ->
            val date = ScheduleDate.fromCanonicalOrNull(route.localDate)
            if (date == null) {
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
                        navigateToAppointmentAfterNewClient(navigator, date, zoneIdProvider, route, clientId)
                    },
                )
            }
        }
        entry<ClientsRoute> { route ->
            clientsContent(clientsPresenter, zoneIdProvider, navigator, route)
        }
        entry<ArchivedClientsRoute> { route ->
            archivedClientsContent(clientsPresenter, zoneIdProvider, navigator, route)
        }
        // Plain client creation from a route with no arguments. Only three arguments are passed
        // here. The quick-action and calendar flows pass a fourth lambda that receives the new
        // client's id.
        entry<NewClientRoute> { route ->
            ClientEditorDestination(clientsPresenter, ClientEditorMode.Create, { navigator.goBack() })
        }
        // Parses with toClientEditorUuidOrNull rather than toUuidOrNull. A null result shows the
        // client-not-found message.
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
            clientDetailContent(navigator, clientsPresenter, clientCommunicationLauncher, areRegularAppointmentsEnabled, route)
        }
        entry<NewAppointmentForClientRoute> { route ->
            val clientId = route.clientId.toUuidOrNull()
            if (clientId == null) {
                PendingClientDestination(
                    R.string.appointment_editor_create_title,
                    { navigator.goBack() },
                    messageRes = R.string.client_detail_not_found_message,
                )
            } else {
                // The epoch millis fields become Instants only when they are present. A null day
                // or null start therefore stays null inside the mode.
                val mode = AppointmentEditorDestinationMode.CreateForClient(
                    clientId,
                    route.selectedDayEpochMillis?.let { Instant.ofEpochMilli(it) },
                    route.initialStartEpochMillis?.let { Instant.ofEpochMilli(it) },
                    route.allowsPackageBilling,
                    route.allowsSeriesCreation,
                )
                // Positional callbacks, in order: back, open the planner for this route, open a
                // new package for the client with the id of the appointment being created, and the
                // client-change handler.
                AppointmentEditorDestination(
                    appointmentEditorPresenter,
                    mode,
                    { navigator.goBack() },
                    { navigateToNewAppointmentPlanner(navigator, route) },
                    { id, createAppointmentId ->
                        navigator.navigate(NewPackageForClientRoute(id.toString(), createAppointmentId.toString()))
                    },
                    if (route.allowsClientChange) {
                        { request: AppointmentEditorClientChangeRequest ->
                            navigateToClientChangePicker(navigator, route, request)
                        }
                    } else {
                        // When allowsClientChange is false, the editor receives null and has no
                        // client-change handler. Routes built by appointmentRoute, and by the
                        // APPOINTMENT quick action, set this flag to true.
                        null
                    },
                )
            }
        }
        // The first step of changing the client of an appointment that is being created. The three
        // ids arrive as strings, and requestOrNull rebuilds the request. If any id is not a UUID,
        // an error screen is shown instead.
        entry<AppointmentClientChangePickerRoute> { route ->
            val request = route.requestOrNull()
            if (request == null) {
                PendingClientDestination(
                    R.string.calendar_choose_client_title,
                    { navigator.goBack() },
                    messageRes = R.string.calendar_choose_client_error,
                )
            } else {
                LaunchedEffect(route) { clientsPresenter.closeSearch(ClientListScope.ACTIVE) }
                var query by rememberSaveable(route) { mutableStateOf("") }
                val clientsState by clientsPresenter.activeState.collectAsStateWithLifecycle()
                // This picker's back action differs from the other pickers: it first cancels the
                // pending change on the editor presenter, then pops.
                CalendarAppointmentClientPickerScreen(
                    clientsState,
                    query,
                    { query = it },
                    {
                        appointmentEditorPresenter.cancelAppointmentEditorClientChange(request)
                        navigator.goBack()
                    },
                    { clientsPresenter.retry(ClientListScope.ACTIVE) },
                    { navigateToNewClientForChange(navigator, route) },
                    { targetClientId ->
                        val handoff = appointmentEditorPresenter.stageAppointmentEditorClientChange(request, targetClientId)
                        // stageAppointmentEditorClientChange returns a handoff when the presenter
                        // accepts the target client. On null, the picker stays open and nothing
                        // navigates. On success, goBack pops the picker, and
                        // replaceCurrentOrNavigate aims at the editor that is now on top, using a
                        // ChangeClient target route.
                        if (handoff != null) {
                            navigator.goBack()
                            navigator.replaceCurrentOrNavigate(
                                handoff.targetRoute(route.allowsPackageBilling, route.allowsSeriesCreation),
                            )
                        }
                    },
                )
            }
        }
        // Creates a new client to become the change target. This route sits above the change
        // picker, which itself sits above the editor.
        entry<AppointmentClientChangeNewClientRoute> { route ->
            val request = route.requestOrNull()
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
                        // This first goBack runs whether or not staging succeeded. A rejected
                        // target still closes this new-client editor and returns the user to the
                        // picker.
                        navigator.goBack()
                        if (handoff != null) {
                            // With a handoff, a second goBack pops the picker as well. Example:
                            // with a stack of editor, picker and new-client editor, the two pops
                            // leave only the editor, and the replacement then targets it with the
                            // change route.
                            navigator.goBack()
                            navigator.replaceCurrentOrNavigate(
                                handoff.targetRoute(route.allowsPackageBilling, route.allowsSeriesCreation),
                            )
                        }
                    },
                )
            }
        }
        // The target route carries four ids. handoffOrNull rebuilds the handoff only when all four
        // parse.
        entry<AppointmentClientChangeTargetRoute> { route ->
            val handoff = route.handoffOrNull()
            if (handoff == null) {
                PendingClientDestination(
                    R.string.appointment_editor_create_title,
                    { navigator.goBack() },
                    messageRes = R.string.appointment_editor_load_failure_message,
                )
            } else {
                // In ChangeClient mode, the client-change callback is always passed, so a further
                // change can start from an appointment whose client was already changed. The
                // package callback matches the create route.
                AppointmentEditorDestination(
                    appointmentEditorPresenter,
                    AppointmentEditorDestinationMode.ChangeClient(
                        handoff,
                        route.allowsPackageBilling,
                        route.allowsSeriesCreation,
                    ),
                    { navigator.goBack() },
                    { navigateToNewAppointmentPlannerForTarget(navigator, route) },
                    { id, createAppointmentId ->
                        navigator.navigate(NewPackageForClientRoute(id.toString(), createAppointmentId.toString()))
                    },
                    { request -> navigateToChangePickerForTarget(navigator, route, request) },
                )
            }
        }
        // Editing an existing appointment passes only the back and planner callbacks. This editor
        // therefore gets no package or client-change handler.
        entry<EditAppointmentRoute> { route ->
            val appointmentId = route.appointmentId.toUuidOrNull()
            if (appointmentId == null) {
                PendingClientDestination(
                    R.string.appointment_editor_edit_title,
                    { navigator.goBack() },
                    messageRes = R.string.appointment_editor_not_found_message,
                )
            } else {
                AppointmentEditorDestination(
                    appointmentEditorPresenter,
                    AppointmentEditorDestinationMode.Edit(
                        appointmentId,
                        route.allowsPackageBilling,
                        route.allowsSeriesCreation,
                    ),
                    { navigator.goBack() },
                    { navigateToEditAppointmentPlanner(navigator, route) },
                )
            }
        }
        // The planner for a new appointment receives both the planner and the editor presenters.
        // Its day comes from selectedDayEpochMillis when that value is set.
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
                // The override and work-schedule callbacks open those scheduling settings on top
                // of the planner, so going back returns to it.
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
                // Rescheduling receives the series-creation flag as its last argument and has no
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
            // either absent or valid. Example: a valid client with a null appointmentId opens the
            // editor for the client alone, with a null appointment.
            if (clientId != null && !hasInvalidAppointmentId) {
                PaymentEditorDestination(clientAccountingPresenter, clientId, appointmentId, { navigator.goBack() })
            } else {
                PendingClientDestination(
                    R.string.payment_editor_title,
                    { navigator.goBack() },
                    messageRes = if (clientId == null) {
                        // The client check comes first: an unparsable client id shows this message
                        // even when the appointment id is also bad. With a good client but a bad
                        // appointment id, the appointment-not-found text is shown.
                        R.string.payment_editor_not_found_message
                    } else {
                        R.string.appointment_detail_not_found_message
                    },
                )
            }
        }
        entry<NewPaymentRoute> { route ->
            NewPaymentRouteEntry(clientAccountingPresenter, navigator, route)
        }
        // The payment, package and accounting client picker entries delegate to composables that
        // receive the shared visibility State and its retry lambda, together with the presenters
        // each one needs.
        entry<NewPackageForClientRoute> { route ->
            NewPackageForClientRouteEntry(navigator, clientPackagesPresenter, accountingFeatureVisibilityState, retryAccountingFeatureVisibility, appointmentEditorPresenter, route)
        }
        entry<NewPackageRoute> { route ->
            NewPackageRouteEntry(clientPackagesPresenter, navigator, accountingFeatureVisibilityState, retryAccountingFeatureVisibility, route)
        }
        entry<AccountingClientPickerRoute> { route ->
            AccountingClientPickerEntry(route, accountingFeatureVisibilityState, clientAccountingPresenter, clientPackagesPresenter, clientsPresenter, navigator, retryAccountingFeatureVisibility)
        }
        // accountingGraph and appointmentDetailEntry register further entries on this same scope,
        // using the same navigator and shared state.
        accountingGraph(navigator, expensePresenter, accountingFeatureVisibilityState, retryAccountingFeatureVisibility)
        appointmentDetailEntry(navigator, appointmentDetailPresenter, clientCommunicationLauncher, areRegularAppointmentsEnabled)
        entry<ExtendAppointmentSeriesRoute> { route ->
            val appointmentId = route.appointmentId.toUuidOrNull()
            if (appointmentId == null) {
                PendingClientDestination(
                    R.string.appointment_series_extension_title,
                    { navigator.goBack() },
                    messageRes = R.string.appointment_editor_not_found_message,
                )
            } else {
                // The series extension receives allowsSeriesCreation from the route, after the
                // back callback.
                AppointmentSeriesExtensionDestination(
                    appointmentSeriesExtensionPresenter,
                    appointmentId,
                    { navigator.goBack() },
                    route.allowsSeriesCreation,
                )
            }
        }
        entry<LedgerEntryDetailRoute> { route ->
            val ledgerEntryId = route.ledgerEntryId.toUuidOrNull()
            if (ledgerEntryId == null) {
                PendingClientDestination(
                    R.string.ledger_detail_title,
                    { navigator.goBack() },
                    messageRes = R.string.ledger_detail_not_found_message,
                )
            } else {
                // The ledger, expense and package detail routes follow the same parse-or-error
                // pattern, each with its own not-found message.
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
        // Package detail is gated twice. A malformed id shows the not-found message. A valid id
        // goes through AccountingOptionalRouteGate, with the PACKAGES access computed from the
        // current visibility value on each recomposition.
        entry<ClientPackageDetailRoute> { route ->
            val packageId = route.packageId.toUuidOrNull()
            if (packageId == null) {
                PendingClientDestination(
                    R.string.package_detail_title,
                    { navigator.goBack() },
                    messageRes = R.string.package_detail_not_found_message,
                )
            } else {
                // The package detail state is collected here and handed to the gate as one of its
                // inputs.
                val packageDetailState by clientPackagesPresenter.clientPackageDetailState.collectAsStateWithLifecycle()
                // The gate's arguments are positional: access, package id, activation, ownership
                // check, dismiss-block check, detail state, dismiss request, back, and then
                // content lambdas for the pending case and the ready case. Each content lambda
                // receives a close or finish callback from the gate.
                AccountingOptionalRouteGate(
                    accountingFeatureVisibilityState.value.routeAccess(AccountingOptionalFeature.PACKAGES),
                    packageId,
                    { clientPackagesPresenter.activateClientPackageDetail(packageId) },
                    { clientPackagesPresenter.ownsClientPackageDetailSession(packageId) },
                    { clientPackagesPresenter.isClientPackageDetailRouteDismissBlocked(packageId) },
                    packageDetailState,
                    { clientPackagesPresenter.requestClientPackageDetailDismiss(packageId) },
                    { navigator.goBack() },
                    { onClose ->
                        PackageDetailPendingContent(
                            accountingFeatureVisibilityState,
                            retryAccountingFeatureVisibility,
                            onClose,
                        )
                    },
                    { onFinished ->
                        ClientPackageDetailDestination(clientPackagesPresenter, packageId, onFinished)
                    },
                )
            }
        }
        // The dashboard, operations and packages entries are internal extensions defined below,
        // and all three read the shared visibility State.
        accountingDashboardEntry(accountingDashboardPresenter, accountingFeatureVisibilityState, retryAccountingFeatureVisibility, navigator)
        accountingOperationsEntry(accountingOperationsPresenter, zoneIdProvider, accountingFeatureVisibilityState, retryAccountingFeatureVisibility, navigator)
        accountingPackagesEntry(clientPackagesPresenter, accountingFeatureVisibilityState, retryAccountingFeatureVisibility, navigator)
    }

    // navigationState builds the displayed entries using this provider, and NavDisplay draws them.
    // System back goes to onBack rather than straight to the navigator.
    NavDisplay(
        entries = navigationState.decoratedEntries(entryProvider),
        onBack = {
            // Leaving the archived list also closes its search.
            if (
                navigationState.currentRoute == ArchivedClientsRoute
            ) {
                // The search is closed while the archived route is still current, before goBack
                // changes it.
                clientsPresenter.closeSearch(
                    ClientListScope.ARCHIVED
                )
            }
            navigator.goBack()
        },
        modifier = modifier,
    )
}

/**
 * allowsSeriesCreation receives the host's areRegularAppointmentsEnabled. The route constructor
 * takes that flag last, after allowsPackageBilling, which is the reverse of this function's
 * parameter order.
 */
private fun openAppointmentEditor(
  navigator: VelvitixNavigator,
  allowsSeriesCreation: Boolean,
  appointmentId: UUID,
  allowsPackageBilling: Boolean,
) {
  navigator.navigate(
    EditAppointmentRoute(appointmentId.toString(), allowsPackageBilling, allowsSeriesCreation),
  )
}

/**
 * Like openAppointmentEditor, but the reschedule route takes only the id and the series flag.
 */
private fun openAppointmentReschedule(
  navigator: VelvitixNavigator,
  allowsSeriesCreation: Boolean,
  appointmentId: UUID,
) {
  navigator.navigate(RescheduleAppointmentRoute(appointmentId.toString(), allowsSeriesCreation))
}

// Starts the client picker for a new appointment on the day currently shown on Today.
private fun openAppointmentClientPicker(
  navigator: VelvitixNavigator,
  presenter: TodayPresenter,
  allowsSeriesCreation: Boolean,
) {
  // Reads the presenter's todayState at click time. The start instant of today's scope becomes
  // selectedDayEpochMillis, and arePackagesEnabled becomes allowsPackageBilling. The APPOINTMENT
  // target built later from this route carries that day and those flags into the editor.
  navigator.navigate(
    TodayClientActionPickerRoute(
      TodayClientAction.APPOINTMENT.rawValue,
      presenter.todayState.value.scope.today.start.toEpochMilli(),
      presenter.todayState.value.arePackagesEnabled,
      allowsSeriesCreation,
    ),
  )
}

private fun stateValue(state: MutableState<String>): String = state.value

/**
 * Copies every field of the picker route into the new-client route. The target built after
 * creating a client then matches the one built by picking an existing client.
 */
private fun openNewClientForAction(
  navigator: VelvitixNavigator,
  route: TodayClientActionPickerRoute,
) {
  navigator.navigate(
    TodayClientActionNewClientRoute(
      route.actionRawValue,
      route.selectedDayEpochMillis,
      route.allowsPackageBilling,
      route.allowsSeriesCreation,
    ),
  )
}

/**
 * Asks the navigator to replace the current entry, the picker, with the target, and pushes the
 * target only when replaceCurrent returns false.
 */
private fun openActionTarget(
  navigator: VelvitixNavigator,
  action: TodayClientAction,
  route: TodayClientActionPickerRoute,
  clientId: UUID,
) {
  navigator.replaceCurrentOrNavigate(action.targetRoute(clientId, route))
}

/**
 * Maps each of the settings screen's open actions to a navigator call. The account card slot is
 * filled with AccountSection, and the version row is passed through as given.
 */
@Composable
private fun SettingsContent(
  presenter: SettingsPresenter,
  navigator: VelvitixNavigator,
  versionRow: (@Composable () -> Unit)?,
  accountPresenter: AccountAccessPresenter,
  syncPresenter: SyncSurfacePresenter,
  route: SettingsRoute,
) {
  SettingsDestination(
    presenter = presenter,
    onBack = { navigator.goBack() },
    onOpenUserGuide = { navigator.navigate(UserGuideRoute) },
    onOpenAbout = { navigator.navigate(AboutRoute) },
    onOpenServices = { navigator.navigate(ServicesRoute) },
    onOpenWorkSchedule = { navigator.navigate(WorkScheduleRoute) },
    onOpenNotifications = { navigator.navigate(NotificationSettingsRoute) },
    onOpenClientContactImport = { navigator.navigate(ClientContactImportRoute) },
    onOpenBackup = { navigator.navigate(BackupRoute) },
    accountCard =
      {
        AccountSection(
          presenter = accountPresenter,
          navigator = navigator,
          syncPresenter = syncPresenter,
        )
      },
    versionRow = versionRow,
  )
}

@Composable
private fun AccountSection(
  presenter: AccountAccessPresenter,
  navigator: VelvitixNavigator,
  syncPresenter: SyncSurfacePresenter,
) {
  // Tapping the card opens the same AccountRoute that the Today sync status opens when there are
  // no conflicts.
  SettingsAccountCard(
    presenter = presenter,
    onOpen = { navigator.navigate(AccountRoute) },
    syncPresenter = syncPresenter,
  )
}

@Composable
private fun AccountContent(
  presenter: AccountAccessPresenter,
  navigator: VelvitixNavigator,
  syncPresenter: SyncSurfacePresenter,
  deletionPresenter: AccountDeletionRecoveryPresenter?,
  route: AccountRoute,
) {
  // The account screen links to deletion, password change, data source and the conflict inbox. The
  // recovery presenter may be null and is passed as given.
  AccountDestination(
    presenter = presenter,
    onBack = { navigator.goBack() },
    onOpenDeletion = { navigator.navigate(AccountDeletionRoute) },
    onOpenPasswordChange = { navigator.navigate(AccountPasswordChangeRoute) },
    syncPresenter = syncPresenter,
    onOpenDataSource = { navigator.navigate(SyncDataSourceRoute) },
    onOpenConflicts = { navigator.navigate(SyncConflictsRoute) },
    deletionRecoveryPresenter = deletionPresenter,
  )
}

@Composable
private fun SyncDataSourceContent(
  presenter: SyncDataSourcePresenter,
  navigator: VelvitixNavigator,
  route: SyncDataSourceRoute,
) {
  SyncDataSourceDestination(
    presenter = presenter,
    onBack = { navigator.goBack() },
  )
}

@Composable
private fun SyncConflictInboxContent(
  presenter: SyncConflictsPresenter,
  navigator: VelvitixNavigator,
  route: SyncConflictsRoute,
) {
  // The inbox hands back conflict ids, which are stored in the detail route as strings.
  app.velvitix.feature.sync.ui.SyncConflictInboxDestination(
    presenter = presenter,
    onBack = { navigator.goBack() },
    onOpenConflict = { conflictId -> navigator.navigate(SyncConflictDetailRoute(conflictId.toString())) },
  )
}

@Composable
private fun SyncConflictDetailContent(
  presenter: SyncConflictsPresenter,
  navigator: VelvitixNavigator,
  route: SyncConflictDetailRoute,
) {
  app.velvitix.feature.sync.ui.SyncConflictDetailDestination(
    presenter = presenter,
    conflictId = UUID.fromString(route.conflictId),
    onBack = { navigator.goBack() },
  )
}

// Destination entries for the account, client import, reminders, about, backup,
// scheduling and services routes, and the calendar date and slot callbacks.
private fun EntryProviderScope<NavKey>.accountDeletionEntry(
    presenter: AccountDeletionPresenter,
    navigator: VelvitixNavigator,
) {
    entry<AccountDeletionRoute> {
        AccountDeletionDestination(
            presenter = presenter,
            onBack = { navigator.goBack() },
        )
    }
}

/** Password-change destination. */
private fun EntryProviderScope<NavKey>.accountPasswordChangeEntry(
    presenter: AccountPasswordChangePresenter,
    navigator: VelvitixNavigator,
) {
    entry<AccountPasswordChangeRoute> {
        AccountPasswordChangeDestination(
            presenter = presenter,
            onBack = { navigator.goBack() },
        )
    }
}

/** Contact import destination. */
private fun EntryProviderScope<NavKey>.clientContactImportEntry(
    presenter: ClientContactImportPresenter,
    navigator: VelvitixNavigator,
) {
    entry<ClientContactImportRoute> {
        ClientContactImportDestination(
            presenter = presenter,
            onFinished = { navigator.goBack() },
        )
    }
}

/** Notification-settings destination; [onOpenSystemSettings] is handed to the screen as is. */
private fun EntryProviderScope<NavKey>.notificationSettingsEntry(
    presenter: NotificationSettingsPresenter,
    navigator: VelvitixNavigator,
    onOpenSystemSettings: () -> Unit,
) {
    entry<NotificationSettingsRoute> {
        NotificationSettingsDestination(
            presenter = presenter,
            onBack = { navigator.goBack() },
            onOpenSystemSettings = onOpenSystemSettings,
        )
    }
}

/** About destination; its licences action opens [LicensesRoute]. */
private fun EntryProviderScope<NavKey>.aboutEntry(
    info: app.velvitix.feature.settings.ui.AboutAppInfo,
    linkLauncher: AboutExternalLinkLauncher,
    navigator: VelvitixNavigator,
) {
    entry<AboutRoute> {
        AboutAppDestination(
            appInfo = info,
            externalLinkLauncher = linkLauncher,
            onBack = { navigator.goBack() },
            onOpenLicenses = { navigator.navigate(LicensesRoute) },
        )
    }
}

/** Backup and restore destination; [onRootReset] is handed to the screen as is. */
private fun EntryProviderScope<NavKey>.backupEntry(
    presenter: BackupPresenter,
    sharer: BackupShareLauncher,
    zones: ZoneIdProvider,
    navigator: VelvitixNavigator,
    onRootReset: (String) -> Unit,
) {
    // A restore's root reset goes to onRootReset, not to goBack. That callback restarts the app
    // with the reset token.
    entry<BackupRoute> {
        BackupDestination(
            presenter = presenter,
            shareLauncher = sharer,
            zoneIdProvider = zones,
            onBack = { navigator.goBack() },
            onRootReset = onRootReset,
        )
    }
}

/** Work-schedule destination; both add actions open an empty editor, edit opens a version. */
private fun EntryProviderScope<NavKey>.workScheduleEntry(
    presenter: SchedulingPresenter,
    navigator: VelvitixNavigator,
) {
    entry<WorkScheduleRoute> {
        WorkScheduleDestination(
            presenter = presenter,
            onBack = { navigator.goBack() },
            onConfigure = { navigator.navigate(WorkScheduleEditorRoute()) },
            onAddVersion = { navigator.navigate(WorkScheduleEditorRoute()) },
            onEditFutureVersion = { versionId ->
                navigator.navigate(WorkScheduleEditorRoute(versionId.toString()))
            },
        )
    }
}

/** Service list destination. */
private fun EntryProviderScope<NavKey>.servicesEntry(
    presenter: ServicesPresenter,
    navigator: VelvitixNavigator,
) {
    entry<ServicesRoute> {
        ServicesDestination(
            presenter = presenter,
            onBack = { navigator.goBack() },
            onCreateService = { navigator.navigate(NewServiceRoute) },
            onServiceSelected = { serviceId ->
                navigator.navigate(EditServiceRoute(serviceId.toString()))
            },
        )
    }
}

/** Create-service editor destination. */
private fun EntryProviderScope<NavKey>.newServiceEntry(
    presenter: ServicesPresenter,
    navigator: VelvitixNavigator,
) {
    entry<NewServiceRoute> {
        ServiceEditorDestination(
            presenter = presenter,
            mode = ServiceEditorMode.Create,
            onFinished = { navigator.goBack() },
        )
    }
}

/** Opens the client picker for a date, only when the loaded calendar day offers package settings. */
private fun onCalendarDatePicked(
    presenter: SchedulingPresenter,
    navigator: VelvitixNavigator,
    allowsSeriesCreation: Boolean,
    date: ScheduleDate,
) {
    // Any day state other than Ready turns the tap into a no-op, and so does a Ready state whose
    // isPackageSettingAvailable is false. The picker route's package-billing flag comes from
    // areClientPackagesEnabled of that same Ready state.
    val ready = presenter.calendarDayState.value as? CalendarDayUiState.Ready ?: return
    if (!ready.isPackageSettingAvailable) return
    navigator.navigate(
        CalendarAppointmentClientPickerRoute(
            localDate = date.canonicalValue,
            allowsPackageBilling = ready.areClientPackagesEnabled,
            allowsSeriesCreation = allowsSeriesCreation,
        ),
    )
}

/** Like [onCalendarDatePicked], but also passes the slot's start instant as epoch millis. */
private fun onCalendarSlotPicked(
    presenter: SchedulingPresenter,
    navigator: VelvitixNavigator,
    allowsSeriesCreation: Boolean,
    date: ScheduleDate,
    startsAt: Instant,
) {
    // Uses the same gating as the date tap. Example: a slot starting at
    // Instant.ofEpochMilli(3600000) is sent as initialStartEpochMillis 3600000.
    val ready = presenter.calendarDayState.value as? CalendarDayUiState.Ready ?: return
    if (!ready.isPackageSettingAvailable) return
    navigator.navigate(
        CalendarAppointmentClientPickerRoute(
            localDate = date.canonicalValue,
            allowsPackageBilling = ready.areClientPackagesEnabled,
            allowsSeriesCreation = allowsSeriesCreation,
            initialStartEpochMillis = startsAt.toEpochMilli(),
        ),
    )
}

/**
 * Registers the dashboard entry. Every callback is remembered, so the destination gets stable
 * lambdas. They are keyed on the navigator and, for the gated actions, also on the State object.
 */
internal fun EntryProviderScope<NavKey>.accountingDashboardEntry(
    presenter: AccountingDashboardPresenter,
    accountingVisibilityState: State<AccountingFeatureVisibilityState>,
    retryAccountingVisibility: () -> Unit,
    navigator: VelvitixNavigator,
) {
    entry<AccountingRoute> {
        // Reading value here means this entry recomposes when the visibility changes.
        val visibilityState = accountingVisibilityState.value
        AccountingDashboardDestination(
            presenter = presenter,
            featureVisibilityState = visibilityState,
            onRetryFeatureVisibility = retryAccountingVisibility,
            onAddPayment = remember(navigator) {
                { clientId ->
                    navigator.navigate(NewPaymentForClientRoute(clientId = clientId.toString()))
                }
            },
            onOpenLedgerEntry = remember(navigator) {
                { entryId -> navigator.navigate(LedgerEntryDetailRoute(entryId.toString())) }
            },
            onOpenExpense = remember(navigator) {
                { expenseId -> navigator.navigate(ExpenseDetailRoute(expenseId.toString())) }
            },
            onOpenOperations = remember(navigator) {
                {
                    navigator.navigate(
                        AccountingOperationsRoute,
                    )
                }
            },
            onOpenPackages = remember(accountingVisibilityState, navigator) {
                {
                    // Each tap evaluates the gate again from the State. A lambda remembered
                    // earlier therefore checks the current visibility, not a value captured when
                    // the lambda was created.
                    navigateToPackagesIfAllowed(
                        navigator = navigator,
                        accountingVisibilityState = accountingVisibilityState,
                    )
                }
            },
            onCreatePayment = remember(navigator) { { navigator.navigate(NewPaymentRoute) } },
            onCreateExpense = remember(accountingVisibilityState, navigator) {
                {
                    navigateToNewExpenseIfAllowed(
                        navigator = navigator,
                        accountingVisibilityState = accountingVisibilityState,
                    )
                }
            },
            onCreatePackage = remember(accountingVisibilityState, navigator) {
                {
                    navigateToNewPackageIfAllowed(
                        navigator = navigator,
                        accountingVisibilityState = accountingVisibilityState,
                    )
                }
            },
        )
    }
}

/**
 * Does nothing when packages cannot be used. The user gets no message from this helper.
 */
private fun navigateToPackagesIfAllowed(
    navigator: VelvitixNavigator,
    accountingVisibilityState: State<AccountingFeatureVisibilityState>,
) {
    if (accountingVisibilityState.value.canUsePackages) {
        navigator.navigate(AccountingPackagesRoute)
    }
}

/**
 * Same pattern as the packages check, but for expenses and the NewExpenseRoute.
 */
private fun navigateToNewExpenseIfAllowed(
    navigator: VelvitixNavigator,
    accountingVisibilityState: State<AccountingFeatureVisibilityState>,
) {
    if (accountingVisibilityState.value.canUseExpenses) {
        navigator.navigate(NewExpenseRoute)
    }
}

private fun navigateToNewPackageIfAllowed(
    navigator: VelvitixNavigator,
    accountingVisibilityState: State<AccountingFeatureVisibilityState>,
) {
    if (accountingVisibilityState.value.canUsePackages) {
        navigator.navigate(NewPackageRoute)
    }
}

/**
 * Registers the operations entry. Adding a payment is not gated, while adding an expense checks
 * canUseExpenses at the moment of the click.
 */
internal fun EntryProviderScope<NavKey>.accountingOperationsEntry(
    presenter: AccountingOperationsPresenter,
    zoneIdProvider: ZoneIdProvider,
    accountingVisibilityState: State<AccountingFeatureVisibilityState>,
    retryAccountingVisibility: () -> Unit,
    navigator: VelvitixNavigator,
) {
    entry<AccountingOperationsRoute> {
        val visibilityState = accountingVisibilityState.value
        AccountingOperationsDestination(
            presenter = presenter,
            zoneIdProvider = zoneIdProvider,
            featureVisibilityState = visibilityState,
            onRetryFeatureVisibility = retryAccountingVisibility,
            onBack = remember(navigator) { { navigator.goBack() } },
            onAddPayment = remember(navigator) { { navigator.navigate(NewPaymentRoute) } },
            onAddExpense = remember(accountingVisibilityState, navigator) {
                {
                    navigateToNewExpenseIfAllowed(
                        navigator = navigator,
                        accountingVisibilityState = accountingVisibilityState,
                    )
                }
            },
            onOpenLedgerEntry = remember(navigator) {
                { entryId -> navigator.navigate(LedgerEntryDetailRoute(entryId.toString())) }
            },
            onOpenExpense = remember(navigator) {
                { expenseId -> navigator.navigate(ExpenseDetailRoute(expenseId.toString())) }
            },
        )
    }
}

/**
 * Unlike the dashboard, this entry picks its whole content from the route access. It shows the
 * overview only when packages are allowed.
 */
internal fun EntryProviderScope<NavKey>.accountingPackagesEntry(
    presenter: ClientPackagesPresenter,
    accountingVisibilityState: State<AccountingFeatureVisibilityState>,
    retryAccountingVisibility: () -> Unit,
    navigator: VelvitixNavigator,
) {
    entry<AccountingPackagesRoute> {
        // routeAccess is matched exhaustively over ALLOWED, PENDING and DISMISS, and it is
        // recomputed from the current value on every recomposition.
        when (accountingVisibilityState.value.routeAccess(AccountingOptionalFeature.PACKAGES)) {
            AccountingOptionalRouteAccess.ALLOWED -> {
                // Creating a package from the overview rechecks canUsePackages at click time, in
                // case the visibility changed after this screen appeared.
                AccountingPackagesOverviewDestination(
                    presenter = presenter,
                    onBack = remember(navigator) { { navigator.goBack() } },
                    onCreate = remember(accountingVisibilityState, navigator) {
                        {
                            navigateToNewPackageIfAllowed(
                                navigator = navigator,
                                accountingVisibilityState = accountingVisibilityState,
                            )
                        }
                    },
                    onOpenPackage = remember(navigator) {
                        { packageId ->
                            navigator.navigate(ClientPackageDetailRoute(packageId.toString()))
                        }
                    },
                )
            }
            // The pending case uses the Failed-aware helpers below. A failed load shows the error
            // text with a retry action. Any other state shows a loading text with no action.
            AccountingOptionalRouteAccess.PENDING -> PendingClientDestination(
                titleRes = R.string.accounting_packages_title,
                onBack = remember(navigator) { { navigator.goBack() } },
                messageRes = accountingVisibilityState.value.pendingMessageRes,
                actionLabelRes = accountingVisibilityState.value.retryActionRes,
                onAction = accountingVisibilityState.value.retryAction(retryAccountingVisibility),
            )
            // While the screen leaves, a loading placeholder is drawn. LaunchedEffect(Unit) calls
            // goBack once each time this branch enters composition.
            AccountingOptionalRouteAccess.DISMISS -> {
                // The packages screen is not available: leave it right away.
                LaunchedEffect(Unit) { navigator.goBack() }
                PendingClientDestination(
                    titleRes = R.string.accounting_packages_title,
                    onBack = remember(navigator) { { navigator.goBack() } },
                    messageRes = R.string.accounting_loading,
                    actionLabelRes = null,
                    onAction = null,
                )
            }
        }
    }
}

// Package actions need enabled feature actions and client packages turned on.
internal val AccountingFeatureVisibilityState.canUsePackages: Boolean
    get() = featureActionsEnabled && visibilityOrNull?.areClientPackagesEnabled == true

/**
 * Same rule for expenses: false when feature actions are off or when visibility is not loaded,
 * because a null from visibilityOrNull is not equal to true.
 */
private val AccountingFeatureVisibilityState.canUseExpenses: Boolean
    get() = featureActionsEnabled && visibilityOrNull?.areExpensesEnabled == true

/**
 * Example: Failed yields accounting_error_message. Every other state, including one that is still
 * loading, yields accounting_loading.
 */
internal val AccountingFeatureVisibilityState.pendingMessageRes: Int
    get() =
        if (this is AccountingFeatureVisibilityState.Failed) {
            R.string.accounting_error_message
        } else {
            R.string.accounting_loading
        }

/**
 * Null for every state except Failed, so the pending screen then shows no action label.
 */
internal val AccountingFeatureVisibilityState.retryActionRes: Int?
    get() =
        if (this is AccountingFeatureVisibilityState.Failed) {
            R.string.accounting_retry_action
        } else {
            null
        }

/**
 * takeIf returns the retry lambda only for Failed and null otherwise. This matches retryActionRes,
 * so the label and the action always appear together or not at all.
 */
internal fun AccountingFeatureVisibilityState.retryAction(retry: () -> Unit): (() -> Unit)? =
    retry.takeIf { this is AccountingFeatureVisibilityState.Failed }

/**
 * The day comes from the zone current at call time. If startOfDayOrNull gives null, the route has
 * no day but still allows the client to be changed.
 */
internal fun ScheduleDate.appointmentRoute(
    clientId: String,
    zoneIdProvider: ZoneIdProvider,
    allowsPackageBilling: Boolean,
    allowsSeriesCreation: Boolean,
    initialStartEpochMillis: Long? = null,
): NewAppointmentForClientRoute =
    NewAppointmentForClientRoute(
        clientId = clientId,
        allowsPackageBilling = allowsPackageBilling,
        allowsSeriesCreation = allowsSeriesCreation,
        selectedDayEpochMillis = startOfDayOrNull(zoneId = zoneIdProvider.currentZoneId())?.toEpochMilli(),
        allowsClientChange = true,
        initialStartEpochMillis = initialStartEpochMillis,
    )

/**
 * replaceCurrent reports whether it replaced an entry. The route is pushed only when it reports
 * false, so either way the route is added once.
 */
internal fun VelvitixNavigator.replaceCurrentOrNavigate(route: NavKey) {
    if (!replaceCurrent(route)) {
        navigate(route)
    }
}

/**
 * Writes the request's three UUIDs as strings into the picker route and adds the two flags
 * supplied by the caller.
 */
internal fun AppointmentEditorClientChangeRequest.pickerRoute(
    allowsPackageBilling: Boolean,
    allowsSeriesCreation: Boolean,
): AppointmentClientChangePickerRoute =
    AppointmentClientChangePickerRoute(
        changeId = changeId.toString(),
        sourceClientId = sourceClientId.toString(),
        createAppointmentId = createAppointmentId.toString(),
        allowsPackageBilling = allowsPackageBilling,
        allowsSeriesCreation = allowsSeriesCreation,
    )

/**
 * Carries every field across unchanged, so the new-client screen can rebuild the same request with
 * requestOrNull.
 */
internal fun AppointmentClientChangePickerRoute.newClientRoute(): AppointmentClientChangeNewClientRoute =
    AppointmentClientChangeNewClientRoute(
        changeId = changeId,
        sourceClientId = sourceClientId,
        createAppointmentId = createAppointmentId,
        allowsPackageBilling = allowsPackageBilling,
        allowsSeriesCreation = allowsSeriesCreation,
    )

/**
 * There are two overloads because the picker route and the new-client route are distinct types
 * that share the same three string fields.
 */
private fun AppointmentClientChangePickerRoute.requestOrNull(): AppointmentEditorClientChangeRequest? =
    clientChangeRequestOrNull(
        changeId = changeId,
        sourceClientId = sourceClientId,
        createAppointmentId = createAppointmentId,
    )

private fun AppointmentClientChangeNewClientRoute.requestOrNull(): AppointmentEditorClientChangeRequest? =
    clientChangeRequestOrNull(
        changeId = changeId,
        sourceClientId = sourceClientId,
        createAppointmentId = createAppointmentId,
    )

// Null when any of the ids is not a valid UUID.
private fun clientChangeRequestOrNull(
    changeId: String,
    sourceClientId: String,
    createAppointmentId: String,
): AppointmentEditorClientChangeRequest? =
    AppointmentEditorClientChangeRequest(
        changeId = changeId.toUuidOrNull() ?: return null,
        sourceClientId = sourceClientId.toUuidOrNull() ?: return null,
        createAppointmentId = createAppointmentId.toUuidOrNull() ?: return null,
    )

/**
 * The inverse of handoffOrNull: writes the handoff's four UUIDs as strings alongside the two
 * flags.
 */
private fun AppointmentEditorClientChangeHandoff.targetRoute(
    allowsPackageBilling: Boolean,
    allowsSeriesCreation: Boolean,
): AppointmentClientChangeTargetRoute =
    AppointmentClientChangeTargetRoute(
        changeId = changeId.toString(),
        sourceClientId = sourceClientId.toString(),
        targetClientId = targetClientId.toString(),
        createAppointmentId = createAppointmentId.toString(),
        allowsPackageBilling = allowsPackageBilling,
        allowsSeriesCreation = allowsSeriesCreation,
    )

/**
 * If any id fails toUuidOrNull, the elvis return makes the whole function return null. Arguments
 * are evaluated in order, so parsing stops at the first bad id.
 */
private fun AppointmentClientChangeTargetRoute.handoffOrNull(): AppointmentEditorClientChangeHandoff? =
    AppointmentEditorClientChangeHandoff(
        changeId = changeId.toUuidOrNull() ?: return null,
        sourceClientId = sourceClientId.toUuidOrNull() ?: return null,
        targetClientId = targetClientId.toUuidOrNull() ?: return null,
        createAppointmentId = createAppointmentId.toUuidOrNull() ?: return null,
    )

/**
 * Both source overloads copy the same three fields, so picking an existing client and creating a
 * new one lead to identical targets.
 */
private fun TodayClientAction.targetRoute(
    clientId: UUID,
    source: TodayClientActionPickerRoute,
): NavKey =
    targetRoute(
        clientId = clientId,
        selectedDayEpochMillis = source.selectedDayEpochMillis,
        allowsPackageBilling = source.allowsPackageBilling,
        allowsSeriesCreation = source.allowsSeriesCreation,
    )

private fun TodayClientAction.targetRoute(
    clientId: UUID,
    source: TodayClientActionNewClientRoute,
): NavKey =
    targetRoute(
        clientId = clientId,
        selectedDayEpochMillis = source.selectedDayEpochMillis,
        allowsPackageBilling = source.allowsPackageBilling,
        allowsSeriesCreation = source.allowsSeriesCreation,
    )

/**
 * Only APPOINTMENT uses the day and the flags; the PAYMENT and PACKAGE routes receive just the
 * client id. Example: PAYMENT with a selected day still yields NewPaymentForClientRoute with only
 * the client id and no day.
 */
private fun TodayClientAction.targetRoute(
    clientId: UUID,
    selectedDayEpochMillis: Long?,
    allowsPackageBilling: Boolean,
    allowsSeriesCreation: Boolean,
): NavKey =
    when (this) {
        // allowsClientChange is true, so the editor opened from a quick action gets a
        // client-change handler.
        TodayClientAction.APPOINTMENT -> NewAppointmentForClientRoute(
            clientId = clientId.toString(),
            allowsPackageBilling = allowsPackageBilling,
            allowsSeriesCreation = allowsSeriesCreation,
            selectedDayEpochMillis = selectedDayEpochMillis,
            allowsClientChange = true,
        )
        TodayClientAction.PAYMENT -> NewPaymentForClientRoute(clientId = clientId.toString())
        TodayClientAction.PACKAGE -> NewPackageForClientRoute(clientId = clientId.toString())
    }
