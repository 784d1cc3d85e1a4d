package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixMenuAction
import app.velvitix.core.designsystem.VelvitixMenuAnchor
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton
import app.velvitix.core.designsystem.VelvitixToolbarTextButton
import java.time.Instant
import java.time.LocalDate

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

// The state is expected to be Ready here; any other state fails the cast.
private fun CalendarDayUiState.dispatchSelectedDate(
    action: (LocalDate) -> Unit
) {
    action((this as CalendarDayUiState.Ready).selectedDate)
}

/**
 * Same precondition as above: a state other than Ready throws ClassCastException.
 */
private fun CalendarDayUiState.dispatchSelectedAppointmentDate(
    action: (LocalDate) -> Unit
) {
    action((this as CalendarDayUiState.Ready).selectedDate)
}

/**
 * Also requires Ready. slotStartsAt is passed through unchanged next to the selected date.
 */
private fun CalendarDayUiState.dispatchSelectedAppointment(
    slotStartsAt: Instant,
    action: (LocalDate, Instant) -> Unit
) {
    action((this as CalendarDayUiState.Ready).selectedDate, slotStartsAt)
}

@Composable
private fun CalendarHeader(
    state: CalendarDayUiState.Ready?,
    progress: () -> Float,
    monthShift: Int,
    addMenuExpanded: Boolean,
    onAddMenuExpandedChange: (Boolean) -> Unit,
    onToday: () -> Unit,
    onCreateAppointment: () -> Unit,
    onCreateEvent: () -> Unit
) {
    val calendarTitle = stringResource(R.string.calendar_title)
    // While state is null, both titles fall back to the generic calendar title, so the transition
    // shows no text change.
    val originTitle = state?.let { calendarHeaderTitle(it, false) }
        ?: calendarTitle
    val targetTitle = state?.let { calendarHeaderTitle(it, true, monthShift) }
        ?: calendarTitle

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = VelvitixSpacing.medium),
        verticalAlignment = Alignment.CenterVertically
    ) {
        VelvitixToolbarTextButton(
            text = stringResource(R.string.calendar_today_action),
            onClick = onToday,
            modifier = Modifier.testTag("calendar-today"),
            enabled = state != null
        )
        // The target title takes over once the transition is at least halfway through.
        val showTarget by remember(progress) {
            // derivedStateOf recomposes only when the 0.5 threshold is crossed, not on every
            // progress frame. Going from 0.3 to 0.49 causes no recomposition; going from 0.49 to
            // 0.5 causes one.
            derivedStateOf { progress() >= 0.5f }
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .semantics(mergeDescendants = true) {
                    heading()
                }
                .testTag("calendar-title"),
            contentAlignment = Alignment.Center
        ) {
            // The origin title runs on reversed progress. At progress 0.25 it gets 0.75. Keying
            // remember on progress keeps the same lambda instance across recompositions.
            val backProgressToTarget = remember(progress) { { 1f - progress() } }
            // Exactly one of the two titles has isTarget set. At exactly 0.5 it is the target
            // title.
            CalendarHeaderTitle(
                text = originTitle,
                progress = backProgressToTarget,
                isTarget = !showTarget
            )
            CalendarHeaderTitle(
                text = targetTitle,
                progress = progress,
                isTarget = showTarget
            )
        }

        // The new-event action has no enabled check of its own. The menu only opens through the
        // add button, which is disabled while state is null. Each action closes the menu before
        // running its callback.
        VelvitixMenuAnchor(
            expanded = addMenuExpanded,
            onDismissRequest = { onAddMenuExpandedChange(false) },
            actions = listOf(
                VelvitixMenuAction(
                    text = stringResource(R.string.calendar_new_appointment),
                    iconRes = R.drawable.ic_person_add_circle,
                    enabled = state != null && state.isPackageSettingAvailable(),
                    testTag = "calendar-create-appointment-button",
                    onClick = {
                        onAddMenuExpandedChange(false)
                        onCreateAppointment()
                    }
                ),
                VelvitixMenuAction(
                    text = stringResource(R.string.calendar_new_event),
                    iconRes = R.drawable.ic_calendar_badge_plus,
                    testTag = "calendar-create-event-button",
                    onClick = {
                        onAddMenuExpandedChange(false)
                        onCreateEvent()
                    }
                )
            )
        ) {
            VelvitixToolbarIconButton(
                iconRes = R.drawable.ic_add,
                contentDescription = stringResource(R.string.calendar_add_action),
                onClick = { onAddMenuExpandedChange(true) },
                modifier = Modifier.testTag("calendar-add-menu"),
                enabled = state != null
            )
        }
    }
}
