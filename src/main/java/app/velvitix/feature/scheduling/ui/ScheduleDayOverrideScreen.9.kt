package app.velvitix.feature.scheduling.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixConfirmationDialog
import app.velvitix.core.designsystem.VelvitixConfirmationDialogAction
import app.velvitix.core.designsystem.VelvitixConfirmationDialogActionStyle
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

@Composable
private fun ScheduleDayOverrideConflictDialog(
    descriptions: List<String>,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Only the first few conflicts are listed; the rest are summarised in one line.
    val visibleMessages = descriptions.take(MAX_VISIBLE_CONFLICTS)
    // With six conflicts, four are listed and this is 2; it is zero whenever there are four or
    // fewer.
    val hiddenConflictCount = descriptions.size - visibleMessages.size
    val messageBody = buildString {
        append(visibleMessages.joinToString("\n"))
        // The remainder line is added only when something was cut off, so an empty list yields an
        // empty message.
        if (hiddenConflictCount > 0) {
            append('\n')
            append(
                stringResource(
                    R.string.schedule_day_override_conflict_remainder,
                    hiddenConflictCount
                )
            )
        }
    }
    // Cancelling and dismissing the dialog both call onDismiss, so only the destructive action
    // calls onConfirm.
    VelvitixConfirmationDialog(
        title = stringResource(R.string.schedule_day_override_conflict_title),
        actions = listOf(
            VelvitixConfirmationDialogAction(
                label = stringResource(R.string.schedule_day_override_conflict_save_anyway),
                style = VelvitixConfirmationDialogActionStyle.DESTRUCTIVE,
                testTag = "schedule-day-override-conflict-confirm",
                onClick = onConfirm
            ),
            VelvitixConfirmationDialogAction(
                label = stringResource(R.string.schedule_day_override_conflict_cancel),
                style = VelvitixConfirmationDialogActionStyle.SECONDARY,
                testTag = "schedule-day-override-conflict-cancel",
                onClick = onDismiss
            )
        ),
        onDismiss = onDismiss,
        modifier = Modifier.testTag("schedule-day-override-conflict-warning"),
        message = messageBody
    )
}

@Composable
private fun scheduleDayOverrideModeTitle(mode: ScheduleDayOverrideMode): String = when (mode) {
    ScheduleDayOverrideMode.ORDINARY -> stringResource(R.string.schedule_day_override_mode_ordinary)
    ScheduleDayOverrideMode.CUSTOM_HOURS -> stringResource(R.string.schedule_day_override_mode_custom_hours)
    ScheduleDayOverrideMode.DAY_OFF -> stringResource(R.string.schedule_day_override_mode_day_off)
}

@Composable
private fun scheduleDayOverrideModeExplanation(mode: ScheduleDayOverrideMode): String = when (mode) {
    ScheduleDayOverrideMode.ORDINARY ->
        stringResource(R.string.schedule_day_override_explanation_ordinary)
    ScheduleDayOverrideMode.CUSTOM_HOURS ->
        stringResource(R.string.schedule_day_override_explanation_custom_hours)
    ScheduleDayOverrideMode.DAY_OFF ->
        stringResource(R.string.schedule_day_override_explanation_day_off)
}

@Composable
private fun scheduleDayOverrideValidationMessage(
    validation: ScheduleDayOverrideDraftValidation
): String? = when (validation) {
    // A valid draft yields null, meaning no message is shown.
    ScheduleDayOverrideDraftValidation.Valid -> null
    ScheduleDayOverrideDraftValidation.MissingCustomHours ->
        stringResource(R.string.schedule_day_override_validation_missing_hours)
    is ScheduleDayOverrideDraftValidation.InvalidHours ->
        stringResource(R.string.schedule_day_override_validation_invalid_hours)
    is ScheduleDayOverrideDraftValidation.OverlappingIntervals ->
        stringResource(R.string.schedule_day_override_validation_overlap)
    is ScheduleDayOverrideDraftValidation.DuplicateIntervalId ->
        stringResource(R.string.schedule_day_override_validation_invalid_draft)
}

/**
 * The pattern has no year. For example, 2024-03-05 in an English locale becomes "Tuesday, 5
 * March". LocalDate.of throws if the day does not exist in that month.
 */
private fun formatScheduleDayOverrideDate(
    date: ScheduleDate,
    locale: Locale
): String = DateTimeFormatter.ofPattern("EEEE, d MMMM", locale)
    .format(LocalDate.of(date.year, date.month, date.day))

private fun formatScheduleDayOverrideMinute(
    minuteOfDay: Int,
    is24Hour: Boolean,
    locale: Locale
): String = systemTimeOfDayFormat(locale, is24Hour)
    .titleOfMinuteOfDay(minuteOfDay)

// Finds the interval whose id matches the given string; null when absent or not a valid UUID.
private fun List<ScheduleIntervalDraft>.intervalOrNull(value: String?): ScheduleIntervalDraft? {
    val intervalId = value ?: return null
    // A malformed id string makes UUID.fromString throw; that is turned into null instead of
    // failing the lookup.
    val parsedId = runCatching { UUID.fromString(intervalId) }.getOrNull() ?: return null
    // Ids are compared as UUIDs, not strings, so differences in hex letter case still match; if
    // ids repeat, the first interval wins.
    return firstOrNull { interval -> interval.id == parsedId }
}

private const val MAX_VISIBLE_CONFLICTS = 4
