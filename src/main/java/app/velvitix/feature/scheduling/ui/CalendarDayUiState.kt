package app.velvitix.feature.scheduling.ui

import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.feature.scheduling.domain.CalendarProjection
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/** Aggregated ViewModel state for the calendar-first day screen. */
sealed interface CalendarDayUiState {

    /** The first day is still being loaded. */
    data object Loading : CalendarDayUiState

    /** The day could not be loaded. */
    data object Error : CalendarDayUiState

    /** The calendar and the selected day are ready to render. */
    data class Ready(
        /** Snapshot projection currently displayed by the calendar. */
        val projection: CalendarProjection,
        /** Whether the calendar is expanded. */
        val isCalendarExpanded: Boolean,
        /** Current moment used for derived view formatting. */
        val now: Instant,
        /** Locale used by derived presentation facts. */
        val locale: Locale,
        /** Whether 24-hour wall-time labels should render. */
        val is24Hour: Boolean,
        /** Whether client packages are enabled in the device settings. */
        val areClientPackagesEnabled: Boolean = false,
        /** Whether regular appointments are enabled in the device settings. */
        val areRegularAppointmentsEnabled: Boolean = false,
        /** Whether the device settings, and with them the package setting, have been read. */
        val isPackageSettingAvailable: Boolean = false,
        /**
         * Whether the calendar expansion first reveal has already been shown;
         * null while the settings are unavailable.
         */
        val hasShownCalendarExpansionFirstReveal: Boolean? = null,
        /** Whether the shared settings read has failed. */
        val hasSharedSettingsReadFailure: Boolean = false,
        /** Whether a ledger index is available for the billing projection. */
        val isLedgerAvailable: Boolean = false,
        /** Whether the ledger is being refreshed. */
        val isLedgerRefreshing: Boolean = false,
        /** Whether the ledger could not be read. */
        val hasLedgerReadFailure: Boolean = false,
        /** Whether appointment actions are enabled. */
        val areAppointmentActionsEnabled: Boolean = false,
    ) : CalendarDayUiState {
        /** Currently selected local day. */
        val selectedDate: ScheduleDate
            get() = projection.selectedDate

        /** First day of the currently visible month. */
        val visibleMonthFirstDate: ScheduleDate
            get() = projection.visibleMonthFirstDate

        /** Time zone shown by calendar labels. */
        val displayZoneId: ZoneId
            get() = projection.displayZoneId

        /** Time zone used by the schedule for this projection. */
        val scheduleZoneId: ZoneId
            get() = projection.scheduleZoneId

        /** Whether the selected day is not before the schedule's today. */
        val canEditSelectedDay: Boolean
            get() = selectedDate >= projection.scheduleToday
    }
}
