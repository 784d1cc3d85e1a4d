/*
 * Shows a confirmation dialog warning that a recurring appointment series overlaps existing
 * appointments, and lets the user create all occurrences, optionally skip the conflicting ones, or
 * cancel. Each conflicting day is turned into a titled list of warning entries, which
 * AppointmentSeriesConflictSummary then trims to a bounded number of sections. A plural summary
 * line built from totalCount and the occurrence's time range heads the content. Dismissing the
 * dialog calls the same onCancel handler as the cancel button.
 */
package app.velvitix.feature.appointments.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import app.velvitix.R
import app.velvitix.core.designsystem.AppointmentConflictWarningContent
import app.velvitix.core.designsystem.VelvitixConfirmationDialog
import app.velvitix.core.designsystem.VelvitixConfirmationDialogAction
import app.velvitix.core.designsystem.VelvitixConfirmationDialogActionStyle
import java.time.Instant

/**
 * Converts durationMinutes to seconds for Instant.plusSeconds; for example, 45 minutes becomes
 * 2700 seconds, and the Long type keeps the product from overflowing Int.
 */
private const val SERIES_SECONDS_PER_MINUTE = 60L

@Composable
fun AppointmentSeriesConflictDialog(
    days: List<AppointmentSeriesUiConflictDay>,
    totalCount: Int,
    hasSkipAction: Boolean,
    startsAt: Instant,
    durationMinutes: Int,
    formatter: AppointmentEditorFormatter,
    testTag: String,
    createAllTitle: String,
    skipTitle: String,
    onCreateAll: () -> Unit,
    onSkipConflicting: () -> Unit,
    onCancel: () -> Unit,
    message: String? = null,
    dayTitle: (Instant) -> String = formatter::weekdayDate,
    createAllTestTag: String = "$testTag-create-all",
    skipTestTag: String = "$testTag-skip",
    cancelTestTag: String = "$testTag-cancel",
) {
    // Captured during composition because the plural lambdas passed to sections are plain (Int) ->
    // String functions and cannot call composable string helpers.
    val resources = LocalResources.current
    // Each day is titled by dayTitle, which defaults to the formatter's weekday date, and its
    // warnings become entries before the summary caps how many days and entries appear.
    val content = AppointmentSeriesConflictSummary.sections(
        days = days
            .map { day -> AppointmentSeriesConflictDayContent(dayTitle(day.startsAt), appointmentConflictEntries(day.warnings, formatter, resources)) },
        moreDatesTitle = stringResource(R.string.appointment_editor_series_more_dates_title),
        moreDatesValue = { count -> resources.getQuantityString(R.plurals.appointment_editor_series_more_dates_value, count, count) },
        moreOverlaps = { count -> resources.getQuantityString(R.plurals.appointment_editor_series_more_overlaps, count, count) },
    )
    // totalCount both selects the plural form and fills the first argument; for example, a 10:00
    // start with 90 minutes ends 5400 seconds later, at 11:30, joined with an en dash.
    val summary = pluralStringResource(
        R.plurals.appointment_editor_series_conflict_value,
        totalCount,
        totalCount,
        formatter.timeRange(startsAt, startsAt.plusSeconds(durationMinutes * SERIES_SECONDS_PER_MINUTE), "–"),
    )
    VelvitixConfirmationDialog(
        title = stringResource(R.string.appointment_editor_overlap_title),
        actions = buildList {
            // Create-all always comes first and uses the destructive style.
            add(
                VelvitixConfirmationDialogAction(
                    title = createAllTitle,
                    style = VelvitixConfirmationDialogActionStyle.DESTRUCTIVE,
                    onClick = onCreateAll,
                    testTag = createAllTestTag,
                ),
            )
            // The skip action appears only when hasSkipAction is set, so the dialog has either two
            // or three buttons.
            if (hasSkipAction) {
                add(
                    VelvitixConfirmationDialogAction(
                        title = skipTitle,
                        style = VelvitixConfirmationDialogActionStyle.PRIMARY,
                        onClick = onSkipConflicting,
                        testTag = skipTestTag,
                    ),
                )
            }
            // Cancel is always last and shares onCancel with onDismiss.
            add(
                VelvitixConfirmationDialogAction(
                    title = stringResource(R.string.appointment_editor_cancel_action),
                    style = VelvitixConfirmationDialogActionStyle.SECONDARY,
                    onClick = onCancel,
                    testTag = cancelTestTag,
                ),
            )
        },
        onDismiss = onCancel,
        modifier = Modifier.testTag(testTag),
        message = message,
    ) {
        AppointmentConflictWarningContent(
            title = stringResource(R.string.appointment_editor_series_conflict_title),
            summary = summary,
            sections = content,
        )
    }
}
