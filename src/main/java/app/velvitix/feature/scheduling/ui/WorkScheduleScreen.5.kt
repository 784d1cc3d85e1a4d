package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.AppointmentScheduleEmptyState
import app.velvitix.core.designsystem.AppointmentScheduleEmptyStateCard
import app.velvitix.core.designsystem.VelvitixFormCard
import app.velvitix.core.designsystem.VelvitixPrimaryButtonDefaults
import app.velvitix.core.designsystem.VelvitixSpacing
import java.util.Locale
import java.util.UUID

private val MIN_TOUCH_TARGET = 48.dp

@Composable
private fun WorkScheduleUnconfiguredState(
    onConfigure: () -> Unit,
) {
    LazyColumn(
        modifier =
            Modifier
                .fillMaxSize()
                .testTag("work-schedule-unconfigured")
                .navigationBarsPadding(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A single item, so the centred arrangement places the card in the middle of the screen.
        item {
            AppointmentScheduleEmptyStateCard(
                title = stringResource(R.string.work_schedule_unconfigured_title),
                message = stringResource(R.string.work_schedule_unconfigured_message),
                actionLabel = stringResource(R.string.work_schedule_configure_action),
                stage = AppointmentScheduleEmptyState.CALENDAR_BADGE_CLOCK_HERO,
                onAction = onConfigure,
                actionVisualStyle = VelvitixPrimaryButtonDefaults.CALENDAR_BADGE_CLOCK,
                actionTestTag = "work-schedule-configure",
                modifier =
                    Modifier
                        .testTag("work-schedule-empty-card"),
                centered = true,
            )
        }
    }
}

@Composable
private fun WorkScheduleContent(
    content: WorkScheduleUiState.Content,
    locale: Locale,
    is24Hour: Boolean,
    onAddVersion: () -> Unit,
    onEditFutureVersion: (UUID) -> Unit,
) {
    LazyColumn(
        modifier =
            Modifier
                .fillMaxSize()
                .testTag("work-schedule-content")
                .navigationBarsPadding(),
        contentPadding = PaddingValues(VelvitixSpacing.large, VelvitixSpacing.large, VelvitixSpacing.large, VelvitixSpacing.jumbo),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
    ) {
        val currentVersion = content.currentVersion
        // With no current version, the future-only card replaces the current heading, summary and
        // footer.
        if (currentVersion != null) {
            item(key = "current-heading") {
                WorkScheduleSectionHeading(
                    text = stringResource(R.string.work_schedule_current_header),
                )
            }
            item(key = "current-version") {
                VelvitixFormCard(modifier = Modifier.testTag("work-schedule-current")) {
                    WorkScheduleVersionSummary(
                        days = currentVersion.days,
                        locale = locale,
                        is24Hour = is24Hour,
                        modifier = Modifier.padding(VelvitixSpacing.large),
                    )
                }
            }
            item(key = "current-footer") {
                WorkScheduleSectionFooter(
                    text =
                        stringResource(
                            R.string.work_schedule_current_footer,
                            formatScheduleDate(currentVersion.effectiveFrom, locale),
                        ),
                )
            }
        } else {
            item(key = "future-only") {
                WorkScheduleFutureOnlyState()
            }
        }

        // An empty future list emits no heading at all.
        if (content.futureVersions.isNotEmpty()) {
            item(key = "future-heading") {
                WorkScheduleSectionHeading(
                    text = stringResource(R.string.work_schedule_future_header),
                )
            }
            // Items are keyed by version id, so ids must be unique within futureVersions;
            // LazyColumn rejects duplicate keys.
            items(
                items = content.futureVersions,
                key = { version -> version.id },
            ) { version ->
                FutureVersionItem(
                    version = version,
                    locale = locale,
                    is24Hour = is24Hour,
                    onEdit = onEditFutureVersion,
                )
            }
        }

        // The add action is emitted in every content state, after any future versions.
        item(key = "add-version") {
            VelvitixFormCard(
                modifier = Modifier.padding(top = VelvitixSpacing.medium),
            ) {
                TextButton(
                    onClick = onAddVersion,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .defaultMinSize(minHeight = MIN_TOUCH_TARGET)
                            .testTag("work-schedule-add-version"),
                    contentPadding = PaddingValues(VelvitixSpacing.large),
                ) {
                    Text(stringResource(R.string.work_schedule_add_version_action))
                }
            }
        }
        item(key = "add-version-footer") {
            WorkScheduleSectionFooter(
                text = stringResource(R.string.work_schedule_add_version_hint),
            )
        }
    }
}

@Composable
internal fun WorkScheduleFutureOnlyState() {
    VelvitixFormCard(
        modifier =
            Modifier
                .testTag("work-schedule-future-only"),
    ) {
        WorkScheduleSectionHeading(
            text = stringResource(R.string.work_schedule_future_only_header),
            modifier = Modifier.padding(start = VelvitixSpacing.large, top = VelvitixSpacing.medium),
        )
        VelvitixInformationRow(
            label = stringResource(R.string.work_schedule_future_only_message),
        )
    }
}

@Composable
private fun WorkScheduleSectionHeading(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier.semantics { heading() },
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.onSurface,
    )
}

@Composable
private fun WorkScheduleVersionSummary(
    days: List<WorkScheduleDayDraft>,
    locale: Locale,
    is24Hour: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.large),
    ) {
        // Dividers go only between days, never before the first. An empty list renders an empty
        // column.
        days.forEachIndexed { index, day ->
            if (index > 0) {
                VelvitixFormRowDivider()
            }
            WorkScheduleDaySummary(
                day = day,
                locale = locale,
                is24Hour = is24Hour,
            )
        }
    }
}

@Composable
private fun WorkScheduleDaySummary(
    day: WorkScheduleDayDraft,
    locale: Locale,
    is24Hour: Boolean,
) {
    val dayName = weekdayDisplayName(day.weekday, locale)
    val shortDayName = weekdayShortDisplayName(day.weekday, locale)
    val hours =
        if (day.workingDay && day.openMinute != null && day.closeMinute != null) {
            stringResource(
                R.string.work_schedule_day_hours,
                shortDayName,
                formatScheduleTime(day.openMinute, is24Hour, locale),
                formatScheduleTime(day.closeMinute, is24Hour, locale),
            )
        } else {
            stringResource(R.string.work_schedule_day_closed, shortDayName)
        }
    val rest =
        if (day.workingDay &&
            day.restStartMinute != null &&
            day.restEndMinute != null
        ) {
            stringResource(
                R.string.work_schedule_day_rest,
                formatScheduleTime(day.restStartMinute, is24Hour, locale),
                formatScheduleTime(day.restEndMinute, is24Hour, locale),
            )
        } else {
            null
        }
    VelvitixInformationRow(
        label = dayName,
        value = hours,
        secondary = rest,
    )
}

@Composable
internal fun WorkScheduleSectionFooter(
    text: String,
) {
    Text(
        text = text,
        modifier =
            Modifier
                .padding(horizontal = VelvitixSpacing.large)
                .semantics { contentDescription = text },
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun formatScheduleTime(
    minuteOfDay: Int,
    is24Hour: Boolean,
    locale: Locale,
): String {
    // Splits a minute-of-day count, for example 570 into hour 9 and minute 30. Values of 1440 or
    // more give an hour of 24 or higher, because nothing wraps them.
    val hour24 = minuteOfDay / 60
    val minute = minuteOfDay % 60
    return if (is24Hour) {
        // In 24-hour mode, German uses the hour and minute component strings, while other locales
        // get zero-padded digits such as "09:30".
        if (locale.language == Locale.GERMAN.language) {
            stringResource(
                R.string.appointments_clock_component_label,
                stringResource(R.string.appointments_hour_component_label, hour24),
                stringResource(R.string.appointments_minute_component_label, minute),
            )
        } else {
            String.format(locale, "%02d:%02d", hour24, minute)
        }
    } else {
        // Converts to a 12-hour clock, where both midnight and noon read 12. For example, 810
        // minutes gives hour24 13, shown as 1 with the afternoon suffix.
        val hour = if (hour24 % 12 == 0) 12 else hour24 % 12
        // For German, the spoken hour stays on the 24-hour value even in 12-hour mode, so 810
        // minutes is read as 13 rather than 1.
        val accessibilityHour = if (locale.language == Locale.GERMAN.language) hour24 else hour
        stringResource(
            R.string.appointments_clock_component_label,
            stringResource(R.string.appointments_hour_component_label, accessibilityHour),
            stringResource(R.string.appointments_minute_component_label, minute),
        ) +
            stringResource(
                if (hour24 < 12) {
                    R.string.common_morning
                } else {
                    R.string.common_afternoon
                },
            )
    }
}
