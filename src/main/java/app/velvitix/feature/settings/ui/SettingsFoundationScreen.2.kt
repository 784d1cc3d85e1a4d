package app.velvitix.feature.settings.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.preferences.AppThemeMode

// The settings foundation screen composes the page: the top bar, the scrolling sections of rows,
// the read status and the dialogs.
@Composable
fun SettingsFoundationScreen(
    onBack: () -> Unit,
    onOpenUserGuide: () -> Unit,
    onOpenServices: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenAbout: () -> Unit = {},
    accountCard: (@Composable () -> Unit)? = null,
    versionRow: (@Composable () -> Unit)? = null,
    state: SettingsUiState = PreviewSettingsUiState,
    onOpenWorkSchedule: () -> Unit = {},
    onOpenNotifications: () -> Unit = {},
    onOpenClientContactImport: () -> Unit = {},
    onOpenBackup: () -> Unit = {},
    onClientPackagesEnabledChange: (Boolean) -> Unit = {},
    onRegularAppointmentsEnabledChange: (Boolean) -> Unit = {},
    onExpensesEnabledChange: (Boolean) -> Unit = {},
    onThemeModeChange: (AppThemeMode) -> Unit = {},
    onConfirmDisableFeature: () -> Unit = {},
    onDismissDisableConfirmation: () -> Unit = {},
    onDismissWriteFailure: () -> Unit = {},
    onRetryFailedReads: () -> Unit = {},
) {
    // Dialog visibility is local UI state and is not part of SettingsUiState. rememberSaveable
    // keeps the dialog open across configuration changes and state restoration.
    var isThemeDialogVisible by rememberSaveable { mutableStateOf(false) }

    // Keyed on canChangeTheme, so it runs only when that flag changes. When theme changes stop
    // being allowed, an open theme dialog is closed rather than left showing stale choices.
    LaunchedEffect(state.canChangeTheme) {
        if (!state.canChangeTheme) {
            isThemeDialogVisible = false
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("settings-screen")
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn comes before fillMaxWidth, so the column fills the width only up to
        // SETTINGS_MAX_WIDTH. On wider screens it is centred by the Box's TopCenter alignment.
        // Insets are applied inside this column, so the background still reaches the screen edges.
        Column(
            modifier = Modifier
                .widthIn(max = SETTINGS_MAX_WIDTH)
                .fillMaxWidth()
                .fillMaxHeight()
                .windowInsetsPadding(WindowInsets.safeDrawing),
        ) {
            SettingsTopBar(onBack = onBack)

            // weight(1f) gives the scrolling column only the height left under the top bar. The
            // bar stays fixed, and verticalScroll gets a bounded height.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(
                        start = VelvitixSpacing.large,
                        top = VelvitixSpacing.medium,
                        end = VelvitixSpacing.large,
                        bottom = VelvitixSpacing.large,
                    ),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.jumbo),
            ) {
                // A null slot emits nothing, and spacedBy spaces only emitted children, so no
                // empty gap is left.
                accountCard?.invoke()

                Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surface) {
                    Column {
                        SettingsActionRow(
                            title = stringResource(R.string.settings_services_action),
                            iconRes = R.drawable.ic_services_list,
                            testTag = "settings-services-row",
                            onClick = onOpenServices,
                        )
                        SettingsRowDivider()
                        SettingsActionRow(
                            title = stringResource(R.string.settings_work_schedule_action),
                            iconRes = R.drawable.ic_calendar_badge_clock,
                            testTag = "settings-work-schedule-row",
                            onClick = onOpenWorkSchedule,
                        )
                        // The toggle rows appear only once preferences are loaded. While
                        // preferences are null these rows are left out, so no default on/off
                        // values are shown as if they were real.
                        state.preferences?.let { preferences ->
                            SettingsRowDivider()
                            // inFlight compares against one specific mutation, so only the row
                            // being written shows progress while the others keep their own enabled
                            // state.
                            SettingsToggleRow(
                                title = stringResource(R.string.settings_regular_appointments_action),
                                iconRes = R.drawable.ic_arrow_triangle_circlepath,
                                checked = preferences.areRegularAppointmentsEnabled,
                                enabled = state.canChangeRegularAppointments,
                                inFlight = state.mutationInFlight == SettingsMutation.REGULAR_APPOINTMENTS,
                                testTag = "settings-regular-appointments-toggle",
                                onCheckedChange = onRegularAppointmentsEnabledChange,
                            )
                            SettingsRowDivider()
                            SettingsToggleRow(
                                title = stringResource(R.string.settings_client_packages_action),
                                iconRes = R.drawable.ic_ticket,
                                checked = preferences.areClientPackagesEnabled,
                                enabled = state.canChangeClientPackages,
                                inFlight = state.mutationInFlight == SettingsMutation.CLIENT_PACKAGES,
                                testTag = "settings-client-packages-toggle",
                                onCheckedChange = onClientPackagesEnabledChange,
                            )
                            SettingsRowDivider()
                            SettingsToggleRow(
                                title = stringResource(R.string.settings_expenses_action),
                                iconRes = R.drawable.ic_expense,
                                checked = preferences.areExpensesEnabled,
                                enabled = state.canChangeExpenses,
                                inFlight = state.mutationInFlight == SettingsMutation.EXPENSES,
                                testTag = "settings-expenses-toggle",
                                onCheckedChange = onExpensesEnabledChange,
                            )
                        }
                    }
                }

                // Read status sits between the first and second cards. Retrying is delegated to
                // the caller; this screen keeps no retry state.
                SettingsReadStatus(state, onRetry = onRetryFailedReads)

                Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surface) {
                    Column {
                        SettingsActionRow(
                            title = stringResource(R.string.settings_notifications_action),
                            iconRes = R.drawable.ic_bell_badge,
                            testTag = "settings-notifications-row",
                            onClick = onOpenNotifications,
                        )
                        state.preferences?.let { preferences ->
                            SettingsRowDivider()
                            SettingsThemeRow(
                                themeMode = preferences.themeMode,
                                enabled = state.canChangeTheme,
                                inFlight = state.mutationInFlight == SettingsMutation.THEME,
                                onClick = { isThemeDialogVisible = true },
                            )
                        }
                    }
                }

                Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surface) {
                    Column {
                        SettingsActionRow(
                            title = stringResource(R.string.settings_client_contact_import_action),
                            iconRes = R.drawable.ic_person_add_circle,
                            testTag = "settings-client-contact-import-row",
                            enabled = false,
                            onClick = onOpenClientContactImport,
                        )
                        SettingsRowDivider()
                        SettingsActionRow(
                            title = stringResource(R.string.settings_backup_action),
                            iconRes = R.drawable.ic_backup,
                            testTag = "settings-backup-row",
                            onClick = onOpenBackup,
                        )
                    }
                }

                Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surface) {
                    Column {
                        SettingsActionRow(
                            title = stringResource(R.string.settings_user_guide_action),
                            iconRes = R.drawable.ic_user_guide,
                            testTag = "settings-user-guide-link",
                            onClick = onOpenUserGuide,
                        )
                        SettingsRowDivider()
                        SettingsActionRow(
                            title = stringResource(R.string.settings_about_action),
                            iconRes = R.drawable.ic_info,
                            testTag = "settings-about-row",
                            onClick = onOpenAbout,
                        )
                    }
                }

                versionRow?.invoke()
            }
        }
    }
    // The dialogs are emitted after the Box, so they do not take part in the page layout or its
    // scrolling.
    if (isThemeDialogVisible) {
        // The dialog can be restored open while preferences are still null, since preferences only
        // gate the row that opens it. In that case it falls back to SYSTEM as the current mode.
        SettingsThemeDialog(
            themeMode = state.preferences?.themeMode ?: AppThemeMode.SYSTEM,
            enabled = state.canChangeTheme,
            onSelect = { themeMode ->
                isThemeDialogVisible = false
                onThemeModeChange(themeMode)
            },
            onDismiss = { isThemeDialogVisible = false },
        )
    }
    // This dialog is driven entirely by state. Confirming or dismissing only reports to the
    // caller, and the dialog stays up until disableConfirmation becomes null.
    state.disableConfirmation?.let { confirmation ->
        SettingsDisableConfirmationDialog(
            confirmation = confirmation,
            onConfirm = onConfirmDisableFeature,
            onDismiss = onDismissDisableConfirmation,
        )
    }
    // Both the outside dismiss request and the close button go to the same callback. The dialog
    // shows for as long as writeFailure is non-null.
    if (state.writeFailure != null) {
        AlertDialog(
            onDismissRequest = onDismissWriteFailure,
            confirmButton = { TextButton(onClick = onDismissWriteFailure) { Text(stringResource(R.string.action_close)) } },
            title = { Text(stringResource(R.string.settings_write_failure_title)) },
            text = { Text(stringResource(R.string.settings_write_failure_message)) },
            modifier = Modifier.testTag("settings-write-failure-dialog"),
        )
    }
}
