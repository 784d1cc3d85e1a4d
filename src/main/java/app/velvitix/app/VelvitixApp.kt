/*
 * Picks the app's root screen and builds the main shell around navigation. VelvitixApp reads
 * device settings and shows onboarding until they report it finished; it then hands every
 * presenter to VelvitixAppShell. The shell owns the navigation state and a navigator bound to it,
 * and wraps VelvitixNavHost in the adaptive navigation suite scaffold. hidesNavigationSuite is
 * read on every recomposition of the shell to hide the bar or rail on editors, pickers, details
 * and account or sync screens. Parameter defaults let callers, including previews, pass only
 * clientsPresenter and zoneIdProvider and leave the rest to the preview or unavailable objects.
 */
package app.velvitix.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffoldDefaults
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteType
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation3.runtime.NavKey

import app.velvitix.app.environment.DeviceSettingsPresenter
import app.velvitix.app.navigation.AccountDeletionRoute
import app.velvitix.app.navigation.AccountPasswordChangeRoute
import app.velvitix.app.navigation.AccountRoute
import app.velvitix.app.navigation.AccountingClientPickerRoute
import app.velvitix.app.navigation.AppointmentDetailRoute
import app.velvitix.app.navigation.ArchivedClientsRoute
import app.velvitix.app.navigation.BackupRoute
import app.velvitix.app.navigation.CalendarAppointmentClientPickerRoute
import app.velvitix.app.navigation.CalendarAppointmentNewClientRoute
import app.velvitix.app.navigation.ClientContactImportRoute
import app.velvitix.app.navigation.ClientPackageDetailRoute
import app.velvitix.app.navigation.EditAppointmentPlannerRoute
import app.velvitix.app.navigation.EditAppointmentRoute
import app.velvitix.app.navigation.EditCalendarBlockRoute
import app.velvitix.app.navigation.EditClientRoute
import app.velvitix.app.navigation.EditServiceRoute
import app.velvitix.app.navigation.ExpenseDetailRoute
import app.velvitix.app.navigation.ExtendAppointmentSeriesRoute
import app.velvitix.app.navigation.LedgerEntryDetailRoute
import app.velvitix.app.navigation.VelvitixNavHost
import app.velvitix.app.navigation.VelvitixNavigationSuiteScaffold
import app.velvitix.app.navigation.VelvitixNavigator
import app.velvitix.app.navigation.VelvitixRootDestination
import app.velvitix.app.navigation.NewAppointmentForClientRoute
import app.velvitix.app.navigation.NewAppointmentPlannerRoute
import app.velvitix.app.navigation.NewCalendarBlockRoute
import app.velvitix.app.navigation.NewClientRoute
import app.velvitix.app.navigation.NewExpenseRoute
import app.velvitix.app.navigation.NewPackageForClientRoute
import app.velvitix.app.navigation.NewPackageRoute
import app.velvitix.app.navigation.NewPaymentForClientRoute
import app.velvitix.app.navigation.NewPaymentRoute
import app.velvitix.app.navigation.NewServiceRoute
import app.velvitix.app.navigation.PastOpenAppointmentsRoute
import app.velvitix.app.navigation.RescheduleAppointmentRoute
import app.velvitix.app.navigation.ScheduleDayOverrideRoute
import app.velvitix.app.navigation.SyncConflictDetailRoute
import app.velvitix.app.navigation.SyncConflictsRoute
import app.velvitix.app.navigation.SyncDataSourceRoute
import app.velvitix.app.navigation.TodayClientActionNewClientRoute
import app.velvitix.app.navigation.TodayClientActionPickerRoute
import app.velvitix.app.navigation.UserGuideRoute
import app.velvitix.app.navigation.WorkScheduleEditorRoute
import app.velvitix.app.navigation.WorkScheduleRoute
import app.velvitix.app.navigation.rememberVelvitixNavigationState
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.designsystem.VelvitixTheme
import app.velvitix.feature.account.ui.AccountAccessPresenter
import app.velvitix.feature.account.ui.AccountDeletionPresenter
import app.velvitix.feature.account.ui.AccountDeletionRecoveryPresenter
import app.velvitix.feature.account.ui.AccountPasswordChangePresenter
import app.velvitix.feature.account.ui.PreviewAccountAccessPresenter
import app.velvitix.feature.account.ui.PreviewAccountDeletionPresenter
import app.velvitix.feature.account.ui.PreviewAccountPasswordChangePresenter
import app.velvitix.feature.accounting.ui.AccountingDashboardPresenter
import app.velvitix.feature.accounting.ui.AccountingFeatureVisibilityPresenter
import app.velvitix.feature.accounting.ui.AccountingOperationsPresenter
import app.velvitix.feature.accounting.ui.ClientAccountingPresenter
import app.velvitix.feature.appointments.ui.AppointmentDetailPresenter
import app.velvitix.feature.appointments.ui.AppointmentEditorPresenter
import app.velvitix.feature.appointments.ui.AppointmentPlannerPresenter
import app.velvitix.feature.appointments.ui.AppointmentReschedulePresenter
import app.velvitix.feature.appointments.ui.AppointmentSeriesExtensionPresenter
import app.velvitix.feature.backup.platform.BackupShareLaunchResult
import app.velvitix.feature.backup.platform.BackupShareLauncher
import app.velvitix.feature.backup.platform.BackupSharedFile
import app.velvitix.feature.backup.ui.BackupPresenter
import app.velvitix.feature.clients.domain.ClientListScope
import app.velvitix.feature.clients.platform.ClientCommunicationLauncher
import app.velvitix.feature.clients.platform.unavailableClientCommunicationLauncher
import app.velvitix.feature.clients.ui.ClientContactImportPresenter
import app.velvitix.feature.clients.ui.ClientsPresenter
import app.velvitix.feature.expenses.ui.ExpensePresenter
import app.velvitix.feature.onboarding.ui.OnboardingPresenter
import app.velvitix.feature.onboarding.ui.OnboardingRoute
import app.velvitix.feature.onboarding.ui.PreviewOnboardingPresenter
import app.velvitix.feature.packages.ui.ClientPackagesPresenter
import app.velvitix.feature.reminders.ui.NotificationSettingsPresenter
import app.velvitix.feature.scheduling.ui.PreviewSchedulingPresenter
import app.velvitix.feature.scheduling.ui.SchedulingPresenter
import app.velvitix.feature.services.ui.ServicesPresenter
import app.velvitix.feature.settings.platform.AboutExternalLinkLauncher
import app.velvitix.feature.settings.platform.UnavailableAboutExternalLinkLauncher
import app.velvitix.feature.settings.ui.AboutAppInfo
import app.velvitix.feature.settings.ui.SettingsPresenter
import app.velvitix.feature.sync.ui.SyncConflictsPresenter
import app.velvitix.feature.sync.ui.SyncDataSourcePresenter
import app.velvitix.feature.sync.ui.SyncSurfacePresenter
import app.velvitix.feature.sync.ui.UnavailableSyncConflictsPresenter
import app.velvitix.feature.sync.ui.UnavailableSyncDataSourcePresenter
import app.velvitix.feature.sync.ui.UnavailableSyncSurfacePresenter
import app.velvitix.feature.today.ui.PreviewTodayPresenter
import app.velvitix.feature.today.ui.TodayPresenter

/**
 * Renders only the app name inside VelvitixTheme, with no presenters, settings or navigation, so
 * it needs none of the dependencies the real entry points take.
 */
@Composable
private fun VelvitixAppPreview() {
    VelvitixTheme {
        Text(text = "Velvitix")
    }
}

/**
 * Chooses between onboarding and the main shell from device settings, recomposing whenever the
 * settings state emits. Only deviceSettingsPresenter and onboardingPresenter stay at this level;
 * every other argument is passed through to VelvitixAppShell unchanged.
 * accountDeletionRecoveryPresenter is nullable and defaults to null, unlike the other presenters,
 * which default to preview or unavailable objects.
 */
@Composable
internal fun VelvitixApp(
    clientsPresenter: ClientsPresenter,
    zoneIdProvider: ZoneIdProvider,
    modifier: Modifier = Modifier,
    clientContactImportPresenter: ClientContactImportPresenter = PreviewClientContactImportPresenter,
    deviceSettingsPresenter: DeviceSettingsPresenter = PreviewDeviceSettingsPresenter,
    onboardingPresenter: OnboardingPresenter = PreviewOnboardingPresenter,
    aboutAppInfo: AboutAppInfo = PreviewAboutAppInfo,
    aboutExternalLinkLauncher: AboutExternalLinkLauncher = UnavailableAboutExternalLinkLauncher,
    todayPresenter: TodayPresenter = PreviewTodayPresenter,
    servicesPresenter: ServicesPresenter = PreviewServicesPresenter,
    appointmentEditorPresenter: AppointmentEditorPresenter = PreviewAppointmentEditorPresenter,
    appointmentPlannerPresenter: AppointmentPlannerPresenter = PreviewAppointmentPlannerPresenter,
    appointmentSeriesExtensionPresenter: AppointmentSeriesExtensionPresenter = PreviewAppointmentSeriesExtensionPresenter,
    appointmentReschedulePresenter: AppointmentReschedulePresenter = PreviewAppointmentReschedulePresenter,
    appointmentDetailPresenter: AppointmentDetailPresenter = PreviewAppointmentDetailPresenter,
    accountingDashboardPresenter: AccountingDashboardPresenter = PreviewAccountingDashboardPresenter,
    accountingOperationsPresenter: AccountingOperationsPresenter = PreviewAccountingOperationsPresenter,
    accountingFeatureVisibilityPresenter: AccountingFeatureVisibilityPresenter = PreviewAccountingFeatureVisibilityPresenter,
    expensePresenter: ExpensePresenter = PreviewExpensePresenter,
    clientAccountingPresenter: ClientAccountingPresenter = PreviewClientAccountingPresenter,
    clientPackagesPresenter: ClientPackagesPresenter = PreviewClientPackagesPresenter,
    schedulingPresenter: SchedulingPresenter = PreviewSchedulingPresenter,
    settingsPresenter: SettingsPresenter = PreviewSettingsPresenter,
    accountPresenter: AccountAccessPresenter = PreviewAccountAccessPresenter,
    accountDeletionPresenter: AccountDeletionPresenter = PreviewAccountDeletionPresenter,
    accountPasswordChangePresenter: AccountPasswordChangePresenter = PreviewAccountPasswordChangePresenter,
    accountDeletionRecoveryPresenter: AccountDeletionRecoveryPresenter? = null,
    syncSurfacePresenter: SyncSurfacePresenter = UnavailableSyncSurfacePresenter,
    syncDataSourcePresenter: SyncDataSourcePresenter = UnavailableSyncDataSourcePresenter,
    syncConflictsPresenter: SyncConflictsPresenter = UnavailableSyncConflictsPresenter,
    notificationSettingsPresenter: NotificationSettingsPresenter = PreviewNotificationSettingsPresenter,
    clientCommunicationLauncher: ClientCommunicationLauncher = unavailableClientCommunicationLauncher,
    backupExportPresenter: BackupPresenter = PreviewBackupPresenter,
    backupShareLauncher: BackupShareLauncher = previewBackupShareLauncher,
    onOpenSystemNotificationSettings: () -> Unit = {},
    onBackupRootReset: (String) -> Unit = {},
    todayUpdateBanner: (@Composable () -> Unit)? = null,
    settingsVersionRow: (@Composable () -> Unit)? = null,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least started, so
    // settings changes made while the app is in the background reach the UI when it returns to the
    // foreground.
    val deviceSettingsState by deviceSettingsPresenter.deviceSettingsState.collectAsStateWithLifecycle()
    // settingsOrNull can be null, and every later read goes through a safe call, so a missing
    // settings value never throws here.
    val settings = deviceSettingsState.settingsOrNull
    // The check is "not true" rather than "false", so both a null settings value and an explicit
    // false show onboarding; the shell appears only once hasCompletedOnboarding is exactly true.
    if (settings?.hasCompletedOnboarding != true) {
        // Onboarding gets the contact import presenter as well, so contacts can be imported before
        // the shell exists; the caller's modifier is applied here in place of the shell's.
        OnboardingRoute(
            presenter = onboardingPresenter,
            clientContactImportPresenter = clientContactImportPresenter,
            modifier = modifier,
        )
    } else {
        // Only an explicit false disables regular appointments; a null settings value or a null
        // flag both count as enabled, matching the shell's default of true.
        val regularAppointmentsEnabled = settings?.areRegularAppointmentsEnabled != false
        // The suite type comes from the current window's adaptive info, so resizing or rotating
        // the window recomposes this branch and may switch between bar, rail or drawer; the shell
        // may still override it with None.
        val navigationSuiteType = NavigationSuiteScaffoldDefaults.calculateFromAdaptiveInfo(
            currentWindowAdaptiveInfo(),
        )
        // Every presenter, launcher and callback given to VelvitixApp is forwarded by name, apart
        // from the device settings and onboarding presenters, which the shell does not take.
        VelvitixAppShell(
            clientsPresenter = clientsPresenter,
            zoneIdProvider = zoneIdProvider,
            navigationSuiteType = navigationSuiteType,
            aboutAppInfo = aboutAppInfo,
            aboutExternalLinkLauncher = aboutExternalLinkLauncher,
            modifier = modifier,
            areRegularAppointmentsEnabled = regularAppointmentsEnabled,
            clientContactImportPresenter = clientContactImportPresenter,
            todayPresenter = todayPresenter,
            servicesPresenter = servicesPresenter,
            appointmentEditorPresenter = appointmentEditorPresenter,
            appointmentPlannerPresenter = appointmentPlannerPresenter,
            appointmentSeriesExtensionPresenter = appointmentSeriesExtensionPresenter,
            appointmentReschedulePresenter = appointmentReschedulePresenter,
            appointmentDetailPresenter = appointmentDetailPresenter,
            accountingDashboardPresenter = accountingDashboardPresenter,
            accountingOperationsPresenter = accountingOperationsPresenter,
            accountingFeatureVisibilityPresenter = accountingFeatureVisibilityPresenter,
            expensePresenter = expensePresenter,
            clientAccountingPresenter = clientAccountingPresenter,
            clientPackagesPresenter = clientPackagesPresenter,
            schedulingPresenter = schedulingPresenter,
            settingsPresenter = settingsPresenter,
            accountPresenter = accountPresenter,
            accountDeletionPresenter = accountDeletionPresenter,
            accountPasswordChangePresenter = accountPasswordChangePresenter,
            accountDeletionRecoveryPresenter = accountDeletionRecoveryPresenter,
            syncSurfacePresenter = syncSurfacePresenter,
            syncDataSourcePresenter = syncDataSourcePresenter,
            syncConflictsPresenter = syncConflictsPresenter,
            notificationSettingsPresenter = notificationSettingsPresenter,
            clientCommunicationLauncher = clientCommunicationLauncher,
            backupExportPresenter = backupExportPresenter,
            backupShareLauncher = backupShareLauncher,
            onOpenSystemNotificationSettings = onOpenSystemNotificationSettings,
            onBackupRootReset = onBackupRootReset,
            todayUpdateBanner = todayUpdateBanner,
            settingsVersionRow = settingsVersionRow,
        )
    }
}

/**
 * Hosts the navigated app once onboarding is done. Navigation state is created here and shared by
 * the scaffold, which highlights the selected top-level route, and by the nav host, which renders
 * the current route. A tap on a navigation item closes the archived-clients search when it is
 * open, then either resets the current tab or switches tabs. The caller's navigationSuiteType is
 * honoured only on routes that hidesNavigationSuite does not list.
 */
@Composable
internal fun VelvitixAppShell(
    clientsPresenter: ClientsPresenter,
    zoneIdProvider: ZoneIdProvider,
    navigationSuiteType: NavigationSuiteType,
    modifier: Modifier = Modifier,
    areRegularAppointmentsEnabled: Boolean = true,
    clientContactImportPresenter: ClientContactImportPresenter = PreviewClientContactImportPresenter,
    aboutAppInfo: AboutAppInfo = PreviewAboutAppInfo,
    aboutExternalLinkLauncher: AboutExternalLinkLauncher = UnavailableAboutExternalLinkLauncher,
    todayPresenter: TodayPresenter = PreviewTodayPresenter,
    servicesPresenter: ServicesPresenter = PreviewServicesPresenter,
    appointmentEditorPresenter: AppointmentEditorPresenter = PreviewAppointmentEditorPresenter,
    appointmentPlannerPresenter: AppointmentPlannerPresenter = PreviewAppointmentPlannerPresenter,
    appointmentSeriesExtensionPresenter: AppointmentSeriesExtensionPresenter = PreviewAppointmentSeriesExtensionPresenter,
    appointmentReschedulePresenter: AppointmentReschedulePresenter = PreviewAppointmentReschedulePresenter,
    appointmentDetailPresenter: AppointmentDetailPresenter = PreviewAppointmentDetailPresenter,
    accountingDashboardPresenter: AccountingDashboardPresenter = PreviewAccountingDashboardPresenter,
    accountingOperationsPresenter: AccountingOperationsPresenter = PreviewAccountingOperationsPresenter,
    accountingFeatureVisibilityPresenter: AccountingFeatureVisibilityPresenter = PreviewAccountingFeatureVisibilityPresenter,
    expensePresenter: ExpensePresenter = PreviewExpensePresenter,
    clientAccountingPresenter: ClientAccountingPresenter = PreviewClientAccountingPresenter,
    clientPackagesPresenter: ClientPackagesPresenter = PreviewClientPackagesPresenter,
    schedulingPresenter: SchedulingPresenter = PreviewSchedulingPresenter,
    settingsPresenter: SettingsPresenter = PreviewSettingsPresenter,
    accountPresenter: AccountAccessPresenter = PreviewAccountAccessPresenter,
    accountDeletionPresenter: AccountDeletionPresenter = PreviewAccountDeletionPresenter,
    accountPasswordChangePresenter: AccountPasswordChangePresenter = PreviewAccountPasswordChangePresenter,
    accountDeletionRecoveryPresenter: AccountDeletionRecoveryPresenter? = null,
    syncSurfacePresenter: SyncSurfacePresenter = UnavailableSyncSurfacePresenter,
    syncDataSourcePresenter: SyncDataSourcePresenter = UnavailableSyncDataSourcePresenter,
    syncConflictsPresenter: SyncConflictsPresenter = UnavailableSyncConflictsPresenter,
    notificationSettingsPresenter: NotificationSettingsPresenter = PreviewNotificationSettingsPresenter,
    clientCommunicationLauncher: ClientCommunicationLauncher = unavailableClientCommunicationLauncher,
    backupExportPresenter: BackupPresenter = PreviewBackupPresenter,
    backupShareLauncher: BackupShareLauncher = previewBackupShareLauncher,
    onOpenSystemNotificationSettings: () -> Unit = {},
    onBackupRootReset: (String) -> Unit = {},
    todayUpdateBanner: (@Composable () -> Unit)? = null,
    settingsVersionRow: (@Composable () -> Unit)? = null,
) {
    // The scaffold, the selection handler and the nav host all read this one state object, so the
    // highlighted item and the shown screen stay in step.
    val navigationState = rememberVelvitixNavigationState()
    // Keyed on navigationState, so the navigator survives recompositions and is rebuilt only if a
    // different state object is returned, never left pointing at an old one.
    val navigator = remember(navigationState) { VelvitixNavigator(navigationState) }
    // Recomputed on each recomposition from the current route, so pushing a listed route such as
    // BackupRoute hides the navigation suite and popping back to a root route shows it again.
    val suiteType = if (hidesNavigationSuite(navigationState.currentRoute)) {
        // None removes the bar, rail or drawer entirely, giving the screen the full window.
        NavigationSuiteType.None
    } else {
        // Otherwise the adaptive type chosen by VelvitixApp, or by a direct caller, is used as
        // given.
        navigationSuiteType
    }

    // The handler is remembered with the three objects it captures as keys, so it is rebuilt only
    // when one of them changes; it reads the current and top-level routes when tapped, not when
    // built.
    VelvitixNavigationSuiteScaffold(
        selectedRoute = navigationState.topLevelRoute,
        onDestinationSelected = remember(navigationState, clientsPresenter, navigator) {
            { destination: VelvitixRootDestination ->
                if (navigationState.currentRoute == ArchivedClientsRoute) {
                    // Runs before any navigation, whether the tap reselects the current tab or
                    // switches tabs, so the archived list's search is closed when that screen is
                    // left or reset.
                    clientsPresenter.closeSearch(ClientListScope.ARCHIVED)
                }
                // Reselecting the tab already shown, for example tapping the clients item while
                // viewing a client screen under that tab, resets that tab instead of pushing its
                // root again.
                if (destination.route == navigationState.topLevelRoute) {
                    // Pops the current tab back to its root route, leaving the selected top-level
                    // route unchanged.
                    navigator.popCurrentToRoot()
                } else {
                    // Any other item switches the top-level route through the navigator, which
                    // also changes the selected item the scaffold shows.
                    navigator.navigate(destination.route)
                }
            }
        },
        navigationSuiteType = suiteType,
        modifier = modifier.fillMaxSize(),
    ) {
        // The nav host gets a fresh Modifier.fillMaxSize() rather than the caller's modifier,
        // which has already been applied to the scaffold above, so padding or size from the caller
        // is not applied twice.
        VelvitixNavHost(
            navigationState = navigationState,
            navigator = navigator,
            todayPresenter = todayPresenter,
            clientsPresenter = clientsPresenter,
            clientContactImportPresenter = clientContactImportPresenter,
            servicesPresenter = servicesPresenter,
            appointmentEditorPresenter = appointmentEditorPresenter,
            appointmentPlannerPresenter = appointmentPlannerPresenter,
            appointmentReschedulePresenter = appointmentReschedulePresenter,
            appointmentSeriesExtensionPresenter = appointmentSeriesExtensionPresenter,
            appointmentDetailPresenter = appointmentDetailPresenter,
            accountingDashboardPresenter = accountingDashboardPresenter,
            accountingOperationsPresenter = accountingOperationsPresenter,
            accountingFeatureVisibilityPresenter = accountingFeatureVisibilityPresenter,
            expensePresenter = expensePresenter,
            clientAccountingPresenter = clientAccountingPresenter,
            clientPackagesPresenter = clientPackagesPresenter,
            schedulingPresenter = schedulingPresenter,
            settingsPresenter = settingsPresenter,
            accountPresenter = accountPresenter,
            accountDeletionPresenter = accountDeletionPresenter,
            accountPasswordChangePresenter = accountPasswordChangePresenter,
            syncSurfacePresenter = syncSurfacePresenter,
            syncDataSourcePresenter = syncDataSourcePresenter,
            syncConflictsPresenter = syncConflictsPresenter,
            notificationSettingsPresenter = notificationSettingsPresenter,
            aboutAppInfo = aboutAppInfo,
            aboutExternalLinkLauncher = aboutExternalLinkLauncher,
            backupExportPresenter = backupExportPresenter,
            zoneIdProvider = zoneIdProvider,
            areRegularAppointmentsEnabled = areRegularAppointmentsEnabled,
            clientCommunicationLauncher = clientCommunicationLauncher,
            backupShareLauncher = backupShareLauncher,
            onOpenSystemNotificationSettings = onOpenSystemNotificationSettings,
            onBackupRootReset = onBackupRootReset,
            modifier = Modifier.fillMaxSize(),
            accountDeletionRecoveryPresenter = accountDeletionRecoveryPresenter,
            todayUpdateBanner = todayUpdateBanner,
            settingsVersionRow = settingsVersionRow,
        )
    }
}

/**
 * Version name and build number are both null, so previews and default callers show AboutAppInfo's
 * fallback for missing installed metadata.
 */
private val PreviewAboutAppInfo = AboutAppInfo.fromInstalledMetadata(
    versionName = null,
    buildNumber = null,
)

/**
 * Used as the default backupShareLauncher in both composables; it returns UNAVAILABLE for any
 * file, null included, and starts no share.
 */
private val previewBackupShareLauncher = object : BackupShareLauncher {
    // The sharedFile argument is ignored, so the result is the same for every call.
    override fun launch(sharedFile: BackupSharedFile?): BackupShareLaunchResult =
        BackupShareLaunchResult.UNAVAILABLE
}

/**
 * Decides whether a route takes the full window without the navigation suite; it returns true only
 * for the routes listed and false for every other route, top-level roots included. Routes compared
 * with == are matched by equality, while those tested with is match any instance of that type
 * whatever it carries, so EditClientRoute for any client hides the suite. A new full-screen route
 * has to be added to this list, or it will show with the bar or rail.
 */
fun hidesNavigationSuite(route: NavKey): Boolean {
    // Groups the client, service and contact-import editors; the result is only combined with the
    // other checks below and has no separate effect.
    val editorFullScreen = route == NewClientRoute ||
        route is EditClientRoute ||
        route == NewServiceRoute ||
        route is EditServiceRoute ||
        route == ClientContactImportRoute
    // The checks are joined with ||, so the first match returns true and order does not change the
    // result; for example BackupRoute, AppointmentDetailRoute for any appointment, or
    // AccountPasswordChangeRoute all hide the suite.
    return editorFullScreen ||
        route == BackupRoute ||
        route is NewAppointmentForClientRoute ||
        route is EditAppointmentRoute ||
        route is NewAppointmentPlannerRoute ||
        route is EditAppointmentPlannerRoute ||
        route is RescheduleAppointmentRoute ||
        route is ExtendAppointmentSeriesRoute ||
        route is NewPaymentForClientRoute ||
        route is NewPackageForClientRoute ||
        route == NewPaymentRoute ||
        route == NewPackageRoute ||
        route == NewExpenseRoute ||
        route is AccountingClientPickerRoute ||
        route is AppointmentDetailRoute ||
        route is LedgerEntryDetailRoute ||
        route is ExpenseDetailRoute ||
        route is ClientPackageDetailRoute ||
        route == WorkScheduleRoute ||
        route is WorkScheduleEditorRoute ||
        route is ScheduleDayOverrideRoute ||
        route is NewCalendarBlockRoute ||
        route is EditCalendarBlockRoute ||
        route is CalendarAppointmentClientPickerRoute ||
        route is CalendarAppointmentNewClientRoute ||
        route == PastOpenAppointmentsRoute ||
        route is TodayClientActionPickerRoute ||
        route is TodayClientActionNewClientRoute ||
        route == UserGuideRoute ||
        route == AccountRoute ||
        route == SyncDataSourceRoute ||
        route == SyncConflictsRoute ||
        route is SyncConflictDetailRoute ||
        route == AccountDeletionRoute ||
        route == AccountPasswordChangeRoute
}
