package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.domain.model.ScheduleWeekday
import java.util.Locale

private val WEEKDAY_LABEL_WIDTH = 36.dp

@Composable
private fun WorkScheduleVersionSummary(
    days: List<WorkScheduleDayDraft>,
    locale: Locale,
    is24Hour: Boolean,
    modifier: Modifier = Modifier,
) {
    // associateBy keeps the last draft for a weekday, so a duplicate weekday in days replaces the
    // earlier one. Keyed on days, so the map is rebuilt only when the list changes.
    val daysByWeekday = remember(days) { days.associateBy { day -> day.weekday } }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
    ) {
        // Every weekday gets a row in sortIndex order, whatever the order or coverage of days.
        ScheduleWeekday.entries.sortedBy { weekday -> weekday.sortIndex }.forEach { weekday ->
            val day = daysByWeekday[weekday]
            // Disabled or missing days are shown as days off
            val intervals = if (day != null && day.isEnabled) day.intervals else emptyList()
            val summary = if (intervals.isEmpty()) {
                stringResource(R.string.work_schedule_day_off)
            } else {
                // Sorting by start, then end, fixes the listing order; intervals starting at
                // minute 780 and 540 are listed 540 first.
                intervals
                    .sortedWith(compareBy({ it.startMinute }, { it.endMinute }))
                    .joinToString(", ") { interval ->
                        formatScheduleMinute(interval.startMinute, is24Hour, locale) +
                            "\u2013" +
                            formatScheduleMinute(interval.endMinute, is24Hour, locale)
                    }
            }
            val title = scheduleWeekdayTitle(weekday)
            // Merged semantics lets screen readers announce the full weekday title instead of the
            // short label.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics(mergeDescendants = true) { contentDescription = "$title, $summary" },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A fixed label width makes every summary start at the same offset.
                Text(
                    text = scheduleWeekdayShortTitle(weekday),
                    modifier = Modifier.width(WEEKDAY_LABEL_WIDTH),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Tabular figures keep times aligned across rows.
                Text(
                    text = summary,
                    color = if (intervals.isEmpty()) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                    style = MaterialTheme.typography.bodyMedium.copy(fontFeatureSettings = "tnum"),
                )
            }
        }
    }
}

@Composable
private fun WorkScheduleSectionFooter(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = VelvitixSpacing.large),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
