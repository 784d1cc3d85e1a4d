package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixFormValuePill
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.domain.scheduling.ScheduleDate

import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale

@Composable
private fun WorkScheduleTimeControl(
    label: String,
    minute: Int,
    locale: Locale,
    is24Hour: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
) {
    VelvitixFormValuePill(
        value = formatScheduleMinute(minute, is24Hour, locale),
        label = label,
        enabled = enabled,
        onClick = onClick,
        modifier = modifier.testTag(testTag),
    )
}

@Composable
private fun WorkScheduleEndTimeControl(
    interval: ScheduleIntervalDraft,
    locale: Locale,
    is24Hour: Boolean,
    enabled: Boolean,
    onOpenTime: () -> Unit,
    onRequestMakeEditable: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
) {
    // 1440 minutes is the end of the day, shown as midnight
    if (interval.endMinute != 1440) {
        WorkScheduleTimeControl(
            label = stringResource(R.string.work_schedule_editor_interval_end),
            minute = interval.endMinute,
            locale = locale,
            is24Hour = is24Hour,
            enabled = enabled,
            onClick = onOpenTime,
            testTag = testTag,
            modifier = modifier,
        )
        // An end of 1440 falls through to the midnight pill, which opens editing through its own
        // button.
        return
    }

    // Screen readers announce this text instead of the short visible midnight label.
    val readableValue = stringResource(R.string.work_schedule_editor_midnight_accessibility)
    VelvitixFormValuePill(
        value = stringResource(R.string.work_schedule_editor_midnight),
        label = stringResource(R.string.work_schedule_editor_interval_end),
        suffix = {
            TextButton(
                onClick = onRequestMakeEditable,
                enabled = enabled,
                modifier = Modifier
                    .defaultMinSize(minHeight = MIN_TOUCH_TARGET)
                    .testTag("$testTag-edit"),
                contentPadding = PaddingValues(horizontal = VelvitixSpacing.xSmall),
            ) {
                Text(
                    text = stringResource(R.string.work_schedule_editor_edit_end),
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        },
        accessibilityValue = readableValue,
        modifier = modifier.testTag(testTag),
    )
}

@Composable
private fun WorkScheduleDeleteIntervalButton(
    enabled: Boolean,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The label is read here because stringResource cannot be called inside the non-composable
    // semantics block.
    val deleteDescription = stringResource(R.string.work_schedule_editor_delete_interval)
    IconButton(
        onClick = onDelete,
        enabled = enabled,
        modifier = modifier
            .size(MIN_TOUCH_TARGET)
            .semantics { contentDescription = deleteDescription },
    ) {
        // Drawn as text with an explicit color, so the disabled state needs its own muted color.
        Text(
            text = "−",
            color = if (enabled) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}

/**
 * A 48dp minimum keeps controls at the usual accessible touch size.
 */
private val MIN_TOUCH_TARGET = 48.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WorkScheduleDatePickerDialog(
    selectedDate: ScheduleDate,
    earliestDate: ScheduleDate,
    onSelect: (ScheduleDate) -> Unit,
    onDismiss: () -> Unit,
) {
    val selectedLocalDate = selectedDate.toLocalDate()
    val earliestLocalDate = earliestDate.toLocalDate()
    // Keyed on earliestDate, so the filter is rebuilt when the lower bound changes and reused
    // across other recompositions.
    val selectableDates = remember(earliestDate) {
        object : SelectableDates {
            override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                // Converting in UTC keeps the calendar day the picker means, whatever the device
                // time zone is.
                val date = Instant.ofEpochMilli(utcTimeMillis)
                    .atZone(ZoneOffset.UTC)
                    .toLocalDate()
                return date >= earliestLocalDate
            }

            /**
             * Only whole years before the earliest year are hidden here; days inside that year are
             * filtered by isSelectableDate.
             */
            override fun isSelectableYear(year: Int): Boolean = year >= earliestDate.year
        }
    }
    // Start of day in UTC matches the millis the picker uses, so the chosen day is shown
    // highlighted.
    val initialMillis = selectedLocalDate
        .atStartOfDay(ZoneOffset.UTC)
        .toInstant()
        .toEpochMilli()
    // The range widens to include both dates, so a selection outside 1900..2200 still shows. A
    // selected year of 1850 gives 1850..2200.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = initialMillis,
        yearRange = minOf(1900, selectedDate.year, earliestDate.year)..maxOf(2200, selectedDate.year, earliestDate.year),
        selectableDates = selectableDates,
    )
    // The picker reports UTC midnight, so the conversion uses UTC rather than the device zone;
    // otherwise a negative offset would move the chosen day back by one. A null from createOrNull
    // leaves the confirm button disabled.
    val confirmedDate = state.selectedDateMillis?.let { selectedMillis ->
        val localDate = Instant.ofEpochMilli(selectedMillis).atZone(ZoneOffset.UTC).toLocalDate()
        ScheduleDate.createOrNull(localDate.year, localDate.monthValue, localDate.dayOfMonth)
    }

    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = confirmedDate != null,
                onClick = { confirmedDate?.let(onSelect) },
            ) {
                Text(stringResource(R.string.general_done))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.general_cancel))
            }
        },
        modifier = Modifier.testTag("work-schedule-date-picker"),
    ) {
        DatePicker(
            state = state,
            title = null,
        )
    }
}
