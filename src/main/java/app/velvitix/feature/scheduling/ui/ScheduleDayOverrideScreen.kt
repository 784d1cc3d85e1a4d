package app.velvitix.feature.scheduling.ui

import androidx.compose.ui.unit.dp

// Layout sizes, the font scale, the minute-of-day limits and the test tags for the day override screen.
internal const val SCHEDULE_DAY_OVERRIDE_SCREEN_TAG = "schedule-day-override-screen"
internal const val SCHEDULE_DAY_OVERRIDE_TITLE_TAG = "schedule-day-override-title"
internal const val SCHEDULE_DAY_OVERRIDE_DATE_TAG = "schedule-day-override-date"
internal const val SCHEDULE_DAY_OVERRIDE_FORM_TAG = "schedule-day-override-form"
internal const val SCHEDULE_DAY_OVERRIDE_ADD_INTERVAL_TAG = "schedule-day-override-add-interval"
internal const val SCHEDULE_DAY_OVERRIDE_VALIDATION_TAG = "schedule-day-override-validation"
internal const val SCHEDULE_DAY_OVERRIDE_SAVE_TAG = "schedule-day-override-save"
internal const val SCHEDULE_DAY_OVERRIDE_ERROR_TAG = "schedule-day-override-error"
internal const val SCHEDULE_DAY_OVERRIDE_RETRY_TAG = "schedule-day-override-retry"
internal const val SCHEDULE_DAY_OVERRIDE_LOADING_TAG = "schedule-day-override-loading"
internal const val SCHEDULE_DAY_OVERRIDE_INTERVALS_TAG = "schedule-day-override-intervals"
internal const val SCHEDULE_DAY_OVERRIDE_TIME_PICKER_TAG = "schedule-day-override-time-picker"
internal const val SCHEDULE_DAY_OVERRIDE_CONFLICT_DIALOG_TAG = "schedule-day-override-conflict-warning"
internal const val SCHEDULE_DAY_OVERRIDE_CONFLICT_CONFIRM_TAG = "schedule-day-override-conflict-confirm"
internal const val SCHEDULE_DAY_OVERRIDE_CONFLICT_CANCEL_TAG = "schedule-day-override-conflict-cancel"

private val ScreenMaxWidth = 760.dp
private val TopBarHeight = 56.dp
/**
 * 48.dp matches the Material minimum size for a touch target.
 */
private val MinTouchTarget = 48.dp
private val ErrorIconSize = 44.dp
private val ActionIconSize = 20.dp
private val IntervalStackedWidth = 420.dp
/**
 * Covers every minute of one day, from 0 (00:00) to 1,439 (23:59); a value of 1,440 lies outside
 * it.
 */
private val MinuteOfDayRange = 0..1_439
private const val MinutesPerHour = 60
/**
 * 24 × 60 = 1,440, one past the last value in MinuteOfDayRange, so this minute is not part of that
 * range.
 */
private const val EndOfDayMinute = 24 * MinutesPerHour
private const val LargeFontScale = 1.5f
private const val MaxVisibleConflicts = 4
