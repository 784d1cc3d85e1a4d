package app.velvitix.feature.scheduling.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Tags are matched by their exact string, so changing a value breaks any lookup that uses the old
 * text, even when the constant name stays the same.
 */
const val CALENDAR_BLOCK_EDITOR_SCREEN_TAG = "calendar-block-editor-screen"

const val CALENDAR_BLOCK_EDITOR_TITLE_TAG = "calendar-block-editor-title"

const val CALENDAR_BLOCK_FORM_TAG = "calendar-block-form"

const val CALENDAR_BLOCK_TITLE_FIELD_TAG = "calendar-block-title-field"

const val CALENDAR_BLOCK_START_DATE_TAG = "calendar-block-start-date"

const val CALENDAR_BLOCK_END_DATE_TAG = "calendar-block-end-date"

const val CALENDAR_BLOCK_START_TIME_TAG = "calendar-block-start-time"

const val CALENDAR_BLOCK_END_TIME_TAG = "calendar-block-end-time"

const val CALENDAR_BLOCK_NOTE_TAG = "calendar-block-note-field"

const val CALENDAR_BLOCK_ALL_DAY_TAG = "calendar-block-all-day-toggle"

const val CALENDAR_BLOCK_SAVE_TAG = "calendar-block-save-button"

const val CALENDAR_BLOCK_DELETE_TAG = "calendar-block-delete-button"

const val CALENDAR_BLOCK_LOADING_TAG = "calendar-block-loading"

const val CALENDAR_BLOCK_LOAD_ERROR_TAG = "calendar-block-load-error"

const val CALENDAR_BLOCK_OPERATION_ERROR_TAG = "calendar-block-operation-error"

const val CALENDAR_BLOCK_CONFLICT_DIALOG_TAG = "calendar-block-conflict-warning"

const val CALENDAR_BLOCK_DELETE_DIALOG_TAG = "calendar-block-delete-confirmation"

const val CALENDAR_BLOCK_DATE_PICKER_TAG = "calendar-block-date-picker"

const val CALENDAR_BLOCK_PICKER_TITLE_TAG = "calendar-block-picker-title"

const val CALENDAR_BLOCK_TIME_PICKER_TAG = "calendar-block-time-picker"

private val EDITOR_MAX_WIDTH: Dp = 760.dp

private val TOP_BAR_MIN_HEIGHT: Dp = 64.dp

/**
 * 48dp is the Android minimum recommended touch target size. Going smaller makes controls harder
 * to hit.
 */
private val MIN_TOUCH_TARGET: Dp = 48.dp

private val STACKED_TEMPORAL_WIDTH: Dp = 420.dp

private val TIME_CONTROL_MIN_WIDTH: Dp = 88.dp

private const val MAX_VISIBLE_CONFLICTS = 5

private const val LARGE_FONT_SCALE = 1.5f

/**
 * Keep the first picker year no greater than the last, or the year range is empty.
 */
private const val DEFAULT_FIRST_PICKER_YEAR = 1900

private const val DEFAULT_LAST_PICKER_YEAR = 2200
