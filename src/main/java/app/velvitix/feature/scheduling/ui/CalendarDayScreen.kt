package app.velvitix.feature.scheduling.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.velvitix.core.designsystem.VelvitixSpacing

/**
 * These tag strings are public, so any lookup that matches them by value breaks if they change.
 */
const val CALENDAR_EMPTY_AGENDA_TAG = "calendar-empty-agenda"
const val CALENDAR_EMPTY_NEW_APPOINTMENT_TAG = "calendar-empty-new-appointment"

private const val DAYS_PER_WEEK = 7
private const val CALENDAR_HANDLE_ALPHA = 0.32f
private const val CALENDAR_HANDLE_ALPHA_GROWTH = 0.08f
private const val CALENDAR_DAY_LOAD_ALPHA = 0.26f
private const val CALENDAR_DAY_SELECTED_ALPHA = 0.18f
private const val CALENDAR_DAY_TODAY_ALPHA = 0.08f
private const val CALENDAR_BADGE_FILL_ALPHA = 0.11f

/**
 * The duration used to complete a collapse or expansion commit started by the
 * handle flick.
 */
private const val CALENDAR_EXPANSION_ANIMATION_MILLIS = 300

/**
 * The share of the drag past which a handle release commits to the level the
 * drag points toward instead of reverting to the pressed level.
 */
private const val CALENDAR_EXPANSION_COMMIT_THRESHOLD = 0.34f

/**
 * The tolerance for comparing a gesture's live progress with the end of a
 * span, so an exact boundary comparison is not missed by rounding.
 */
private const val CALENDAR_PROGRESS_EPSILON = 0.001f

/**
 * The default timings and edge threshold for the first calendar expansion reveal.
 */
private val DefaultCalendarExpansionFirstRevealSpec =
    CalendarExpansionFirstRevealSpec(
        expandRevealMillis = 650L,
        collapseHintMillis = 340,
        dismissOnFirstRouteOpenMillis = 700L,
        horizontalEdgeThreshold = 0.18f,
    )

/**
 * Same control points as the CSS ease-in-out curve: slow at both ends and fastest in the middle.
 */
internal val CALENDAR_EASE_IN_OUT = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)
/**
 * Same control points as the CSS ease-out curve: starts at full speed and decelerates into the end
 * value.
 */
internal val CALENDAR_EASE_OUT = CubicBezierEasing(0f, 0f, 0.58f, 1f)

private val CALENDAR_AGENDA_ROW_HORIZONTAL_INSET = VelvitixSpacing.large
private val CALENDAR_AGENDA_ROW_VERTICAL_INSET = 11.dp

/**
 * The month calendar's fixed on-screen frame.
 */
private val CALENDAR_HANDLE_HEIGHT = 30.dp
private val CALENDAR_HANDLE_HIT_WIDTH = 86.dp
private val CALENDAR_CELL_HEIGHT = 52.dp
private val CALENDAR_COLUMN_SPACING = 6.dp
private val CALENDAR_ROW_SPACING = 8.dp
/**
 * One week row's vertical step with its gap included: 52.dp + 8.dp = 60.dp, so changing either
 * input changes the step.
 */
private val CALENDAR_ROW_HEIGHT = CALENDAR_CELL_HEIGHT + CALENDAR_ROW_SPACING
private val CALENDAR_WEEKDAY_HEIGHT = 18.dp
internal val CALENDAR_CARD_CORNER_RADIUS = 20.dp
/**
 * Built from the shared card radius, so changing CALENDAR_CARD_CORNER_RADIUS also reshapes this
 * panel.
 */
private val CALENDAR_PANEL_SHAPE = RoundedCornerShape(CALENDAR_CARD_CORNER_RADIUS)
private val CALENDAR_DAY_CONTENT_SPACING = 5.dp
private val CALENDAR_DAY_NUMBER_SIZE = 28.dp
private val CALENDAR_DAY_CORNER_RADIUS = 8.dp
private val CALENDAR_DAY_OUTLINE_WIDTH = 1.dp
private val CALENDAR_DAY_OUTLINE_DASH = 3.dp
private val CALENDAR_MARKER_ROW_HEIGHT = 10.dp
private val CALENDAR_MARKER_SPACING = 3.dp
private val CALENDAR_MARKER_SIZE = 5.dp
private val CALENDAR_TITLE_MAX_WIDTH = 220.dp
private val CALENDAR_HANDLE_INDICATOR_WIDTH = 44.dp
private val CALENDAR_HANDLE_INDICATOR_HEIGHT = 4.dp
private val CALENDAR_HANDLE_INDICATOR_GROWTH = 4.dp
private val CALENDAR_AVAILABILITY_ICON_SIZE = 24.dp
private val CALENDAR_EDIT_DAY_BUTTON_SIZE = 44.dp
internal val CALENDAR_EDIT_DAY_ICON_SIZE = 26.dp
private val CALENDAR_INLINE_ACTION_SIZE = 36.dp
private val CALENDAR_MENU_BUTTON_SIZE = 32.dp
private val CALENDAR_INLINE_ACTION_ICON_SIZE = 18.dp
private val CALENDAR_AGENDA_DIVIDER_THICKNESS = 1.dp
private val CALENDAR_BADGE_HORIZONTAL_PADDING = 7.dp
private val CALENDAR_BADGE_VERTICAL_PADDING = 3.dp
private val CALENDAR_BADGE_SPACING = 6.dp
/**
 * 840.dp is exactly two CALENDAR_PANE_WIDTH panes side by side (2 × 420.dp), so changing either
 * value breaks that match.
 */
private val CALENDAR_TWO_PANE_MIN_WIDTH = 840.dp
private val CALENDAR_PANE_WIDTH = 420.dp
private val CALENDAR_MAX_WIDTH = 1_200.dp
private const val CALENDAR_PAGING_COMMIT_TIMEOUT_MILLIS = 400L
private const val CALENDAR_PAGING_ANIMATION_MILLIS = 200
private const val CALENDAR_PAGER_PAGE_COUNT = 3
private val HORIZONTAL_SWIPE_THRESHOLD = 36.dp

private val FREE_TIME_TRAILING_FADE_WIDTH = 22.dp
/**
 * Fully opaque, because the leading FF is the alpha byte of this ARGB value.
 */
private val EVENT_MARKER_COLOR = Color(0xFFAF52DE)
