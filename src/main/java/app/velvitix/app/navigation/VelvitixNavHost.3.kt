package app.velvitix.app.navigation

import androidx.navigation3.runtime.EntryProviderScope
import androidx.navigation3.runtime.NavKey
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.feature.account.ui.AccountDeletionDestination
import app.velvitix.feature.account.ui.AccountDeletionPresenter
import app.velvitix.feature.account.ui.AccountPasswordChangeDestination
import app.velvitix.feature.account.ui.AccountPasswordChangePresenter
import app.velvitix.feature.backup.platform.BackupShareLauncher
import app.velvitix.feature.backup.ui.BackupDestination
import app.velvitix.feature.backup.ui.BackupPresenter
import app.velvitix.feature.clients.ui.ClientContactImportDestination
import app.velvitix.feature.clients.ui.ClientContactImportPresenter
import app.velvitix.feature.reminders.ui.NotificationSettingsDestination
import app.velvitix.feature.reminders.ui.NotificationSettingsPresenter
import app.velvitix.feature.scheduling.ui.CalendarDayUiState
import app.velvitix.feature.scheduling.ui.SchedulingPresenter
import app.velvitix.feature.scheduling.ui.WorkScheduleDestination
import app.velvitix.feature.services.ui.ServiceEditorDestination
import app.velvitix.feature.services.ui.ServiceEditorMode
import app.velvitix.feature.services.ui.ServicesDestination
import app.velvitix.feature.services.ui.ServicesPresenter
import app.velvitix.feature.settings.platform.AboutExternalLinkLauncher
import app.velvitix.feature.settings.ui.AboutAppDestination
import app.velvitix.feature.settings.ui.AboutAppInfo
import java.time.Instant
import java.util.UUID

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
            onBack = { navigator.goBack() },
        )
    }
}

/** Notification-settings destination; [onPopTerminal] is handed to the screen as is. */
private fun EntryProviderScope<NavKey>.notificationSettingsEntry(
    presenter: NotificationSettingsPresenter,
    navigator: VelvitixNavigator,
    onPopTerminal: () -> Unit,
) {
    entry<NotificationSettingsRoute> {
        NotificationSettingsDestination(
            presenter = presenter,
            onBack = { navigator.goBack() },
            onPopTerminal = onPopTerminal,
        )
    }
}

/** About destination; its licences action opens [LicensesRoute]. */
private fun EntryProviderScope<NavKey>.aboutEntry(
    info: app.velvitix.feature.settings.ui.AboutAppInfo,
    linkLauncher: AboutExternalLinkLauncher,
    navigator: VelvitixNavigator,
) {
    // Licences are pushed on top of About, so going back from them returns here.
    entry<AboutRoute> {
        AboutAppDestination(
            info = info,
            linkLauncher = linkLauncher,
            onBack = { navigator.goBack() },
            onOpenLicences = { navigator.navigate(LicensesRoute) },
        )
    }
}

/** Backup and restore destination; [onRestored] is handed to the screen as is. */
private fun EntryProviderScope<NavKey>.backupEntry(
    presenter: BackupPresenter,
    sharer: BackupShareLauncher,
    zones: ZoneIdProvider,
    navigator: VelvitixNavigator,
    onRestored: (Instant) -> Unit,
) {
    // Restore success goes to onRestored, not to goBack. That callback decides what happens to the
    // back stack.
    entry<BackupRoute> {
        BackupDestination(
            presenter = presenter,
            sharer = sharer,
            zones = zones,
            onBack = { navigator.goBack() },
            onRestored = onRestored,
        )
    }
}

/** Work-schedule destination; both add actions open an empty editor, edit opens a version. */
private fun EntryProviderScope<NavKey>.workScheduleEntry(
    presenter: SchedulingPresenter,
    navigator: VelvitixNavigator,
) {
    entry<WorkScheduleRoute> {
        // Add and add-default both push an editor route with no version id, so the editor cannot
        // tell them apart. Edit passes the version id as a string.
        WorkScheduleDestination(
            presenter = presenter,
            onBack = { navigator.goBack() },
            onAdd = { navigator.navigate(WorkScheduleEditorRoute()) },
            onAddDefault = { navigator.navigate(WorkScheduleEditorRoute()) },
            onEdit = { versionId ->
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
        // The service id travels as its string form, so the edit route has to parse it back.
        ServicesDestination(
            presenter = presenter,
            onBack = { navigator.goBack() },
            onNew = { navigator.navigate(NewServiceRoute) },
            onEdit = { serviceId ->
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
            onBack = { navigator.goBack() },
        )
    }
}

/** Opens the client picker for a date, only when the loaded calendar day offers package settings. */
private fun onCalendarDatePicked(
    presenter: SchedulingPresenter,
    navigator: VelvitixNavigator,
    forClient: Boolean,
    date: ScheduleDate,
) {
    // Reads the calendar day state at the moment of the tap. If it is not Ready (for example still
    // loading), the tap is dropped with no navigation and no message.
    val ready = presenter.calendarDayState.value as? CalendarDayUiState.Ready ?: return
    val settingAvailable = ready.isPackageSettingAvailable
    // A Ready day without package settings also ends here, so the picker never opens for it.
    if (!settingAvailable) return
    // The picker gets a snapshot: the date in its canonical string form and the packages flag as
    // it was at tap time. Later changes to the day state do not reach an open picker.
    navigator.navigate(
        CalendarAppointmentClientPickerRoute(
            calendarDate = date.canonicalValue,
            areClientPackagesEnabled = ready.areClientPackagesEnabled,
            forClient = forClient,
        ),
    )
}

/** Like [onCalendarDatePicked], but also passes the slot's start instant as epoch millis. */
private fun onCalendarSlotPicked(
    presenter: SchedulingPresenter,
    navigator: VelvitixNavigator,
    forClient: Boolean,
    date: ScheduleDate,
    startsAt: Instant,
) {
    // Same gate as onCalendarDatePicked. Keep the two in step, or a slot tap could open a picker
    // that a date tap would refuse.
    val ready = presenter.calendarDayState.value as? CalendarDayUiState.Ready ?: return
    val settingAvailable = ready.isPackageSettingAvailable
    if (!settingAvailable) return
    // toEpochMilli drops anything below a millisecond. For example, an instant one second plus 500
    // microseconds after the epoch becomes 1000. An instant too far from the epoch throws
    // ArithmeticException instead of navigating.
    navigator.navigate(
        CalendarAppointmentClientPickerRoute(
            calendarDate = date.canonicalValue,
            areClientPackagesEnabled = ready.areClientPackagesEnabled,
            forClient = forClient,
            prefillEpochMillis = startsAt.toEpochMilli(),
        ),
    )
}
