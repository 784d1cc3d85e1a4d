/*
 * Renders whichever overlay the ready extension state holds and passes user actions back as
 * presenter method references. Nothing is drawn when the state is null or the overlay is None. The
 * end date picker appears only once all three of its dates are known. The overlap warning builds a
 * formatter in the warning's own display zone before showing the conflict dialog.
 */
package app.velvitix.feature.appointments.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.velvitix.R
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import java.util.Locale

@Composable
fun AppointmentSeriesExtensionOverlayHost(
    state: AppointmentSeriesExtensionUiState.Ready?,
    locale: Locale,
    is24Hour: Boolean,
    presenter: AppointmentSeriesExtensionPresenter,
) {
    // With no ready state there is no overlay to host, so the function draws nothing.
    if (state == null) return
    // The when is exhaustive over the sealed interface, so a new overlay type must get a branch
    // here.
    when (val overlay = state.overlay) {
        AppointmentSeriesExtensionOverlay.None -> Unit
        AppointmentSeriesExtensionOverlay.EndDatePicker -> {
            // The values are copied into locals so the null check below can smart-cast them. If
            // any is null, the picker is skipped even though the overlay is EndDatePicker, and
            // nothing else is drawn.
            val firstAvailableDate = state.firstAvailableDate
            val latestEndDate = state.latestEndDate
            val endDate = state.endDate
            if (firstAvailableDate != null && latestEndDate != null && endDate != null) {
                AppointmentSeriesEndDatePicker(
                    selectedDate = endDate,
                    firstDate = firstAvailableDate,
                    latestDate = latestEndDate,
                    title = stringResource(R.string.appointment_series_extension_end_date_label),
                    testTag = "appointment-series-extension-end-date-picker",
                    onSelect = presenter::selectAppointmentSeriesExtensionEndDate,
                    onDismiss = presenter::dismissAppointmentSeriesExtensionOverlay,
                )
            }
        }
        is AppointmentSeriesExtensionOverlay.OverlapWarning -> {
            // Times are formatted in the zone stored with the warning, and the clock style follows
            // the locale and the caller's is24Hour flag.
            val formatter = AppointmentEditorFormatter(
                locale = locale,
                zoneId = overlay.displayZoneId,
                timeOfDay = systemTimeOfDayFormat(locale, is24Hour),
            )
            // hasSkipAction is true only when a skip confirmation exists. The create-all
            // label shows totalCount, and the skip label shows the skipped count.
            AppointmentSeriesConflictDialog(
                days = overlay.days,
                totalCount = overlay.totalCount,
                hasSkipAction = overlay.skipConflictingConfirmation != null,
                startsAt = state.anchorStartsAt,
                durationMinutes = state.durationMinutes,
                formatter = formatter,
                testTag = "appointment-series-extension-warning",
                createAllTitle = stringResource(
                    R.string.appointment_editor_series_create_all,
                    overlay.totalCount,
                ),
                skipTitle = stringResource(
                    R.string.appointment_editor_series_skip_conflicting,
                    overlay.skippedCount,
                ),
                onCreateAll = presenter::createAllAppointmentSeriesExtensionDates,
                onSkipConflicting = presenter::skipConflictingAppointmentSeriesExtensionDates,
                onCancel = presenter::dismissAppointmentSeriesExtensionOverlay,
                createAllTestTag = "appointment-series-extension-warning-create-all",
                skipTestTag = "appointment-series-extension-warning-skip",
                cancelTestTag = "appointment-series-extension-warning-cancel",
            )
        }
    }
}
