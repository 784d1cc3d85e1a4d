package app.velvitix.feature.scheduling.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.velvitix.R
import app.velvitix.core.designsystem.AppointmentScheduleEmptyState
import app.velvitix.core.designsystem.AppointmentScheduleEmptyStateCard
import app.velvitix.core.designsystem.VelvitixPrimaryButtonDefaults
import app.velvitix.core.designsystem.VelvitixSpacing

private val CALENDAR_AGENDA_ROW_HORIZONTAL_INSET = VelvitixSpacing.large
private val CALENDAR_AGENDA_ROW_VERTICAL_INSET = 11.dp
private val CALENDAR_AVAILABILITY_ICON_SIZE = 24.dp
private val CALENDAR_EDIT_DAY_BUTTON_SIZE = 44.dp

@Composable
private fun CalendarAvailabilityStatus(title: String, @DrawableRes iconRes: Int, canEdit: Boolean, onEditDay: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Left without a content description because the title next to it already states the
        // status.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(CALENDAR_AVAILABILITY_ICON_SIZE),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.width(VelvitixSpacing.small))
        // weight(1f) gives the title all width left after the icon and spacer, so a long title
        // wraps instead of pushing the edit button off the row, and the button stays at the
        // trailing edge.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // When editing is not allowed, nothing stands in for the button, so the title stretches to
        // the row's end.
        if (canEdit) {
            CalendarEditDayButton(onEditDay)
        }
    }
}

@Composable
private fun CalendarEditDayButton(onEditDay: () -> Unit) {
    // The test tag is how tests find this control, so renaming it breaks them.
    IconButton(
        onClick = onEditDay,
        modifier =
            Modifier
                .size(CALENDAR_EDIT_DAY_BUTTON_SIZE)
                .testTag("calendar-day-schedule-action")
    ) {
        // This description is the button's only accessible label, since it shows no text.
        Icon(painterResource(R.drawable.ic_settings), stringResource(R.string.calendar_edit_day))
    }
}

@Composable
private fun CalendarEmptyAgenda(enabled: Boolean, onCreateAppointment: () -> Unit, slot: CalendarAgendaSlot) {
    Surface(
        modifier = calendarAgendaSlot(Modifier.fillMaxWidth(), slot).testTag("calendar-empty-agenda"),
        shape = slot.shape,
        color = MaterialTheme.colorScheme.surface
    ) {
        // Padded with the agenda row insets so the empty card lines up with agenda row content.
        AppointmentScheduleEmptyStateCard(
            title = stringResource(R.string.calendar_empty_title),
            body = stringResource(R.string.calendar_empty_detail),
            actionLabel = stringResource(R.string.calendar_new_appointment),
            state = AppointmentScheduleEmptyState.CALENDAR_BADGE_PLUS_HERO,
            actionDefaults = VelvitixPrimaryButtonDefaults.CALENDAR_BADGE_PLUS,
            actionTestTag = "calendar-empty-new-appointment",
            onCreateAppointment = onCreateAppointment,
            modifier = Modifier.padding(horizontal = CALENDAR_AGENDA_ROW_HORIZONTAL_INSET, vertical = CALENDAR_AGENDA_ROW_VERTICAL_INSET),
            enabled = enabled
        )
    }
}

@Composable
private fun CalendarSettingsWarning(hasSnapshot: Boolean, onRetry: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(top = VelvitixSpacing.small).testTag("calendar-settings-warning"),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.errorContainer
    ) {
        val title = stringResource(R.string.calendar_settings_warning_title)
        val supporting = stringResource(R.string.calendar_settings_warning_supporting)
        val action = stringResource(R.string.calendar_settings_warning_retry)
        // showSnapshotWarning is the inverse of hasSnapshot, so the snapshot warning appears only
        // when there is no snapshot.
        HolidaySettingsIncompleteCallout(
            title = title,
            supporting = supporting,
            actionLabel = action,
            onRetry = onRetry,
            showSnapshotWarning = !hasSnapshot,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
