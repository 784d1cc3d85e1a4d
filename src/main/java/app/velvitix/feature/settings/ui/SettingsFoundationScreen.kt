/*
 * Renders the settings page as Compose UI driven by one SettingsUiState snapshot.
 * SettingsDestination collects the presenter's state flow and hands remembered method references
 * to SettingsFoundationScreen. That screen builds stacked cards of navigation rows, feature
 * toggles and a theme row, plus a status banner and up to three dialogs. User input leaves only
 * through callbacks, and the screen keeps no copy of the settings. Its only local state is whether
 * the theme dialog is open, and it closes that dialog whenever theme changes become disallowed.
 * Private helpers pick plural string resources for the disable-confirmation counts through
 * russianPluralForm.
 */
package app.velvitix.feature.settings.ui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixConfirmationDialog
import app.velvitix.core.designsystem.VelvitixConfirmationDialogAction
import app.velvitix.core.designsystem.VelvitixConfirmationDialogActionStyle
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton
import app.velvitix.core.designsystem.velvitixSwitchColors
import app.velvitix.core.preferences.AppThemeMode

// Collects the settings state and wires presenter actions into the settings screen.
@Composable
fun SettingsDestination(
    presenter: SettingsPresenter,
    onBack: () -> Unit,
    onOpenUserGuide: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenServices: () -> Unit,
    onOpenWorkSchedule: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenClientContactImport: () -> Unit,
    onOpenBackup: () -> Unit,
    modifier: Modifier = Modifier,
    accountCard: (@Composable () -> Unit)? = null,
    versionRow: (@Composable () -> Unit)? = null,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, which is
    // its default. The screen therefore stops reacting in the background and recomposes from the
    // latest value when it returns.
    val state by presenter.settingsState.collectAsStateWithLifecycle()
    // Each bound method reference is remembered with presenter as the key. The same function
    // instance is then passed down on every recomposition and changes only when a different
    // presenter instance arrives, so child composables see equal parameters and can skip work.
    val onClientPackagesEnabled = remember(presenter) { presenter::requestClientPackagesEnabled }
    val onRegularAppointmentsEnabled =
        remember(presenter) { presenter::requestRegularAppointmentsEnabled }
    val onExpensesEnabled = remember(presenter) { presenter::requestExpensesEnabled }
    val onThemeMode = remember(presenter) { presenter::requestThemeMode }
    val onConfirmDisableFeature = remember(presenter) { presenter::confirmDisableFeature }
    val onDismissDisableConfirmation = remember(presenter) { presenter::dismissDisableConfirmation }
    val onDismissWriteFailure = remember(presenter) { presenter::dismissWriteFailure }
    val onRetryFailedReads = remember(presenter) { presenter::retryFailedReads }

    // Every navigation callback and slot is forwarded unchanged; only the state and the
    // presenter-backed callbacks are supplied by this wrapper.
    SettingsFoundationScreen(
        onBack = onBack,
        onOpenUserGuide = onOpenUserGuide,
        onOpenAbout = onOpenAbout,
        onOpenServices = onOpenServices,
        onOpenWorkSchedule = onOpenWorkSchedule,
        onOpenNotifications = onOpenNotifications,
        onOpenClientContactImport = onOpenClientContactImport,
        onOpenBackup = onOpenBackup,
        modifier = modifier,
        accountCard = accountCard,
        versionRow = versionRow,
        state = state,
        onClientPackagesEnabledChange = onClientPackagesEnabled,
        onRegularAppointmentsEnabledChange = onRegularAppointmentsEnabled,
        onExpensesEnabledChange = onExpensesEnabled,
        onThemeModeChange = onThemeMode,
        onConfirmDisableFeature = onConfirmDisableFeature,
        onDismissDisableConfirmation = onDismissDisableConfirmation,
        onDismissWriteFailure = onDismissWriteFailure,
        onRetryFailedReads = onRetryFailedReads,
    )
}

/**
 * Opacity for toggle and theme rows that are disabled and not saving. A saving row stays fully
 * opaque even if its enabled flag is false. For example, enabled false with isSaving true gives
 * 1f, and both false gives 0.6f.
 */
private const val DISABLED_ALPHA = 0.6f

/**
 * Default state for SettingsFoundationScreen when no state is passed, as in previews. Preferences
 * are loaded with regular appointments and client packages on, expenses off and the system theme.
 * The remaining arguments are positional, so they bind to SettingsUiState's constructor parameters
 * in declaration order. Reordering same-typed parameters there would change this value without a
 * compile error.
 */
private val PreviewSettingsUiState =
    SettingsUiState(
        preferences =
            SettingsPreferences(
                areClientPackagesEnabled = true,
                areRegularAppointmentsEnabled = true,
                areExpensesEnabled = false,
                themeMode = AppThemeMode.SYSTEM,
            ),
        0,
        0,
        null,
        true,
        true,
        true,
        false,
        false,
    )

/**
 * Caps the content column's width. On wider windows the outer Box's TopCenter alignment centres
 * the column horizontally.
 */
private val SETTINGS_MAX_WIDTH = 840.dp

/**
 * Minimum top bar height; the bar can grow taller when the title wraps to its second line.
 */
private val TOP_BAR_HEIGHT = 56.dp

/**
 * Serves both as the retry button's minimum height and as the size of the top bar's trailing
 * spacer.
 */
private val MIN_TOUCH_TARGET = 48.dp

/**
 * Minimum height shared by action, toggle and theme rows, so rows in one card line up regardless
 * of content.
 */
private val SETTINGS_ROW_MIN_HEIGHT = 56.dp

private val SETTINGS_ICON_SIZE = 24.dp

/**
 * Size of the spinner that replaces a toggle's switch, or the theme row's value text, while that
 * setting is being saved.
 */
private val SETTINGS_SWITCH_PROGRESS_SIZE = 24.dp

private val SETTINGS_PROGRESS_STROKE = 2.dp

/**
 * Fixed width of the indeterminate linear indicator in the status banner, so it does not stretch
 * across the row.
 */
private val SETTINGS_PROGRESS_WIDTH = 40.dp

/**
 * Start inset for the dividers between rows inside a card, leaving the card's leading edge without
 * a line.
 */
private val SETTINGS_ROW_DIVIDER_INSET = 52.dp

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
    // The screen's only local state. rememberSaveable keeps the theme dialog open across
    // configuration changes and saved-state restoration; everything else comes from state.
    var isThemeDialogVisible by rememberSaveable { mutableStateOf(false) }

    // Keyed on canChangeTheme, so the effect reruns only when that flag changes. If it flips from
    // true to false while the dialog is open, the dialog closes. Flipping back to true does
    // nothing, so the user must reopen the dialog.
    LaunchedEffect(state.canChangeTheme) {
        if (!state.canChangeTheme) {
            isThemeDialogVisible = false
        }
    }

    // Fills the window with the background colour and centres the width-capped column at the top.
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("settings-screen")
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The safeDrawing insets padding is applied inside the width cap. This keeps the top bar
        // and content clear of system bars, display cutouts and the keyboard.
        Column(
            modifier = Modifier
                .widthIn(max = SETTINGS_MAX_WIDTH)
                .fillMaxWidth()
                .fillMaxHeight()
                .windowInsetsPadding(WindowInsets.safeDrawing),
        ) {
            // The top bar sits outside the scrolling column, so it stays pinned while the sections
            // scroll beneath it.
            SettingsTopBar(onBack = onBack)

            // weight(1f) gives this column the height left under the top bar. verticalScroll needs
            // that bounded height to scroll; without it the content would be measured at full
            // length. The spacedBy gap separates the cards from each other.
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
                // Optional slots. When null, nothing is emitted and no spacing gap is added for
                // them.
                accountCard?.invoke()

                Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surface) {
                    Column {
                        // Rows within a card are separated by SettingsRowDivider, while the
                        // column's jumbo spacing separates whole cards.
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
                        // The three feature toggles and their dividers appear only while
                        // preferences is non-null. Until then this card shows just the two
                        // navigation rows.
                        state.preferences?.let { preferences ->
                            SettingsRowDivider()
                            // isSaving compares the single mutationInFlight value against this
                            // row's mutation. At most one of the three toggles and the theme row
                            // can show a spinner at any moment.
                            SettingsToggleRow(
                                title = stringResource(R.string.settings_regular_appointments_action),
                                iconRes = R.drawable.ic_arrow_triangle_circlepath,
                                checked = preferences.areRegularAppointmentsEnabled,
                                enabled = state.canChangeRegularAppointments,
                                isSaving = state.mutationInFlight == SettingsMutation.REGULAR_APPOINTMENTS,
                                testTag = "settings-regular-appointments-toggle",
                                onCheckedChange = onRegularAppointmentsEnabledChange,
                            )
                            SettingsRowDivider()
                            SettingsToggleRow(
                                title = stringResource(R.string.settings_client_packages_action),
                                iconRes = R.drawable.ic_ticket,
                                checked = preferences.areClientPackagesEnabled,
                                enabled = state.canChangeClientPackages,
                                isSaving = state.mutationInFlight == SettingsMutation.CLIENT_PACKAGES,
                                testTag = "settings-client-packages-toggle",
                                onCheckedChange = onClientPackagesEnabledChange,
                            )
                            SettingsRowDivider()
                            SettingsToggleRow(
                                title = stringResource(R.string.settings_expenses_action),
                                iconRes = R.drawable.ic_expense,
                                checked = preferences.areExpensesEnabled,
                                enabled = state.canChangeExpenses,
                                isSaving = state.mutationInFlight == SettingsMutation.EXPENSES,
                                testTag = "settings-expenses-toggle",
                                onCheckedChange = onExpensesEnabledChange,
                            )
                        }
                    }
                }

                // Sits between the first and second cards. It emits nothing when there is no
                // failure, save or load to report.
                SettingsReadStatus(state, onRetry = onRetryFailedReads)

                Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surface) {
                    Column {
                        SettingsActionRow(
                            title = stringResource(R.string.settings_notifications_action),
                            iconRes = R.drawable.ic_bell_badge,
                            testTag = "settings-notifications-row",
                            onClick = onOpenNotifications,
                        )
                        // As with the toggles, the theme row and its divider exist only once
                        // preferences is loaded; otherwise this card holds only the notifications
                        // row.
                        state.preferences?.let { preferences ->
                            SettingsRowDivider()
                            // Clicking the theme row only opens the dialog. The chosen mode
                            // reaches onThemeModeChange through the dialog's onSelect.
                            SettingsThemeRow(
                                selectedMode = preferences.themeMode,
                                enabled = state.canChangeTheme,
                                isSaving = state.mutationInFlight == SettingsMutation.THEME,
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
    // The dialogs are emitted after the Box in the same composable. AlertDialog renders in its own
    // window, so this placement does not affect the page layout.
    if (isThemeDialogVisible) {
        // If preferences is null while the dialog is open, SYSTEM is shown as selected. onSelect
        // hides the dialog before forwarding the chosen mode.
        SettingsThemeDialog(
            selectedMode = state.preferences?.themeMode ?: AppThemeMode.SYSTEM,
            enabled = state.canChangeTheme,
            onSelect = { themeMode ->
                isThemeDialogVisible = false
                onThemeModeChange(themeMode)
            },
            onDismiss = { isThemeDialogVisible = false },
        )
    }
    // Shown for as long as state holds a pending confirmation. Confirm and dismiss only call back;
    // the dialog disappears once state's disableConfirmation becomes null.
    state.disableConfirmation?.let { confirmation ->
        SettingsDisableConfirmationDialog(
            confirmation = confirmation,
            onConfirm = onConfirmDisableFeature,
            onDismiss = onDismissDisableConfirmation,
        )
    }
    // Only the presence of writeFailure is checked; its contents are not displayed. Both an
    // outside tap and the button call onDismissWriteFailure, so the dialog stays up until state
    // drops the failure.
    if (state.writeFailure != null) {
        AlertDialog(
            onDismissRequest = onDismissWriteFailure,
            confirmButton = { TextButton(onClick = onDismissWriteFailure) { Text(stringResource(R.string.settings_write_failure_action)) } },
            title = { Text(stringResource(R.string.settings_write_failure_title)) },
            text = { Text(stringResource(R.string.settings_write_failure_message)) },
            modifier = Modifier.testTag("settings-write-failure-dialog"),
        )
    }
}

/**
 * Draws one status banner chosen from state: a warning icon or a progress bar, a message, and an
 * optional retry button.
 */
@Composable
private fun SettingsReadStatus(
    state: SettingsUiState,
    onRetry: () -> Unit,
) {
    // Failures take precedence over saving, which takes precedence over loading; nothing is shown when idle.
    val failures = state.readFailures
    val hasFailures = failures.isNotEmpty()
    // The elvis return leaves before anything is emitted when no branch matches. For example,
    // readFailures non-empty with a mutation in flight shows the failure message. No failures, no
    // mutation and isRefreshing true shows the loading message. All clear shows nothing.
    val status =
        when {
            hasFailures -> R.string.settings_read_failure_message
            state.mutationInFlight != null -> R.string.settings_saving_status
            state.isLoading || state.isRefreshing -> R.string.settings_loading_status
            else -> null
        } ?: return
    // The error container colour marks read failures; saving and loading use the plain surface
    // colour.
    Surface(
        Modifier
            .fillMaxWidth()
            .testTag("settings-read-status"),
        shape = MaterialTheme.shapes.large,
        color =
            if (hasFailures) {
                MaterialTheme.colorScheme.errorContainer
            } else {
                MaterialTheme.colorScheme.surface
            },
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon or indicator and the text merge into one semantics node marked as a polite
            // live region. Accessibility services then announce a status change without
            // interrupting current speech.
            Row(
                Modifier
                    .weight(1f)
                    .testTag("settings-read-status-message")
                    .semantics(mergeDescendants = true) {
                        liveRegion = LiveRegionMode.Polite
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (hasFailures) {
                    Icon(
                        painterResource(R.drawable.ic_warning),
                        contentDescription = null,
                        Modifier.size(SETTINGS_ICON_SIZE),
                        tint = MaterialTheme.colorScheme.onErrorContainer,
                    )
                } else {
                    // The indicator is indeterminate and has its semantics cleared, so only the
                    // message text is read out.
                    LinearProgressIndicator(
                        Modifier
                            .width(SETTINGS_PROGRESS_WIDTH)
                            .clearAndSetSemantics {},
                    )
                }
                Spacer(Modifier.width(VelvitixSpacing.medium))
                Text(
                    text = stringResource(status),
                    color = if (hasFailures) {
                        MaterialTheme.colorScheme.onErrorContainer
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Retry is offered only for failed reads that can be retried.
            if (hasFailures && state.canRetryReads) {
                Spacer(Modifier.width(VelvitixSpacing.small))
                // The minimum height keeps the button a usable touch target. Its content colour
                // matches the error container's text so it reads on that background.
                TextButton(
                    onClick = onRetry,
                    modifier = Modifier
                        .heightIn(min = MIN_TOUCH_TARGET)
                        .testTag("settings-read-retry"),
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.onErrorContainer,
                    ),
                ) { Text(stringResource(R.string.settings_retry_action)) }
            }
        }
    }
}

/**
 * Row for one boolean feature flag. The whole row is the toggle target, and a spinner replaces the
 * switch while this flag is being saved.
 */
@Composable
private fun SettingsToggleRow(
    title: String,
    @DrawableRes iconRes: Int,
    checked: Boolean,
    enabled: Boolean,
    isSaving: Boolean,
    testTag: String,
    onCheckedChange: (Boolean) -> Unit,
) {
    // toggleable passes the inverted value on tap, so onCheckedChange receives !checked. The row
    // never flips checked itself and shows a new value only when state changes. With enabled
    // false, taps are ignored even while saving. Padding comes after toggleable and testTag, so
    // the click area and tag include the padding, and alpha dims every child.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .toggleable(
                    value = checked,
                    enabled = enabled,
                    role = Role.Switch,
                    onValueChange = onCheckedChange,
                ).testTag(testTag)
                .heightIn(min = SETTINGS_ROW_MIN_HEIGHT)
                .padding(horizontal = VelvitixSpacing.large)
                .alpha(alpha = if (enabled || isSaving) 1f else DISABLED_ALPHA),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(SETTINGS_ICON_SIZE),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(modifier = Modifier.width(VelvitixSpacing.medium))
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(modifier = Modifier.width(VelvitixSpacing.medium))
        // The whole row carries the toggle semantics, so the trailing control hides its own.
        if (isSaving) {
            CircularProgressIndicator(
                modifier =
                    Modifier
                        .size(SETTINGS_SWITCH_PROGRESS_SIZE)
                        .clearAndSetSemantics { },
                strokeWidth = SETTINGS_PROGRESS_STROKE,
            )
        } else {
            // onCheckedChange = null makes the Switch display-only. Taps fall through to the row's
            // toggleable instead of being handled twice, and enabled still greys the switch
            // visually.
            Switch(
                checked = checked,
                onCheckedChange = null,
                modifier = Modifier.clearAndSetSemantics { },
                enabled = enabled,
                colors = velvitixSwitchColors(),
            )
        }
    }
}

/**
 * Row that shows the current theme mode and opens the theme dialog when clicked; it is dimmed and
 * ignores clicks while canChangeTheme is false.
 */
@Composable
private fun SettingsThemeRow(
    selectedMode: AppThemeMode,
    enabled: Boolean,
    isSaving: Boolean,
    onClick: () -> Unit,
) {
    // The localised mode name serves both as the visible trailing text and as the row's
    // stateDescription.
    val title = themeModeTitle(selectedMode)
    // The row has the Button role rather than a selection role. stateDescription lets screen
    // readers announce the current mode alongside the title, because the trailing text has its own
    // semantics cleared.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .testTag("settings-theme-picker")
            .heightIn(min = SETTINGS_ROW_MIN_HEIGHT)
            .padding(horizontal = VelvitixSpacing.large)
            .alpha(if (enabled || isSaving) 1f else DISABLED_ALPHA)
            .semantics(mergeDescendants = false) { stateDescription = title },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_theme),
            contentDescription = null,
            modifier = Modifier.size(SETTINGS_ICON_SIZE),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.width(VelvitixSpacing.medium))
        Text(
            text = stringResource(R.string.settings_theme_action),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.width(VelvitixSpacing.medium))
        // The row already announces the current mode, so the trailing content stays out of semantics.
        if (isSaving) {
            CircularProgressIndicator(
                modifier = Modifier
                    .size(SETTINGS_SWITCH_PROGRESS_SIZE)
                    .clearAndSetSemantics {},
                strokeWidth = SETTINGS_PROGRESS_STROKE,
            )
        } else {
            Text(
                text = title,
                modifier = Modifier.clearAndSetSemantics {},
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.End,
            )
        }
    }
}

/**
 * Radio-style picker over every AppThemeMode. A tap reports the mode through onSelect at once;
 * closing the dialog is left to the caller's callbacks.
 */
@Composable
private fun SettingsThemeDialog(
    selectedMode: AppThemeMode,
    enabled: Boolean,
    onSelect: (AppThemeMode) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.settings_theme_action)) },
        text = {
            Column(
                modifier = Modifier.selectableGroup(),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
            ) {
                // One row per AppThemeMode entry in declaration order. The test tag embeds each
                // mode's string form.
                AppThemeMode.entries.forEach { mode ->
                    val label = themeModeTitle(mode)
                    // selectable on the row, together with a RadioButton whose onClick is null,
                    // makes the whole row the click target. Inside selectableGroup, accessibility
                    // reports each row as one item of a radio group. With enabled false, rows
                    // ignore taps.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = mode == selectedMode,
                                enabled = enabled,
                                onClick = { onSelect(mode) },
                                role = Role.RadioButton,
                            )
                            .semantics(mergeDescendants = false) { stateDescription = label }
                            .testTag("settings-theme-mode-$mode"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(
                            selected = mode == selectedMode,
                            onClick = null,
                            enabled = enabled,
                        )
                        Spacer(Modifier.width(VelvitixSpacing.medium))
                        Text(
                            text = label,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }
        },
        // A selection applies immediately, so there is nothing to confirm.
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.settings_write_failure_action))
            }
        },
        modifier = Modifier.testTag("settings-theme-dialog"),
    )
}

/**
 * Builds the title and message for the pending disable confirmation and offers a single
 * destructive action; backing out goes through onDismiss.
 */
@Composable
private fun SettingsDisableConfirmationDialog(
    confirmation: SettingsDisableConfirmation,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Destructures a Pair produced by the when. Each branch formats its counts with plural
    // resources before filling that feature's message template, and the when covers all three
    // confirmation kinds.
    val (title, message) =
        when (confirmation) {
            is SettingsDisableConfirmation.RegularAppointments ->
                stringResource(R.string.settings_disable_regular_appointments_title) to
                    run {
                        // stringResource(id, count) formats the chosen plural form with the count
                        // as its argument. For example, upcomingCount 5 picks the form for 5 and
                        // substitutes 5 into it.
                        val occurrenceCount =
                            stringResource(
                                upcomingSeriesAppointmentsCountString(confirmation.upcomingCount),
                                confirmation.upcomingCount,
                            )
                        // A single series gets its own string with no number. For example,
                        // seriesCount 1 gives the single-series text, while 3 goes through
                        // upcomingSeriesCountString(3) with 3 as the format argument.
                        val seriesCount =
                            if (confirmation.seriesCount == 1) {
                                stringResource(R.string.settings_upcoming_single_series)
                            } else {
                                stringResource(
                                    upcomingSeriesCountString(confirmation.seriesCount),
                                    confirmation.seriesCount,
                                )
                            }
                        // The two phrases fill the message template in order, occurrences first
                        // and series second.
                        stringResource(R.string.settings_disable_regular_appointments_message, occurrenceCount, seriesCount)
                    }

            is SettingsDisableConfirmation.ClientPackages ->
                stringResource(R.string.settings_disable_packages_title) to
                    run {
                        // Same pattern as above: the plural form is chosen from activeCount, and
                        // activeCount is then substituted into it.
                        val count =
                            stringResource(
                                activePackagesCountString(confirmation.activeCount),
                                confirmation.activeCount,
                            )
                        stringResource(R.string.settings_disable_packages_message, count)
                    }

            is SettingsDisableConfirmation.Expenses ->
                stringResource(R.string.settings_disable_expenses_title) to
                    run {
                        val count =
                            stringResource(
                                activeExpensesCountString(confirmation.activeCount),
                                confirmation.activeCount,
                            )
                        stringResource(R.string.settings_disable_expenses_message, count)
                    }
        }
    // The action list holds only the destructive disable action with its test tag; any cancel path
    // is the onDismiss callback.
    VelvitixConfirmationDialog(
        title = title,
        message = message,
        actions =
            listOf(
                VelvitixConfirmationDialogAction(
                    title = stringResource(R.string.settings_disable_action),
                    onClick = onConfirm,
                    style = VelvitixConfirmationDialogActionStyle.DESTRUCTIVE,
                    testTag = "settings-disable-confirm-action",
                ),
            ),
        onDismiss = onDismiss,
        modifier = Modifier.testTag("settings-disable-confirmation"),
    )
}

/**
 * Full-width clickable row with a leading icon. With the default isNavigation true, the title uses
 * onSurface and a chevron follows. With false, the title uses primary and the chevron is omitted.
 */
@Composable
private fun SettingsActionRow(
    title: String,
    @DrawableRes iconRes: Int,
    testTag: String,
    isNavigation: Boolean = true,
    onClick: () -> Unit
) {
    // clickable with the Button role makes the entire padded row the tap target, and the test tag
    // spans the same area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .testTag(testTag)
            .heightIn(min = SETTINGS_ROW_MIN_HEIGHT)
            .padding(horizontal = VelvitixSpacing.large),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon's contentDescription is null because the title text already labels the row.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(SETTINGS_ICON_SIZE),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.width(VelvitixSpacing.medium))
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            color = if (isNavigation) {
                MaterialTheme.colorScheme.onSurface
            } else {
                MaterialTheme.colorScheme.primary
            }
        )
        // Navigation rows end with a chevron
        if (isNavigation) {
            Spacer(Modifier.width(VelvitixSpacing.medium))
            Icon(
                painter = painterResource(R.drawable.ic_chevron_right),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Inset divider placed between rows of one card, drawn in outlineVariant.
 */
@Composable
private fun SettingsRowDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = SETTINGS_ROW_DIVIDER_INSET),
        color = MaterialTheme.colorScheme.outlineVariant
    )
}

/**
 * Maps each mode to its localised label. The when is exhaustive over the AppThemeMode enum, so a
 * new mode fails compilation here until it gets a label.
 */
@Composable
private fun themeModeTitle(mode: AppThemeMode): String {
    return when (mode) {
        AppThemeMode.SYSTEM -> stringResource(R.string.settings_theme_system)
        AppThemeMode.LIGHT -> stringResource(R.string.settings_theme_light)
        AppThemeMode.DARK -> stringResource(R.string.settings_theme_dark)
    }
}

/**
 * Returns the resource id for the upcoming-occurrences phrase in the category russianPluralForm
 * gives for count. The caller still passes count separately as the format argument.
 */
@StringRes
private fun upcomingSeriesAppointmentsCountString(count: Int): Int {
    return when (russianPluralForm(count)) {
        RussianPluralForm.ONE -> R.string.settings_upcoming_series_appointments_count_one
        RussianPluralForm.FEW -> R.string.settings_upcoming_series_appointments_count_few
        RussianPluralForm.MANY -> R.string.settings_upcoming_series_appointments_count_many
    }
}

/**
 * Same category mapping for the series-count phrase. The caller uses it only when seriesCount is
 * not 1.
 */
@StringRes
private fun upcomingSeriesCountString(count: Int): Int {
    return when (russianPluralForm(count)) {
        RussianPluralForm.ONE -> R.string.settings_upcoming_series_count_one
        RussianPluralForm.FEW -> R.string.settings_upcoming_series_count_few
        RussianPluralForm.MANY -> R.string.settings_upcoming_series_count_many
    }
}

/**
 * Same category mapping for the active-packages phrase.
 */
@StringRes
private fun activePackagesCountString(count: Int): Int {
    return when (russianPluralForm(count)) {
        RussianPluralForm.ONE -> R.string.settings_active_packages_count_one
        RussianPluralForm.FEW -> R.string.settings_active_packages_count_few
        RussianPluralForm.MANY -> R.string.settings_active_packages_count_many
    }
}

/**
 * Same category mapping for the active-expenses phrase.
 */
@StringRes
private fun activeExpensesCountString(count: Int): Int {
    return when (russianPluralForm(count)) {
        RussianPluralForm.ONE -> R.string.settings_active_expenses_count_one
        RussianPluralForm.FEW -> R.string.settings_active_expenses_count_few
        RussianPluralForm.MANY -> R.string.settings_active_expenses_count_many
    }
}

/**
 * Top bar with a back button, a title centred between the back button and a trailing spacer, and a
 * minimum height.
 */
@Composable
private fun SettingsTopBar(onBack: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TOP_BAR_HEIGHT)
            .padding(horizontal = VelvitixSpacing.xSmall),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back button's content description is the localised back action, so screen readers
        // announce it.
        VelvitixToolbarIconButton(
            iconRes = R.drawable.ic_back,
            contentDescription = stringResource(R.string.navigation_back_action),
            onClick = onBack,
        )
        // weight(1f) gives the title all the space between the buttons. It is centred and limited
        // to two lines, and the heading semantics lets screen readers jump to it.
        Text(
            text = stringResource(R.string.settings_title),
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = VelvitixSpacing.small)
                .testTag("settings-title")
                .semantics { heading() },
            textAlign = TextAlign.Center,
            maxLines = 2,
            style = MaterialTheme.typography.titleLarge,
        )
        // Mirrors the back button's width so the title stays centred.
        Spacer(modifier = Modifier.size(MIN_TOUCH_TARGET))
    }
}
