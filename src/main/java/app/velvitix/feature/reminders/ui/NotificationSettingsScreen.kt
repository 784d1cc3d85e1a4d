/*
 * Renders a notification reminder settings screen in Compose from a NotificationSettingsUiState
 * and hands every user action to caller callbacks. The only local state is whether the time picker
 * is open. NotificationSettingsScreen stacks a top bar, a scrollable card with the reminder toggle
 * and an optional time row, a footer, and status blocks for read failures or system blocking, then
 * overlays the time picker and enable-failure dialogs. The picker turns hour and minute into a
 * minute-of-day, checks it with AppointmentReminderTime.createOrNull and only then reports it. The
 * time row formats the stored time using the device locale and the system 24-hour setting, while
 * the picker uses the is24Hour parameter.
 */
package app.velvitix.feature.reminders.ui

import android.text.format.DateFormat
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
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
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
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton
import app.velvitix.core.designsystem.velvitixSwitchColors
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import app.velvitix.feature.reminders.domain.AppointmentReminderTime
import androidx.compose.material3.ExperimentalMaterial3Api

/**
 * Stateless apart from showTimePicker: every setting shown comes from state, and every change goes
 * out through a callback. Each callback defaults to a no-op, so a caller that passes only state
 * and onBack gets controls that do nothing.
 */
@Composable
fun NotificationSettingsScreen(
    state: NotificationSettingsUiState,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onRemindersEnabledChange: (Boolean) -> Unit = {},
    onReminderTimeChange: (AppointmentReminderTime) -> Unit = {},
    onOpenSystemSettings: () -> Unit = {},
    onDismissEnableFailure: () -> Unit = {},
    is24Hour: Boolean = true
) {
    // rememberSaveable keeps the picker open across configuration changes such as rotation, which
    // plain remember would lose.
    var showTimePicker by rememberSaveable { mutableStateOf(false) }
    // TopCenter alignment centres the width-capped column horizontally when the window is wider
    // than SCREEN_MAX_WIDTH.
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("notification-settings-screen")
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter
    ) {
        // widthIn before fillMaxWidth lets the column fill the window up to 840dp and no further.
        // The safe-drawing insets are then padded inside that width, so content avoids system bars
        // and cutouts.
        Column(
            modifier = Modifier
                .widthIn(max = SCREEN_MAX_WIDTH)
                .fillMaxWidth()
                .fillMaxHeight()
                .windowInsetsPadding(WindowInsets.safeDrawing)
        ) {
            // The top bar sits outside the scrolling column, so it stays fixed while the settings
            // scroll.
            NotificationSettingsTopBar(onBack)
            // weight(1f) gives this column the height left after the top bar. That bounded height
            // is what verticalScroll needs to scroll instead of growing without limit.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.large),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small)
            ) {
                Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surface) {
                    Column {
                        // The spinner replaces the switch while either a save or a permission
                        // request is in progress. Whether the row accepts taps is decided
                        // separately by canChangeSettings.
                        ReminderToggleRow(
                            title = stringResource(R.string.reminders_unclosed_toggle),
                            checked = state.areRemindersEnabled,
                            enabled = state.canChangeSettings,
                            isSaving = state.isSaving || state.isRequestingPermission,
                            onCheckedChange = onRemindersEnabledChange
                        )
                        // The divider and time row appear or disappear together, so the card never
                        // shows a divider with nothing below it.
                        if (state.isReminderTimeVisible) {
                            ReminderRowDivider()
                            ReminderTimeRow(
                                time = state.reminderTime,
                                enabled = state.canChangeSettings,
                                onClick = { showTimePicker = true }
                            )
                        }
                    }
                }
                Text(
                    text = stringResource(R.string.reminders_unclosed_footer),
                    modifier = Modifier.padding(horizontal = VelvitixSpacing.large),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // The read-failure and system-blocked blocks are checked independently, so both
                // can appear at once.
                if (state.hasReadFailure) {
                    NotificationSettingsStatus(
                        message = stringResource(R.string.reminders_read_failure_message),
                        isError = true,
                        testTag = "notification-settings-read-failure"
                    )
                }
                if (state.isBlockedBySystem) {
                    NotificationSettingsStatus(
                        message = stringResource(R.string.reminders_system_blocked_message),
                        isError = true,
                        testTag = "notification-settings-blocked"
                    )
                    // The system-settings action appears only together with the blocked message
                    // and has no enabled flag, so it stays tappable regardless of
                    // canChangeSettings.
                    Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surface) {
                        ReminderActionRow(
                            title = stringResource(R.string.reminders_open_system_settings_action),
                            iconRes = R.drawable.ic_bell_off,
                            onClick = onOpenSystemSettings
                        )
                    }
                }
            }
        }
        // Declared after the Column inside the Box, so the dialog composes on top of the settings.
        // Both paths clear showTimePicker first, and only a confirmed valid time reaches
        // onReminderTimeChange.
        if (showTimePicker) {
            ReminderTimePickerDialog(
                time = state.reminderTime,
                is24Hour = is24Hour,
                onSelect = { selected ->
                    showTimePicker = false
                    onReminderTimeChange(selected)
                },
                onDismiss = { showTimePicker = false }
            )
        }
        // The alert shows while enableFailure is non-null. Both the outside-tap dismissal and the
        // confirm button call onDismissEnableFailure, so the alert closes only once the caller
        // clears enableFailure in state.
        state.enableFailure?.let {
            AlertDialog(
                onDismissRequest = onDismissEnableFailure,
                modifier = Modifier.testTag("notification-settings-failure-dialog"),
                title = {
                    Text(
                        text = stringResource(
                            when (it) {
                                // A when used as an expression must be exhaustive. Adding a
                                // ReminderEnableFailure value therefore fails to compile until
                                // both the title and message mappings handle it.
                                ReminderEnableFailure.PERMISSION_DENIED -> R.string.reminders_permission_denied_title
                                ReminderEnableFailure.WRITE_FAILED -> R.string.reminders_write_failure_title
                            }
                        )
                    )
                },
                text = {
                    Text(
                        text = stringResource(
                            when (it) {
                                ReminderEnableFailure.PERMISSION_DENIED -> R.string.reminders_permission_denied_message
                                ReminderEnableFailure.WRITE_FAILED -> R.string.reminders_write_failure_message
                            }
                        )
                    )
                },
                confirmButton = {
                    TextButton(
                        onClick = onDismissEnableFailure,
                        modifier = Modifier.testTag("notification-settings-failure-action")
                    ) { Text(stringResource(R.string.reminders_failure_confirm_action)) }
                }
            )
        }
    }
}

@Composable
private fun NotificationSettingsTopBar(onBack: () -> Unit) {
    // heightIn sets only a minimum, so a title wrapping to its two-line limit can make the bar
    // taller than TOP_BAR_HEIGHT.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = TOP_BAR_HEIGHT).padding(horizontal = VelvitixSpacing.xSmall),
        verticalAlignment = Alignment.CenterVertically
    ) {
        VelvitixToolbarIconButton(
            iconRes = R.drawable.ic_back,
            contentDescription = stringResource(R.string.navigation_back_action),
            onClick = onBack
        )
        // heading() lets screen readers jump to the title through heading navigation. Its
        // weight(1f) takes all space left between the back button and the trailing spacer.
        Text(
            text = stringResource(R.string.reminders_title),
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = VelvitixSpacing.small)
                .testTag("notification-settings-title")
                .semantics { heading() },
            textAlign = TextAlign.Center,
            maxLines = 2,
            style = MaterialTheme.typography.titleLarge
        )
        // Reserves a touch-target-sized space opposite the back button, so the centred title has
        // room on both sides.
        Spacer(Modifier.size(MIN_TOUCH_TARGET))
    }
}

@Composable
private fun ReminderToggleRow(
    title: String,
    checked: Boolean,
    enabled: Boolean,
    isSaving: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // The toggleable sits on the whole row with Role.Switch, so a tap anywhere flips the value and
    // accessibility services treat the row as one switch. Because the toggleable comes before
    // heightIn and padding, the full padded minimum height is the touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onCheckedChange
            )
            .testTag("notification-settings-unclosed-toggle")
            .heightIn(min = ROW_MIN_HEIGHT)
            .padding(horizontal = VelvitixSpacing.large),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.width(VelvitixSpacing.medium))
        // The progress indicator has its semantics cleared, so screen readers announce only the
        // row's switch state while saving. The row's toggleable is still governed by enabled
        // alone.
        if (isSaving) {
            CircularProgressIndicator(modifier = Modifier.size(PROGRESS_SIZE).clearAndSetSemantics { }, strokeWidth = PROGRESS_STROKE)
        } else {
            // The whole row is the toggleable target, so the switch itself has no semantics or handler.
            Switch(
                checked = checked,
                onCheckedChange = null,
                enabled = enabled,
                colors = velvitixSwitchColors(),
                modifier = Modifier.clearAndSetSemantics { }
            )
        }
    }
}

@Composable
private fun ReminderTimeRow(time: AppointmentReminderTime, enabled: Boolean, onClick: () -> Unit) {
    // The same formatted string serves as the visible text and the row's stateDescription. The
    // visible text has its semantics cleared, so the time is read once, as the row's state.
    val formattedTime = formatReminderTime(time)
    // clickable with enabled = canChangeSettings blocks opening the picker while a save or
    // permission request is in progress, if the state sets that flag to false then.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .testTag("notification-settings-time-row")
            .heightIn(min = ROW_MIN_HEIGHT)
            .padding(horizontal = VelvitixSpacing.large)
            .semantics { stateDescription = formattedTime },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(stringResource(R.string.reminders_time_action), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.width(VelvitixSpacing.medium))
        Text(formattedTime, modifier = Modifier.clearAndSetSemantics { }, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.End)
    }
}

@Composable
private fun ReminderActionRow(title: String, iconRes: Int, onClick: () -> Unit) {
    // Both icons pass a null contentDescription, so they are decorative and screen readers read
    // only the title.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .testTag("notification-settings-open-system-settings")
            .heightIn(min = ROW_MIN_HEIGHT)
            .padding(horizontal = VelvitixSpacing.large),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(painterResource(iconRes), contentDescription = null, modifier = Modifier.size(ICON_SIZE), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(VelvitixSpacing.medium))
        Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.width(VelvitixSpacing.medium))
        Icon(painterResource(R.drawable.ic_chevron_right), contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun NotificationSettingsStatus(message: String, isError: Boolean, testTag: String) {
    // isError only selects the container colour. The icon and text always use onErrorContainer,
    // whichever colour is chosen.
    Surface(
        modifier = Modifier.fillMaxWidth().testTag(testTag),
        shape = MaterialTheme.shapes.large,
        color = if (isError) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.surface
    ) {
        // mergeDescendants makes the icon and message one accessibility node. The polite live
        // region announces the message when the block appears, without interrupting current
        // speech.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.medium)
                .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(painterResource(R.drawable.ic_warning), contentDescription = null, modifier = Modifier.size(ICON_SIZE), tint = MaterialTheme.colorScheme.onErrorContainer)
            Spacer(Modifier.width(VelvitixSpacing.medium))
            Text(message, color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReminderTimePickerDialog(
    time: AppointmentReminderTime,
    is24Hour: Boolean,
    onSelect: (AppointmentReminderTime) -> Unit,
    onDismiss: () -> Unit
) {
    // The picker starts from the stored hour and minute. is24Hour only switches TimeInput between
    // 24-hour entry and 12-hour entry with AM/PM.
    val pickerState = rememberTimePickerState(time.hour, time.minute, is24Hour)
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("notification-settings-time-picker"),
        title = { Text(stringResource(R.string.reminders_time_action)) },
        text = { TimeInput(state = pickerState) },
        confirmButton = {
            TextButton(
                onClick = {
                    val selected = AppointmentReminderTime.createOrNull(pickerState.hour * AppointmentReminderTime.MINUTES_PER_HOUR + pickerState.minute)
                    // An invalid time closes the dialog without changing the setting.
                    if (selected == null) {
                        onDismiss()
                    } else {
                        onSelect(selected)
                    }
                },
                modifier = Modifier.testTag("notification-settings-time-confirm")
            ) { Text(stringResource(R.string.reminders_time_confirm_action)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.reminders_cancel_action)) } }
    )
}

@Composable
private fun formatReminderTime(time: AppointmentReminderTime): String {
    // Reads the first configured locale and the system 24-hour preference on each composition. A
    // change to either produces a new format, while an unchanged pair reuses the remembered one.
    val locale = LocalConfiguration.current.locales[0]
    val is24Hour = DateFormat.is24HourFormat(LocalContext.current)
    val format = remember(locale, is24Hour) { systemTimeOfDayFormat(locale, is24Hour) }
    // The format works on minuteOfDay, the same minute count the picker builds when confirming.
    return format.titleOfMinuteOfDay(time.minuteOfDay)
}

@Composable
private fun ReminderRowDivider() {
    // The start padding insets the divider by ROW_DIVIDER_INSET from the leading edge while it
    // still reaches the trailing edge of the card.
    HorizontalDivider(
        modifier = Modifier.padding(start = ROW_DIVIDER_INSET),
        color = MaterialTheme.colorScheme.outlineVariant
    )
}

/**
 * Caps content width, so on wide screens the settings stay in a centred column rather than
 * stretching edge to edge.
 */
private val SCREEN_MAX_WIDTH = 840.dp
private val TOP_BAR_HEIGHT = 56.dp
/**
 * Used only by the top bar's trailing spacer that balances the back button.
 */
private val MIN_TOUCH_TARGET = 48.dp
/**
 * A minimum, not a fixed height: toggle, time and action rows grow if their text needs more room.
 */
private val ROW_MIN_HEIGHT = 56.dp
private val ICON_SIZE = 24.dp
/**
 * Matches ICON_SIZE, so the spinner takes about the same space as other row icons.
 */
private val PROGRESS_SIZE = 24.dp
private val PROGRESS_STROKE = 2.dp
/**
 * Used only as the time row divider's start inset.
 */
private val ROW_DIVIDER_INSET = 16.dp
