package app.velvitix.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.velvitix.feature.account.ui.AccountAccessPresenter
import app.velvitix.feature.account.ui.AccountDeletionRecoveryPresenter
import app.velvitix.feature.account.ui.AccountDestination
import app.velvitix.feature.account.ui.SettingsAccountCard
import app.velvitix.feature.settings.ui.SettingsDestination
import app.velvitix.feature.settings.ui.SettingsPresenter
import app.velvitix.feature.sync.ui.SyncConflictsPresenter
import app.velvitix.feature.sync.ui.SyncDataSourceDestination
import app.velvitix.feature.sync.ui.SyncDataSourcePresenter
import app.velvitix.feature.sync.ui.SyncSurfacePresenter
import app.velvitix.feature.today.ui.TodayPresenter
import java.util.UUID

private fun openAppointmentEditor(
  navigator: VelvitixNavigator,
  allowsSeriesCreation: Boolean,
  appointmentId: UUID,
  processesPackageDeduction: Boolean,
) {
  // The route's arguments are positional, and the two Booleans come in a different order from this
  // function's parameters, so swapping them would still compile.
  navigator.navigate(
    EditAppointmentRoute(appointmentId.toString(), processesPackageDeduction, allowsSeriesCreation),
  )
}

private fun openAppointmentReschedule(
  navigator: VelvitixNavigator,
  allowsSeriesCreation: Boolean,
  appointmentId: UUID,
) {
  // Appointment ids travel in routes as strings, so the UUID is converted here.
  navigator.navigate(RescheduleAppointmentRoute(appointmentId.toString(), allowsSeriesCreation))
}

// Starts the client picker for a new appointment on the day currently shown on Today.
private fun openAppointmentClientPicker(
  navigator: VelvitixNavigator,
  presenter: TodayPresenter,
  allowsSeriesCreation: Boolean,
) {
  // The picker route takes a snapshot of Today's state at the moment of the tap. The selected day
  // is the start instant of Today's current day in epoch millis, and later changes on Today do not
  // reach the open picker.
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

private fun openNewClientForAction(
  navigator: VelvitixNavigator,
  route: TodayClientActionPickerRoute,
) {
  // Every field is copied from the picker route, so a client created here is used for the same
  // action, day, package setting and series permission as the picker.
  navigator.navigate(
    TodayClientActionNewClientRoute(
      route.actionRawValue,
      route.selectedDayEpochMillis,
      route.allowsPackageBilling,
      route.allowsSeriesCreation,
    ),
  )
}

private fun openActionTarget(
  navigator: VelvitixNavigator,
  action: TodayClientAction,
  route: TodayClientActionPickerRoute,
  clientId: UUID,
) {
  // Unlike the other helpers here, this calls replaceCurrentOrNavigate rather than navigate.
  navigator.replaceCurrentOrNavigate(action.targetRoute(clientId, route))
}

@Composable
private fun SettingsContent(
  presenter: SettingsPresenter,
  navigator: VelvitixNavigator,
  upcomingReserveContent: @Composable () -> Unit,
  accountPresenter: AccountAccessPresenter,
  syncPresenter: SyncSurfacePresenter,
  route: SettingsRoute,
) {
  SettingsDestination(
    presenter = presenter,
    onBack = navigator::goBack,
    onOpenGuide = { navigator.navigate(UserGuideRoute) },
    onOpenAbout = { navigator.navigate(AboutRoute) },
    onOpenServices = { navigator.navigate(ServicesRoute) },
    onOpenWorkSchedule = { navigator.navigate(WorkScheduleRoute) },
    onOpenNotifications = { navigator.navigate(NotificationSettingsRoute) },
    onOpenContactImport = { navigator.navigate(ClientContactImportRoute) },
    onOpenBackup = { navigator.navigate(BackupRoute) },
    accountSection =
      {
        AccountSection(
          presenter = accountPresenter,
          navigator = navigator,
          syncPresenter = syncPresenter,
        )
      },
    upcomingReserveContent = upcomingReserveContent,
  )
}

@Composable
private fun AccountSection(
  presenter: AccountAccessPresenter,
  navigator: VelvitixNavigator,
  syncPresenter: SyncSurfacePresenter,
) {
  SettingsAccountCard(
    presenter = presenter,
    onOpenAccount = { navigator.navigate(AccountRoute) },
    syncPresenter = syncPresenter,
  )
}

@Composable
private fun AccountContent(
  presenter: AccountAccessPresenter,
  navigator: VelvitixNavigator,
  syncPresenter: SyncSurfacePresenter,
  deletionPresenter: AccountDeletionRecoveryPresenter,
  route: AccountRoute,
) {
  AccountDestination(
    presenter = presenter,
    onBack = navigator::goBack,
    onRequestDeletion = { navigator.navigate(AccountDeletionRoute) },
    onChangePassword = { navigator.navigate(AccountPasswordChangeRoute) },
    syncPresenter = syncPresenter,
    onOpenSource = { navigator.navigate(SyncDataSourceRoute) },
    onOpenConflicts = { navigator.navigate(SyncConflictsRoute) },
    recoveryPresenter = deletionPresenter,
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
    onBack = navigator::goBack,
  )
}

@Composable
private fun SyncConflictInboxContent(
  presenter: SyncConflictsPresenter,
  navigator: VelvitixNavigator,
  route: SyncConflictsRoute,
) {
  app.velvitix.feature.sync.ui.SyncConflictInboxDestination(
    presenter = presenter,
    onBack = navigator::goBack,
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
    onBack = navigator::goBack,
  )
}
