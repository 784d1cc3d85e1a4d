/*
 * Renders a schedule's day screen: a top bar whose title cross-fades between the selected day and
 * the visible month, a week or month calendar panel that can be dragged open and shut, and an
 * agenda of the selected date. CalendarDayScreen switches between loading, failure and ready
 * content, and ready content chooses a side-by-side or a single-list layout from the available
 * width. One CalendarPanelInteraction, made in rememberCalendarPanelInteraction, is shared by the
 * header, panel, pagers and expansion handle. They read its progress and page offset and feed
 * drag, settle and reveal calls back into it. Date and expansion changes leave through callbacks
 * and return as a new CalendarDayUiState. The agenda is emitted as LazyListScope items, each given
 * a CalendarAgendaSlot, while private helpers at the end build titles, accessibility texts,
 * colours and the grids of neighbouring weeks and months.
 */
package app.velvitix.feature.scheduling.ui

import android.text.format.DateFormat
import androidx.annotation.DrawableRes
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.calculateTargetValue
import androidx.compose.animation.splineBasedDecay
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isFinite
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import app.velvitix.R
import app.velvitix.core.designsystem.AppointmentScheduleEmptyState
import app.velvitix.core.designsystem.AppointmentScheduleEmptyStateCard
import app.velvitix.core.designsystem.AppointmentSeriesBadge
import app.velvitix.core.designsystem.VelvitixMenuAction
import app.velvitix.core.designsystem.VelvitixMenuAnchor
import app.velvitix.core.designsystem.VelvitixPrimaryButtonDefaults
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton
import app.velvitix.core.designsystem.VelvitixToolbarTextButton
import app.velvitix.core.designsystem.velvitixCalendarColors
import app.velvitix.core.designsystem.velvitixStatusColors
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.domain.model.CalendarBlock
import app.velvitix.core.domain.scheduling.DayAvailability
import app.velvitix.core.domain.scheduling.DayAvailabilityState
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.domain.time.InstantInterval
import app.velvitix.core.presentation.appointment.AppointmentDurationText
import app.velvitix.core.presentation.appointment.AppointmentRowTimeColumn
import app.velvitix.core.presentation.appointment.RelativeAppointmentTimeText
import app.velvitix.core.presentation.money.RubleAmountFormatter
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import app.velvitix.feature.scheduling.domain.CalendarAgendaItemProjection
import app.velvitix.feature.scheduling.domain.CalendarAppointmentActionProjection
import app.velvitix.feature.scheduling.domain.CalendarAppointmentActionProjector
import app.velvitix.feature.scheduling.domain.CalendarAppointmentAgendaContext
import app.velvitix.feature.scheduling.domain.CalendarDayMarkers
import app.velvitix.feature.scheduling.domain.CalendarDayProjection
import app.velvitix.feature.scheduling.domain.CalendarMarkerProjection
import app.velvitix.feature.scheduling.domain.CalendarMonthCellProjection
import app.velvitix.feature.scheduling.domain.CalendarPromotedAppointmentAction
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.coroutines.delay

/**
 * Public test tags for the empty agenda. CalendarEmptyAgenda writes the same strings out literally
 * on its surface and action, so the two places must stay equal for tests that look the nodes up by
 * these names.
 */
const val CALENDAR_EMPTY_AGENDA_TAG = "calendar-empty-agenda"
const val CALENDAR_EMPTY_NEW_APPOINTMENT_TAG = "calendar-empty-new-appointment"

/**
 * Grids are flat lists cut into rows of this many cells, and row counts are derived as cell count
 * divided by seven. Every grid list is therefore expected to hold a multiple of seven cells.
 */
private const val DAYS_PER_WEEK = 7
/**
 * Alpha of the handle pill at rest. handleEmphasis adds up to CALENDAR_HANDLE_ALPHA_GROWTH, so the
 * pill goes from 0.32 at progress 0 or 1 to 0.40 at progress 0.5.
 */
private const val CALENDAR_HANDLE_ALPHA = 0.32f
private const val CALENDAR_HANDLE_ALPHA_GROWTH = 0.08f
/**
 * Overlay alphas over the primary colour in CalendarDayCell: load bar, selected tint and today
 * tint. The layers stack, so a selected cell for today gets both the 0.08 and the 0.18 tint.
 */
private const val CALENDAR_DAY_LOAD_ALPHA = 0.26f
private const val CALENDAR_DAY_SELECTED_ALPHA = 0.18f
private const val CALENDAR_DAY_TODAY_ALPHA = 0.08f
/**
 * Badge fills use the badge's own text colour at this alpha, so fill and text always share a hue.
 */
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
        delayMillis = 650L,
        animationMillis = 340,
        holdMillis = 700L,
        targetProgress = 0.18f,
    )

/**
 * Easing curves with the same control points as the CSS ease-in-out and ease-out timing functions.
 * They are internal, so code elsewhere in the module can share them.
 */
internal val CALENDAR_EASE_IN_OUT = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)
internal val CALENDAR_EASE_OUT = CubicBezierEasing(0f, 0f, 0.58f, 1f)

/**
 * Padding inside the empty agenda card, so its content lines up with the other agenda rows.
 */
private val CALENDAR_AGENDA_ROW_HORIZONTAL_INSET = VelvitixSpacing.large
private val CALENDAR_AGENDA_ROW_VERTICAL_INSET = 11.dp

/**
 * The month calendar's fixed on-screen frame.
 */
private val CALENDAR_HANDLE_HEIGHT = 30.dp
/**
 * Touch area of the expansion handle. It is much wider than the 44dp pill, so the small indicator
 * is easy to grab for a tap or a drag.
 */
private val CALENDAR_HANDLE_HIT_WIDTH = 86.dp
/**
 * Day cell height. The week pager is exactly one cell tall, and the expanding grid starts from
 * this height at progress 0.
 */
private val CALENDAR_CELL_HEIGHT = 52.dp
private val CALENDAR_COLUMN_SPACING = 6.dp
private val CALENDAR_ROW_SPACING = 8.dp
/**
 * Vertical pitch from one week row to the next: 52dp of cell plus 8dp of spacing, so 60dp. It sets
 * the expansion drag range and the row offset of the expanding grid.
 */
private val CALENDAR_ROW_HEIGHT = CALENDAR_CELL_HEIGHT + CALENDAR_ROW_SPACING
private val CALENDAR_WEEKDAY_HEIGHT = 18.dp
internal val CALENDAR_CARD_CORNER_RADIUS = 20.dp
private val CALENDAR_PANEL_SHAPE = RoundedCornerShape(CALENDAR_CARD_CORNER_RADIUS)
private val CALENDAR_DAY_CONTENT_SPACING = 5.dp
/**
 * Size of the circle behind the day number. The circle is filled only when the day is selected.
 */
private val CALENDAR_DAY_NUMBER_SIZE = 28.dp
private val CALENDAR_DAY_CORNER_RADIUS = 8.dp
private val CALENDAR_DAY_OUTLINE_WIDTH = 1.dp
private val CALENDAR_DAY_OUTLINE_DASH = 3.dp
/**
 * The marker row keeps this height even with no markers, so day numbers in all cells of a row stay
 * at the same height.
 */
private val CALENDAR_MARKER_ROW_HEIGHT = 10.dp
private val CALENDAR_MARKER_SPACING = 3.dp
private val CALENDAR_MARKER_SIZE = 5.dp
/**
 * Width cap for each header title. Both titles sit centred on top of each other, and a long one
 * ellipsizes instead of pushing the toolbar buttons aside.
 */
private val CALENDAR_TITLE_MAX_WIDTH = 220.dp
private val CALENDAR_HANDLE_INDICATOR_WIDTH = 44.dp
private val CALENDAR_HANDLE_INDICATOR_HEIGHT = 4.dp
/**
 * Extra width of the handle pill at full emphasis: it grows from 44dp to 48dp at progress 0.5.
 */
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
 * At or above this width the panel and the agenda sit side by side. The panel pane is then fixed
 * at 420dp, and the whole screen is capped at 1200dp and centred.
 */
private val CALENDAR_TWO_PANE_MIN_WIDTH = 840.dp
private val CALENDAR_PANE_WIDTH = 420.dp
private val CALENDAR_MAX_WIDTH = 1_200.dp
private const val CALENDAR_PAGING_COMMIT_TIMEOUT_MILLIS = 400L
private const val CALENDAR_PAGING_ANIMATION_MILLIS = 200
/**
 * CalendarPager measures a row this many pages wide, but it always composes page(-1), page(0) and
 * page(1). Changing the count alone does not add pages.
 */
private const val CALENDAR_PAGER_PAGE_COUNT = 3
/**
 * Minimum horizontal travel for a swipe on the panel. It is converted to pixels in CalendarPanel
 * and handed to the drag handler.
 */
private val HORIZONTAL_SWIPE_THRESHOLD = 36.dp

/**
 * Width of the fade on the free-time chip row. A spacer of the same width ends the row, so the
 * last chip can be scrolled fully clear of the fade.
 */
private val FREE_TIME_TRAILING_FADE_WIDTH = 22.dp
/**
 * A fixed colour, not taken from the theme. It is used both for event dots in day cells and for
 * the square in agenda event rows.
 */
private val EVENT_MARKER_COLOR = Color(0xFFAF52DE)

/**
 * Holds no schedule data of its own. Every change leaves through a callback and comes back as a
 * new state. firstRevealSpec sets the timings of the one-time expansion hint and defaults to
 * DefaultCalendarExpansionFirstRevealSpec.
 */
@Composable
fun CalendarDayScreen(
    state: CalendarDayUiState,
    onRetry: () -> Unit,
    onToday: () -> Unit,
    onSelectDate: (ScheduleDate) -> Unit,
    onMoveWeek: (Int) -> Unit,
    onMoveMonth: (Int) -> Unit,
    onCalendarExpandedChange: (Boolean) -> Unit,
    onMarkExpansionFirstRevealShown: () -> Unit,
    onOpenWorkSchedule: () -> Unit,
    onEditDay: (ScheduleDate) -> Unit,
    onCreateAppointment: (ScheduleDate) -> Unit,
    onCreateAppointmentAt: (ScheduleDate, Instant) -> Unit,
    onCreateEvent: (ScheduleDate) -> Unit,
    appointmentCallbacks: CalendarAppointmentCallbacks,
    onOpenEvent: (UUID) -> Unit,
    modifier: Modifier = Modifier,
    firstRevealSpec: CalendarExpansionFirstRevealSpec = DefaultCalendarExpansionFirstRevealSpec,
) {
    // Header's own expanded flag, kept across configuration changes.
    val calendarExpanded = rememberSaveable { mutableStateOf(false) }
    // ready is null while loading or after a failure. The header then shows the plain calendar
    // title, and its Today and add buttons are disabled.
    val ready = state as? CalendarDayUiState.Ready
    // The interaction is remembered here, above the state switch, so its progress and paging state
    // outlive a swap from Ready to Loading and back. With a null ready, canReveal is false and no
    // first reveal plays.
    val panelInteraction = rememberCalendarPanelInteraction(
        ready = ready,
        spec = firstRevealSpec,
        onMarkFirstRevealShown = onMarkExpansionFirstRevealShown,
    )
    // The outer Box centres the column at the top. The column is capped at CALENDAR_MAX_WIDTH and
    // padded by the safe-drawing insets, so content stays clear of bars and cutouts.
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("calendar-day-screen")
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // calendarExpanded here drives only the header's add menu; panel expansion comes from
        // ready.isCalendarExpanded. monthShift is the interaction's page shift, so the month title
        // can follow a month page being dragged.
        Column(
            modifier = Modifier
                .widthIn(max = CALENDAR_MAX_WIDTH)
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Progress is handed over as a property reference, so it is read only where the
            // header uses it instead of in this composable.
            CalendarHeader(
                state = ready,
                progress = panelInteraction::progress,
                monthShift = panelInteraction.pageShift(ready?.projection),
                addMenuExpanded = calendarExpanded.value,
                onAddMenuExpandedChange = { calendarExpanded.value = it },
                onToday = onToday,
                onCreateAppointment = { ready?.selectedDate?.let(onCreateAppointment) },
                onCreateEvent = { ready?.selectedDate?.let(onCreateEvent) },
            )
            // Loading and Error show full-area placeholders below the header. Ready gets callbacks
            // already bound to the selected date, so lower composables call them with no date
            // argument.
            when (state) {
                CalendarDayUiState.Loading -> CalendarLoading()
                CalendarDayUiState.Error -> CalendarFailure(onRetry)
                is CalendarDayUiState.Ready -> CalendarReadyContent(
                    state = state,
                    panelInteraction = panelInteraction,
                    onRetry = onRetry,
                    onSelectDate = onSelectDate,
                    onMoveWeek = onMoveWeek,
                    onMoveMonth = onMoveMonth,
                    // Any explicit toggle marks the first reveal as shown before forwarding it.
                    onCalendarExpandedChange = { expanded ->
                        onMarkExpansionFirstRevealShown()
                        onCalendarExpandedChange(expanded)
                    },
                    onOpenWorkSchedule = onOpenWorkSchedule,
                    onEditDay = { state.selectedDate?.let(onEditDay) },
                    onCreateAppointment = { state.selectedDate?.let(onCreateAppointment) },
                    onCreateAppointmentAt = { startsAt ->
                        state.selectedDate?.let { date -> onCreateAppointmentAt(date, startsAt) }
                    },
                    appointmentCallbacks = appointmentCallbacks,
                    onOpenEvent = onOpenEvent,
                )
            }
        }
    }
}

/**
 * The two titles are composed together in one Box and only their alpha and semantics change. The
 * Box keeps its size through the fade, and the toolbar buttons do not shift.
 */
@Composable
private fun CalendarHeader(
    state: CalendarDayUiState.Ready?,
    progress: () -> Float,
    monthShift: Int,
    addMenuExpanded: Boolean,
    onAddMenuExpandedChange: (Boolean) -> Unit,
    onToday: () -> Unit,
    onCreateAppointment: () -> Unit,
    onCreateEvent: () -> Unit
) {
    // Fallback for both titles while no ready state exists, so the cross-fade shows the same text
    // on both layers.
    val calendarTitle = stringResource(R.string.calendar_title)
    // The origin title is the selected day; the target title is the visible month moved by
    // monthShift. With monthShift 1, for example, the target shows the month after the visible
    // one.
    val originTitle = state?.let { calendarHeaderTitle(it, false) }
        ?: calendarTitle
    val targetTitle = state?.let { calendarHeaderTitle(it, true, monthShift) }
        ?: calendarTitle

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = VelvitixSpacing.medium),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Today stays disabled until a ready state exists, because the screen has no date to
        // return from before then.
        VelvitixToolbarTextButton(
            title = stringResource(R.string.calendar_today_action),
            onClick = onToday,
            modifier = Modifier.testTag("calendar-today"),
            enabled = state != null
        )
        // The target title takes over once the transition is at least halfway through.
        val showTarget by remember(progress) {
            // derivedStateOf makes this value change only when progress crosses 0.5, not on every
            // frame. For example, going from 0.49 to 0.51 flips it once, and 0.6 to 0.9 changes
            // nothing.
            derivedStateOf { progress() >= 0.5f }
        }
        // The heading merges its children. The inactive title has its semantics cleared, so a
        // screen reader announces only the title that matches the current side of the transition.
        Box(
            modifier = Modifier
                .weight(1f)
                .semantics(mergeDescendants = true) {
                    heading()
                }
                .testTag("calendar-title"),
            contentAlignment = Alignment.Center
        ) {
            // The origin fades out as the target fades in: at progress 0.3 the origin alpha is 0.7
            // and the target alpha is 0.3. Remembering the lambda per provider keeps it stable
            // across recompositions.
            val backProgressToTarget = remember(progress) { { 1f - progress() } }
            CalendarHeaderTitle(
                title = originTitle,
                immersiveOpacityProvider = backProgressToTarget,
                isAccessibilityDescriptionEnabled = !showTarget
            )
            CalendarHeaderTitle(
                title = targetTitle,
                immersiveOpacityProvider = progress,
                isAccessibilityDescriptionEnabled = showTarget
            )
        }

        // The add menu closes itself before starting either flow. New appointment also requires
        // the package setting snapshot, as the empty agenda's button does, while new event has no
        // extra condition.
        VelvitixMenuAnchor(
            expanded = addMenuExpanded,
            onDismissRequest = { onAddMenuExpandedChange(false) },
            actions = listOf(
                VelvitixMenuAction(
                    title = stringResource(R.string.calendar_new_appointment),
                    iconRes = R.drawable.ic_person_add_circle,
                    enabled = state != null && state.isPackageSettingAvailable,
                    testTag = "calendar-create-appointment-button",
                    onClick = {
                        onAddMenuExpandedChange(false)
                        onCreateAppointment()
                    }
                ),
                VelvitixMenuAction(
                    title = stringResource(R.string.calendar_new_event),
                    iconRes = R.drawable.ic_calendar_badge_plus,
                    testTag = "calendar-create-event-button",
                    onClick = {
                        onAddMenuExpandedChange(false)
                        onCreateEvent()
                    }
                )
            )
        ) {
            // Opens the add menu by raising the flag held in CalendarDayScreen; the menu's dismiss
            // request lowers it again.
            VelvitixToolbarIconButton(
                iconRes = R.drawable.ic_add,
                contentDescription = stringResource(R.string.calendar_add_action),
                onClick = { onAddMenuExpandedChange(true) },
                modifier = Modifier.testTag("calendar-add-menu"),
                enabled = state != null
            )
        }
    }
}

@Composable
private fun CalendarLoading() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.testTag("calendar-loading"))
    }
}

/**
 * The same onRetry is also passed into the agenda as the retry for the ledger and settings cards.
 */
@Composable
private fun CalendarFailure(onRetry: () -> Unit) {
    Box(Modifier.fillMaxSize().padding(VelvitixSpacing.xLarge), contentAlignment = Alignment.Center) {
        Column(
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(R.string.calendar_load_error),
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
            )
            Text(
                stringResource(R.string.calendar_load_error_detail),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Button(onClick = onRetry) { Text(stringResource(R.string.calendar_retry_action)) }
        }
    }
}

/**
 * Wide screens show the calendar panel and the agenda side by side; narrow screens stack the panel
 * above the agenda in a single list.
 */
@Composable
private fun CalendarReadyContent(
    state: CalendarDayUiState.Ready,
    panelInteraction: CalendarPanelInteraction,
    onRetry: () -> Unit,
    onSelectDate: (ScheduleDate) -> Unit,
    onMoveWeek: (Int) -> Unit,
    onMoveMonth: (Int) -> Unit,
    onCalendarExpandedChange: (Boolean) -> Unit,
    onOpenWorkSchedule: () -> Unit,
    onEditDay: () -> Unit,
    onCreateAppointment: () -> Unit,
    onCreateAppointmentAt: (Instant) -> Unit,
    appointmentCallbacks: CalendarAppointmentCallbacks,
    onOpenEvent: (UUID) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // maxWidth comes from the enclosing BoxWithConstraints, so the layout switches when the
        // available width changes.
        if (maxWidth >= CALENDAR_TWO_PANE_MIN_WIDTH) {
            // Two panes: the panel has a fixed width and does not scroll, while the agenda scrolls
            // on its own to the right of a vertical divider.
            Row(modifier = Modifier.fillMaxSize()) {
                CalendarPanel(
                    ready = state,
                    interaction = panelInteraction,
                    onSelectDate = onSelectDate,
                    onMoveWeek = onMoveWeek,
                    onMoveMonth = onMoveMonth,
                    onCalendarExpandedChange = onCalendarExpandedChange,
                    modifier = Modifier
                        .width(CALENDAR_PANE_WIDTH)
                        .padding(VelvitixSpacing.large),
                )
                VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .testTag("calendar-agenda-list"),
                    contentPadding = PaddingValues(VelvitixSpacing.large),
                ) {
                    calendarAgenda(
                        state = state,
                        onRetrySharedSettings = onRetry,
                        onOpenWorkSchedule = onOpenWorkSchedule,
                        onEditDay = onEditDay,
                        onCreateAppointment = onCreateAppointment,
                        onCreateAppointmentAt = onCreateAppointmentAt,
                        appointmentCallbacks = appointmentCallbacks,
                        onOpenEvent = onOpenEvent,
                    )
                }
            }
        } else {
            // Single pane: the panel is the first lazy item, so it scrolls away with the agenda.
            // When it leaves composition, the panel's DisposableEffect on the shared interaction
            // runs its cleanup.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("calendar-agenda-list"),
                contentPadding = PaddingValues(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.small),
            ) {
                // The key stays distinct from every key calendarAgenda emits. As the first item the
                // panel scrolls away with the agenda.
                item(key = "calendar-panel") {
                    CalendarPanel(
                        ready = state,
                        interaction = panelInteraction,
                        onSelectDate = onSelectDate,
                        onMoveWeek = onMoveWeek,
                        onMoveMonth = onMoveMonth,
                        onCalendarExpandedChange = onCalendarExpandedChange,
                        modifier = Modifier.padding(horizontal = VelvitixSpacing.xSmall),
                    )
                }
                // Both layouts call calendarAgenda with the same arguments, so the agenda items
                // are identical and only their container differs.
                calendarAgenda(
                    state = state,
                    onRetrySharedSettings = onRetry,
                    onOpenWorkSchedule = onOpenWorkSchedule,
                    onEditDay = onEditDay,
                    onCreateAppointment = onCreateAppointment,
                    onCreateAppointmentAt = onCreateAppointmentAt,
                    appointmentCallbacks = appointmentCallbacks,
                    onOpenEvent = onOpenEvent,
                )
            }
        }
    }
}

/** Week/month calendar panel with swipe navigation and accessibility actions for moving between periods. */
@Suppress("CyclomaticComplexMethod", "LongMethod")
@Composable
private fun CalendarPanel(
    ready: CalendarDayUiState.Ready,
    interaction: CalendarPanelInteraction,
    onSelectDate: (ScheduleDate) -> Unit,
    onMoveWeek: (Int) -> Unit,
    onMoveMonth: (Int) -> Unit,
    onCalendarExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The committed level from state. While an animation runs, the interaction's progress may
    // still be between the levels.
    val calendarExpanded = ready.isCalendarExpanded
    val density = LocalDensity.current
    // One decay spec per density. It is shared by the panel drag handler and the handle's release,
    // which uses it to project where a fling would come to rest.
    val spec = remember(density) { splineBasedDecay<Float>(density) }
    val swipeThresholdPx = with(density) { HORIZONTAL_SWIPE_THRESHOLD.toPx() }
    // The drag handler gets this holder rather than ready, so a new projection reaches it without
    // rebuilding the handler or restarting gesture detection.
    val state = rememberUpdatedState(ready)
    // The accessibility action labels follow the committed level: month labels when expanded, week
    // labels when collapsed.
    val previous = stringResource(if (calendarExpanded) R.string.calendar_previous_month else R.string.calendar_previous_week)
    val next = stringResource(if (calendarExpanded) R.string.calendar_next_month else R.string.calendar_next_week)
    val monthGrid = ready.projection.monthGrid
    // The month grid is cut into week rows once per grid value and reused by the month pager, the
    // expanding grid and the expansion range.
    val list = remember(monthGrid) { monthGrid.chunked(DAYS_PER_WEEK) }
    // Drag range of the handle: row pitch times (rows − 1), with at least one row. A 6-row month
    // gives 5 × 60dp = 300dp, or 600px at density 2. A one-row grid still gets 60dp, so the drag
    // division never divides by zero.
    val rowsHeightPx = with(density) { (CALENDAR_ROW_HEIGHT * (list.size - 1).coerceAtLeast(1)).toPx() }
    // Runs once for each new projection and tells the interaction that the content under it has
    // changed.
    LaunchedEffect(interaction, ready.projection) { interaction.notifyContentChanged() }
    // The object CalendarPanelDisposable returns is the dispose result. It runs when the panel
    // leaves composition or the interaction instance changes.
    DisposableEffect(interaction) {
        CalendarPanelDisposable(interaction)
    }
    // The modifiers add the previous and next accessibility actions, the drag handler and
    // systemGestureExclusion. The exclusion asks the system not to treat horizontal edge swipes
    // over the panel as its own navigation gestures.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) {
                calendarPanelSemantics(
                    previous,
                    next,
                    calendarExpanded,
                    onMoveMonth,
                    onMoveWeek,
                    this,
                )
            }
            .pointerInput(
                calendarExpanded,
                swipeThresholdPx,
                remember(
                    interaction,
                    spec,
                    swipeThresholdPx,
                    state,
                    calendarExpanded,
                    onMoveMonth,
                    onMoveWeek,
                ) {
                    // The handler is remembered on everything it captures, so a new instance is
                    // built only when one of those values changes.
                    CalendarPanelDragHandler(interaction, spec, swipeThresholdPx, state, calendarExpanded, onMoveMonth, onMoveWeek)
                },
            )
            .systemGestureExclusion()
            .testTag("calendar-panel"),
        shape = CALENDAR_PANEL_SHAPE,
        color = MaterialTheme.colorScheme.surface,
    ) {
        calendarPanelContent(
            ready = ready,
            interaction = interaction,
            list = list,
            onSelectDate = onSelectDate,
            expanded = calendarExpanded,
            onExpandedChange = onCalendarExpandedChange,
            expansionRange = rowsHeightPx,
            decaySpec = spec,
        )
    }
}

/**
 * Both actions move by one month when expanded or one week when collapsed, and both return true to
 * report the action as handled. The level is the value captured when the semantics block last ran.
 */
private fun calendarPanelSemantics(previous: String, next: String, calendarExpanded: Boolean, onMoveMonth: (Int) -> Unit, onMoveWeek: (Int) -> Unit, semanticsReceiver: androidx.compose.ui.semantics.SemanticsPropertyReceiver) {
    semanticsReceiver.customActions =
        listOf(
            CustomAccessibilityAction(previous) {
                if (calendarExpanded) onMoveMonth(-1) else onMoveWeek(-1)
                true
            },
            CustomAccessibilityAction(next) {
                if (calendarExpanded) onMoveMonth(1) else onMoveWeek(1)
                true
            },
        )
}

// Content of the calendar panel: weekday header, grid and the expansion handle.
@Composable
private fun calendarPanelContent(
    ready: CalendarDayUiState.Ready,
    interaction: CalendarPanelInteraction,
    list: List<List<CalendarMonthCellProjection>>,
    onSelectDate: (ScheduleDate) -> Unit,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    expansionRange: Float,
    decaySpec: DecayAnimationSpec<Float>,
) {
    // No bottom padding is set, so the expansion handle sits directly on the panel's lower edge.
    Column(
        Modifier.padding(
            start = VelvitixSpacing.large,
            end = VelvitixSpacing.large,
            top = VelvitixSpacing.medium,
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CalendarWeekdayHeader(ready)
        CalendarGrid(ready, interaction, list, onSelectDate)
        val progress: () -> Float = interaction::progress
        // A tap cancels any running first-reveal hint before toggling, so the hint animation does
        // not compete with the requested change. The lambda is remembered on expanded, so it
        // always toggles from the current level.
        val onTap = remember(interaction, onExpandedChange, expanded) {
            {
                interaction.cancelFirstReveal()
                onExpandedChange(!expanded)
            }
        }
        // Starts an expansion drag on the interaction. The release path later settles that drag.
        val onDragStart = remember(interaction) { { interaction.beginExpansionDrag() } }
        // Converts a pixel delta into a fraction of the expansion range. A 30px downward move over
        // a 600px range becomes +0.05, and an upward move gives a negative fraction.
        val onDrag: (Float) -> Unit = remember(interaction, expansionRange) {
            { delta: Float ->
                interaction.dragExpansion(delta / expansionRange)
            }
        }
        // On release, the decay spec projects how far a fling of this velocity would travel from
        // 0, in range fractions. resolveExpansionTarget picks the level and settleExpansion moves
        // there. The state callback fires only if the level actually changes, so snapping back
        // sends nothing. A cancelled drag arrives with velocity 0 and projects no extra travel.
        val onDragEnd = remember(interaction, expanded, onExpandedChange, decaySpec, expansionRange) {
            { velocity: Float ->
                val target = decaySpec.calculateTargetValue(0f, velocity) / expansionRange
                val expand = interaction.resolveExpansionTarget(target)
                interaction.settleExpansion(expand)
                if (expand != expanded) {
                    onExpandedChange(expand)
                }
            }
        }
        // The handle reports raw pixel deltas and velocity. All the conversion to progress happens
        // in the lambdas above.
        CalendarExpansionHandle(
            expanded = expanded,
            progress = progress,
            onToggle = onTap,
            onDragStart = onDragStart,
            onDrag = onDrag,
            onDragEnd = onDragEnd,
        )
    }
}

/**
 * Chooses the week pager, the month pager or the animated grid from the committed level together
 * with the live progress.
 */
@Composable
private fun CalendarGrid(
    ready: CalendarDayUiState.Ready,
    interaction: CalendarPanelInteraction,
    list: List<List<CalendarMonthCellProjection>>,
    onSelectDate: (ScheduleDate) -> Unit,
) {
    val expanded = ready.isCalendarExpanded
    // Taps on days are dropped while the interaction reports itself busy, so the date cannot
    // change in the middle of a drag or settle.
    val latestOnSelectDate = remember(interaction, onSelectDate) {
        { date: ScheduleDate ->
            if (!interaction.isBusy) onSelectDate(date)
        }
    }
    // Fully collapsed shows the week pager, fully expanded the month pager; anything between animates.
    val collapsed by remember(expanded, interaction) { derivedStateOf { !expanded && interaction.progress <= CALENDAR_PROGRESS_EPSILON } }
    // Counts as idle only at progress of at least 0.999 with the state expanded. Between the two
    // ends, or when state and progress disagree, the expanding grid is shown.
    val idle by remember(expanded, interaction) { derivedStateOf { expanded && interaction.progress >= 0.999f } }
    when {
        collapsed -> CalendarWeekPager(ready, interaction, latestOnSelectDate)
        idle -> CalendarMonthPager(ready, interaction, list, latestOnSelectDate)
        else -> CalendarExpandingGrid(ready, list, { interaction.progress }, latestOnSelectDate)
    }
}

/**
 * The pager is held to one cell's height. Each slot turns its offset into a week index relative to
 * the current projection.
 */
@Composable
private fun CalendarWeekPager(
    ready: CalendarDayUiState.Ready,
    interaction: CalendarPanelInteraction,
    onSelectDate: (ScheduleDate) -> Unit,
) {
    CalendarPager(
        interaction = interaction,
        modifier = Modifier.height(CALENDAR_CELL_HEIGHT),
    ) { offset, pageModifier, decorative ->
        val page = interaction.pageIndex(offset, ready.projection)
        // Built once per projection and page. Page 0 returns the projection's own week, and other
        // pages are assembled in weekDays from the known days.
        val days = remember(ready.projection, page) { ready.weekDays(page) }
        CalendarWeekRow(
            days = days,
            selectedDate = ready.selectedDate,
            locale = ready.locale,
            onSelectDate = onSelectDate,
            modifier = pageModifier,
            decorative = decorative,
        )
    }
}

/**
 * Used only at rest in the expanded state. The pager's height follows a page drag only when a
 * neighbouring month has a different row count.
 */
@Composable
private fun CalendarMonthPager(
    ready: CalendarDayUiState.Ready,
    interaction: CalendarPanelInteraction,
    currentRows: List<List<CalendarMonthCellProjection>>,
    onSelectDate: (ScheduleDate) -> Unit,
) {
    // Neighbour row counts are keyed on the visible month's first date alone, so they are
    // recomputed when the month changes but not on other projection updates.
    val adjacentRowCounts =
        remember(ready.projection.visibleMonthFirstDate) {
            ready.adjacentMonthRowCount(-1) to ready.adjacentMonthRowCount(1)
        }
    val density = LocalDensity.current
    // The height only has to follow the drag when a neighbouring month has a different row count.
    val heightPx =
        if (
            adjacentRowCounts.first == currentRows.size &&
            adjacentRowCounts.second == currentRows.size
        ) {
            // With equal row counts on both sides, a null height lets CalendarPager use the
            // measured height of its pages.
            null
        } else {
            // Evaluated during layout with the page width in pixels. For example, a current month
            // of 5 rows is 292dp and a next month of 6 rows is 352dp; dragging halfway toward the
            // next month (offset −0.5 × width) gives 292 + 60 × 0.5 = 322dp.
            remember(interaction, ready, density, adjacentRowCounts, currentRows) {
                { pageWidth: Float ->
                    val targetPageIndex = interaction.pageShift(ready.projection)
                    // The resting row count follows the sign of the page shift: a shift into the
                    // previous month rests at its row count, a shift into the next month at that
                    // one's.
                    val restingRowCount =
                        when {
                            targetPageIndex < 0 -> adjacentRowCounts.first
                            targetPageIndex > 0 -> adjacentRowCounts.second
                            else -> currentRows.size
                        }
                    val restingHeight = gridHeightPx(density, restingRowCount)
                    val pageOffset = interaction.pageOffset
                    // Before the width is known, or with no drag offset, the height is simply the
                    // resting one.
                    if (pageWidth <= 0f || pageOffset == 0f) {
                        restingHeight
                    } else {
                        val movingRowCount =
                            if (pageOffset < 0f) adjacentRowCounts.second else adjacentRowCounts.first
                        val movingHeight = gridHeightPx(density, movingRowCount)
                        // The share of a page width dragged so far, clamped so an overshoot never
                        // takes the height past the neighbour's height.
                        val distance = (abs(pageOffset) / pageWidth).coerceIn(0f, 1f)
                        restingHeight + (movingHeight - restingHeight) * distance
                    }
                }
            }
        }
    // Each of the three slots gets its page index from the interaction, so the slot's content
    // matches the month it shows.
    CalendarPager(
        interaction = interaction,
        heightPx = heightPx,
    ) { pageOffset, pageModifier, decorative ->
        val pageIndex = interaction.pageIndex(pageOffset, ready.projection)
        val rowsForPage =
            remember(ready.projection, pageIndex) {
                // Slot 0 reuses the rows already cut in CalendarPanel. Other slots build their
                // rows through monthRows.
                if (pageIndex == 0) currentRows else ready.monthRows(pageIndex)
            }
        CalendarMonthRows(
            rows = rowsForPage,
            selectedDate = ready.selectedDate,
            locale = ready.locale,
            onSelectDate = onSelectDate,
            modifier = pageModifier,
            decorative = decorative,
        )
    }
}
/**
 * Lays out the previous, current and next pages side by side and shows the window of one page
 * width. Only the centre page is interactive and reachable by accessibility.
 */
@Composable
private fun CalendarPager(
    interaction: CalendarPanelInteraction,
    modifier: Modifier = Modifier,
    heightPx: ((Float) -> Float)? = null,
    page: @Composable (pageIndex: Int, modifier: Modifier, decorative: Boolean) -> Unit,
) {
    // Clipping hides the neighbouring pages that are laid out beyond the visible page width.
    BoxWithConstraints(modifier = modifier.fillMaxWidth().clipToBounds()) {
        val pageWidth = maxWidth
        val pageWidthPx = with(LocalDensity.current) { pageWidth.roundToPx() }
        // Each new width in whole pixels is passed to the interaction, so its paging works on the
        // same width this layout uses.
        LaunchedEffect(pageWidthPx) {
            applyCalendarPagerPageWidth(interaction, pageWidthPx)
        }
        // Measures the three pages side by side and shows one page width, shifted by the drag offset.
        val pagerLayoutModifier =
            remember(pageWidthPx, interaction, heightPx) {
                // Measures the row at exactly three page widths with unbounded height, reports one
                // page width and places the row at −width + offset. At 360px, offset 0 places it
                // at −360 and shows the middle page; offset −100 places it at −460 and reveals
                // 100px of the next page.
                Modifier.layout { measurable, _ ->
                    val threePageWidth = pageWidthPx * CALENDAR_PAGER_PAGE_COUNT
                    val triptych =
                        measurable.measure(
                            Constraints(
                                minWidth = threePageWidth,
                                maxWidth = threePageWidth,
                                minHeight = 0,
                                maxHeight = Constraints.Infinity,
                            ),
                        )
                    // A height function, when given, overrides the measured height. It is rounded
                    // to whole pixels and never negative.
                    val measuredHeight =
                        heightPx
                            ?.invoke(pageWidthPx.toFloat())
                            ?.roundToInt()
                            ?.coerceAtLeast(0)
                            ?: triptych.height
                    layout(pageWidthPx, measuredHeight) {
                        triptych.place(-pageWidthPx + interaction.pageOffset.roundToInt(), 0)
                    }
                }
            }
        Row(
            modifier = pagerLayoutModifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Neighbour pages get empty semantics and are composed as decorative, so their cells
            // add no clicks or test tags. The same date can appear on the centre page and on a
            // neighbour page.
            val pageModifier = Modifier.width(pageWidth)
            val adjacentPageModifier = pageModifier.clearAndSetSemantics {}
            page(-1, adjacentPageModifier, true)
            page(0, pageModifier, false)
            page(1, adjacentPageModifier, true)
        }
    }
}

/**
 * Labels come from the current week's projection, so the column order follows the week start the
 * projection uses.
 */
@Composable
private fun CalendarWeekdayHeader(ready: CalendarDayUiState.Ready) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                top = VelvitixSpacing.xSmall,
                bottom = VelvitixSpacing.small,
            )
            .height(CALENDAR_WEEKDAY_HEIGHT),
        horizontalArrangement = Arrangement.spacedBy(CALENDAR_COLUMN_SPACING),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label is remembered per date and locale. "ccc" is the standalone short weekday,
        // uppercased with the same locale.
        ready.projection.weekDays.forEach { day ->
            // Standalone abbreviated weekday name, e.g. "Mon"
            val label = remember(day.date, ready.locale) {
                DateTimeFormatter.ofPattern("ccc", ready.locale)
                    .format(day.date.toLocalDate())
            }
            // Each label gets weight 1 with the same column spacing as the day cells, so it sits
            // exactly above its column.
            Text(
                modifier = Modifier.weight(1f),
                text = label.uppercase(ready.locale),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Week cells are never marked as adjacent-month, so all of them show markers and load bars.
 */
@Composable
private fun CalendarWeekRow(
    days: List<CalendarDayProjection>,
    selectedDate: ScheduleDate,
    locale: Locale,
    onSelectDate: (ScheduleDate) -> Unit,
    modifier: Modifier = Modifier,
    decorative: Boolean = false,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(CALENDAR_COLUMN_SPACING),
        verticalAlignment = Alignment.Top,
    ) {
        // Each cell compares its date with the selected one; at most one cell in the week matches.
        days.forEach { day ->
            CalendarDayCell(
                projection = day,
                selected = day.date == selectedDate,
                adjacentMonth = false,
                locale = locale,
                onClick = { onSelectDate(day.date) },
                modifier = Modifier.weight(1f),
                decorative = decorative,
            )
        }
    }
}

/**
 * The row spacing here must equal CALENDAR_ROW_SPACING, because the row pitch used by the
 * expanding grid and by gridHeightPx assumes it.
 */
@Composable
private fun CalendarMonthRows(
    rows: List<List<CalendarMonthCellProjection>>,
    selectedDate: ScheduleDate,
    locale: Locale,
    onSelectDate: (ScheduleDate) -> Unit,
    modifier: Modifier = Modifier,
    decorative: Boolean = false,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(CALENDAR_ROW_SPACING),
        horizontalAlignment = Alignment.Start,
    ) {
        rows.forEach { week ->
            CalendarMonthRow(
                week = week,
                selectedDate = selectedDate,
                locale = locale,
                onSelectDate = onSelectDate,
                decorative = decorative,
            )
        }
    }
}

/**
 * A cell outside the visible month is drawn as adjacent-month: transparent background, dimmed
 * number and no markers.
 */
@Composable
private fun CalendarMonthRow(
    week: List<CalendarMonthCellProjection>,
    selectedDate: ScheduleDate,
    locale: Locale,
    onSelectDate: (ScheduleDate) -> Unit,
    decorative: Boolean = false,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(CALENDAR_COLUMN_SPACING),
        verticalAlignment = Alignment.Top,
    ) {
        week.forEach { cell ->
            CalendarDayCell(
                projection = cell.day,
                selected = cell.day.date == selectedDate,
                adjacentMonth = !cell.isInVisibleMonth,
                locale = locale,
                onClick = { onSelectDate(cell.day.date) },
                decorative = decorative,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Shown during expansion changes. It grows from one row to the full month while sliding so the
 * selected week stays visible.
 */
@Composable
private fun CalendarExpandingGrid(
    ready: CalendarDayUiState.Ready,
    rows: List<List<CalendarMonthCellProjection>>,
    progress: () -> Float,
    onSelectDate: (ScheduleDate) -> Unit,
) {
    // The row that contains the selected date. If the date is not in the grid, −1 becomes 0 and
    // the first row is used.
    val selectedRowIndex = remember(rows, ready.selectedDate) {
        rows.indexOfFirst { row ->
            row.any { it.day.date == ready.selectedDate }
        }.coerceAtLeast(0)
    }
    val density = LocalDensity.current
    val singleRowHeightPx = with(density) { CALENDAR_CELL_HEIGHT.toPx() }
    val rowHeightPx = with(density) { CALENDAR_ROW_HEIGHT.toPx() }

    Box(
        modifier = Modifier
            .testTag("calendar-first-reveal-grid")
            .fillMaxWidth()
            .clipToBounds()
            .layout { measurable, constraints ->
                val measured = measurable.measure(
                    constraints.copy(
                        minHeight = 0,
                        maxHeight = Constraints.Infinity,
                    ),
                )
                // Progress is clamped, so an overshooting animation never makes the height or
                // offset run past the two ends.
                val currentProgress = progress().coerceIn(0f, 1f)
                // Grows from one row to the full grid while the selected row slides into view.
                val height = (
                    singleRowHeightPx +
                        (measured.height - singleRowHeightPx) * currentProgress
                    )
                // At progress 0 the whole grid is moved up by the selected row's pitch. With row
                // index 3 and 120px pitch the offset is −360px at 0, −180px at 0.5 and 0 at 1. A
                // 6-row grid at density 2 grows from 104px to 704px, so it is 404px tall at 0.5.
                val offsetY = -rowHeightPx * selectedRowIndex * (1f - currentProgress)
                layout(measured.width, height.roundToInt().coerceAtLeast(0)) {
                    measured.place(0, offsetY.roundToInt())
                }
            },
    ) {
        // Cells here are not decorative, so they stay clickable. Taps still pass through the busy
        // check made in CalendarGrid.
        CalendarMonthRows(
            rows = rows,
            selectedDate = ready.selectedDate,
            locale = ready.locale,
            onSelectDate = onSelectDate,
        )
    }
}

/**
 * Reports taps, drag starts, pixel deltas and the release velocity. The pill's width and alpha
 * follow progress without a recomposition.
 */
@Composable
private fun CalendarExpansionHandle(
    expanded: Boolean,
    progress: () -> Float,
    onToggle: () -> Unit,
    onDragStart: () -> Unit,
    onDrag: (deltaY: Float) -> Unit,
    onDragEnd: (velocityY: Float) -> Unit,
) {
    // The label names the action from the committed level: expand when collapsed, collapse when
    // expanded.
    val expandCollapseLabel = stringResource(
        if (expanded) R.string.calendar_collapse_month else R.string.calendar_expand_month,
    )

    val indicatorColor = MaterialTheme.colorScheme.onSurfaceVariant

    // Coordinates of the hit box, so drag positions can be turned into root space. As the grid
    // grows, the handle itself moves under the finger, and local positions would shrink or reverse
    // the deltas.
    val coordsState = remember { mutableStateOf<LayoutCoordinates?>(null) }

    var lastRootY by remember { mutableFloatStateOf(0f) }

    // Updated-state holders let pointerInput(Unit) keep running for the handle's lifetime while
    // still calling the newest callbacks.
    val currentOnDragStart = rememberUpdatedState(onDragStart)

    val currentOnDrag = rememberUpdatedState(onDrag)

    val currentOnDragEnd = rememberUpdatedState(onDragEnd)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(CALENDAR_HANDLE_HEIGHT),
        contentAlignment = Alignment.Center,
    ) {
        // Tap and drag share one hit box: clickable handles taps and the pointerInput block
        // handles vertical drags.
        Box(
            modifier = Modifier
                .width(CALENDAR_HANDLE_HIT_WIDTH)
                .fillMaxHeight()
                .onGloballyPositioned { coordsState.value = it }
                .clickable(role = Role.Button, onClick = onToggle)
                .pointerInput(Unit) {
                    // A single tracker lives as long as the gesture block. It is reset at the
                    // start of each drag, so no samples leak from one drag into the next.
                    val velocityTracker = VelocityTracker()

                    // Vertical position in root coordinates, falling back to the local one before layout.
                    fun rootY(offset: Offset): Float =
                        coordsState.value?.localToRoot(offset)?.y ?: offset.y

                    // Consuming every change keeps the enclosing list from scrolling with the
                    // handle. A cancelled drag is released with velocity 0, so only its distance
                    // decides the level.
                    detectVerticalDragGestures(
                        onDragStart = { offset ->
                            velocityTracker.resetTracking()
                            lastRootY = rootY(offset)
                            currentOnDragStart.value.invoke()
                        },
                        onVerticalDrag = { change, _ ->
                            change.consume()
                            val current = rootY(change.position)
                            velocityTracker.addPosition(
                                change.uptimeMillis,
                                Offset(x = 0f, y = current),
                            )
                            currentOnDrag.value.invoke(current - lastRootY)
                            lastRootY = current
                        },
                        onDragEnd = { currentOnDragEnd.value.invoke(velocityTracker.calculateVelocity().y) },
                        onDragCancel = { currentOnDragEnd.value.invoke(0f) },
                    )
                }
                .semantics { contentDescription = expandCollapseLabel }
                .testTag("calendar-expansion-handle"),
            contentAlignment = Alignment.Center,
        ) {
            // Progress is read inside the layout and draw blocks, so a change in progress
            // re-measures and redraws the pill without recomposing the handle.
            Box(
                modifier = Modifier
                    .layout { measurable, constraints ->
                        val emphasis = handleEmphasis(progress())

                        val extraPx = (
                            CALENDAR_HANDLE_INDICATOR_GROWTH.toPx() * emphasis
                            ).roundToInt()

                        // For example, at density 2 and progress 0.25 the emphasis is 0.5, so the
                        // extra width is 4px and the pill is 88 + 4 = 92px wide.
                        val targetWidth = CALENDAR_HANDLE_INDICATOR_WIDTH.roundToPx() + extraPx

                        val placeable = measurable.measure(
                            constraints.copy(minWidth = targetWidth, maxWidth = targetWidth),
                        )

                        layout(placeable.width, placeable.height) { placeable.place(0, 0) }
                    }
                    .height(CALENDAR_HANDLE_INDICATOR_HEIGHT)
                    .drawBehind {
                        val emphasis = handleEmphasis(progress())

                        // The alpha rises from 0.32 to 0.40 as the emphasis goes from 0 to 1.
                        val color = indicatorColor.copy(alpha = CALENDAR_HANDLE_ALPHA + CALENDAR_HANDLE_ALPHA_GROWTH * emphasis)

                        // A corner radius of half the height turns the rectangle into a pill.
                        val pillRadius = size.height / 2f

                        drawRoundRect(
                            color = color,
                            cornerRadius = CornerRadius(pillRadius, pillRadius),
                        )
                    },
            )
        }
    }
}

// Emphasis of the expansion handle: 1 at the midpoint of the progress, falling to 0 at both ends.
private fun handleEmphasis(progress: Float): Float {
    // Clamping keeps an overshooting progress from producing negative emphasis.
    val clamped = progress.coerceIn(0f, 1f)
    // Examples: 0.25 or 0.75 gives 0.5, and 0.5 gives 1.
    return 1f - abs(clamped - 0.5f) * 2f
}


/**
 * Used by both the week and the month rows. Decorative cells on neighbour pages draw the same way
 * but take no clicks, semantics or tags.
 */
@Composable
private fun CalendarDayCell(
    projection: CalendarDayProjection,
    selected: Boolean,
    adjacentMonth: Boolean,
    locale: Locale,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    decorative: Boolean = false,
) {
    // The description is rebuilt on every composition, but its date text is remembered per date
    // and locale in calendarDayDescription.
    val description = calendarDayDescription(projection, selected, adjacentMonth, locale)
    val backgroundColor = dayBackgroundColor(projection, adjacentMonth)
    // A null load becomes 0 and draws no bar; values outside 0 to 1 are clamped.
    val loadFraction = projection.loadFraction?.toFloat()?.coerceIn(0f, 1f) ?: 0f
    val primary = MaterialTheme.colorScheme.primary
    val isToday = projection.isToday
    // Days without a configured schedule get a dashed outline, but only in the visible month.
    val unconfigured =
        !adjacentMonth && projection.availability?.state == DayAvailabilityState.UNCONFIGURED
    val outline = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.28f)
    // The draw lambda is remembered on every value it reads. Layers are painted in order:
    // background, load bar, today tint, selected tint, dashed outline, so later layers cover
    // earlier ones.
    val drawing =
        remember<DrawScope.() -> Unit>(
            backgroundColor,
            adjacentMonth,
            loadFraction,
            primary,
            projection,
            selected,
            unconfigured,
            outline,
        ) {
            {
                drawRect(backgroundColor)
                // For example, a 104px cell with load 0.5 gets a 52px bar starting at y 52.
                if (!adjacentMonth && loadFraction > 0f) {
                    // Load bar fills the cell from the bottom up.
                    val height = size.height * loadFraction
                    drawRect(
                        color = primary.copy(alpha = CALENDAR_DAY_LOAD_ALPHA),
                        topLeft = Offset(0f, size.height - height),
                        size = Size(size.width, height),
                    )
                }
                // The today tint is skipped for adjacent-month cells, which match the transparent
                // background those cells get.
                if (!adjacentMonth && projection.isToday) {
                    drawRect(primary.copy(alpha = CALENDAR_DAY_TODAY_ALPHA))
                }
                if (selected) {
                    drawRect(primary.copy(alpha = CALENDAR_DAY_SELECTED_ALPHA))
                }
                if (unconfigured) {
                    // The outline is inset by half the stroke, so the whole line lies inside the
                    // clip. The radius is reduced by the same amount, so the dashes follow the
                    // clipped corner.
                    val stroke = CALENDAR_DAY_OUTLINE_WIDTH.toPx()
                    val dash = CALENDAR_DAY_OUTLINE_DASH.toPx()
                    val radius = CALENDAR_DAY_CORNER_RADIUS.toPx()
                    drawRoundRect(
                        color = outline,
                        topLeft = Offset(stroke / 2f, stroke / 2f),
                        size = Size(size.width - stroke, size.height - stroke),
                        cornerRadius = CornerRadius(radius - stroke / 2f, radius - stroke / 2f),
                        style =
                            Stroke(
                                width = stroke,
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash, dash)),
                            ),
                    )
                }
            }
        }
    // The clip comes before drawBehind, so every fill layer gets the rounded corners.
    val baseModifier =
        modifier
            .height(CALENDAR_CELL_HEIGHT)
            .clip(RoundedCornerShape(CALENDAR_DAY_CORNER_RADIUS))
            .drawBehind(drawing)
    // Decorative cells drop the click, semantics and test tag. Otherwise a date shown on both the
    // centre and a neighbour page would produce two nodes with the same tag.
    val semanticsAndClick =
        if (decorative) {
            Modifier
        } else {
            // No ripple or indication is shown; the selected tint and the number circle are the
            // only visible feedback.
            Modifier
                .clickable(
                    interactionSource = null,
                    indication = null,
                    role = Role.Button,
                    onClick = onClick,
                ).semantics(mergeDescendants = true) {
                    this.selected = selected
                    contentDescription = description
                }.testTag("calendar-day-${projection.date.canonicalValue}")
        }
    Box(
        modifier = baseModifier.then(semanticsAndClick),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(CALENDAR_DAY_CONTENT_SPACING),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier =
                    Modifier
                        .size(CALENDAR_DAY_NUMBER_SIZE)
                        .then(
                            if (selected) {
                                Modifier
                                    .background(MaterialTheme.colorScheme.primary, CircleShape)
                            } else {
                                Modifier
                            },
                        ),
                contentAlignment = Alignment.Center,
            ) {
                // Text colour priority is selected, then adjacent month, then today, then the
                // default.
                Text(
                    text = projection.date.day.toString(),
                    style = MaterialTheme.typography.bodyMedium,
                    color =
                        when {
                            selected -> MaterialTheme.colorScheme.onPrimary
                            adjacentMonth -> {
                                MaterialTheme.colorScheme.onSurfaceVariant
                                    .copy(alpha = 0.45f)
                            }

                            isToday -> MaterialTheme.colorScheme.primary
                            else -> MaterialTheme.colorScheme.onSurface
                        },
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
            // Adjacent-month cells keep the empty marker row, so their number lines up with
            // in-month cells.
            CalendarMarkers(
                projection = projection,
                selected = selected,
                showsMarkers = !adjacentMonth,
            )
        }
    }
}

/**
 * Draws up to the projection's visible markers as 5dp dots, followed by an overflow count pill
 * when markers were left out.
 */
@Composable
private fun CalendarMarkers(
    projection: CalendarDayProjection,
    selected: Boolean,
    showsMarkers: Boolean
) {
    Row(
        modifier = Modifier.height(CALENDAR_MARKER_ROW_HEIGHT),
        horizontalArrangement = Arrangement.spacedBy(CALENDAR_MARKER_SPACING),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (showsMarkers) {
            // Each dot's colour comes from markerColor: events use the fixed event colour and
            // appointments use their status colour.
            projection.markers.visible.forEach { marker ->
                Box(
                    modifier = Modifier
                        .size(CALENDAR_MARKER_SIZE)
                        .background(
                            color = markerColor(marker),
                            shape = CircleShape
                        )
                )
            }
        }
        // The pill switches to colours built from onPrimary when the day is selected.
        if (showsMarkers && projection.markers.overflowCount > 0) {
            val label = stringResource(
                R.string.calendar_marker_overflow,
                projection.markers.overflowCount
            )
            val colors = MaterialTheme.colorScheme
            Text(
                text = label,
                modifier = Modifier
                    .background(
                        color = if (selected) {
                            colors.onPrimary.copy(alpha = 0.22f)
                        } else {
                            colors.surfaceContainerHighest
                        },
                        shape = CircleShape
                    )
                    .padding(horizontal = 4.dp, vertical = 1.dp),
                color = if (selected) {
                    colors.onPrimary
                } else {
                    colors.onSurfaceVariant
                },
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Items are emitted in a fixed order: ledger status, settings warning, free time, then either the
 * appointment and event rows or the empty card. Slot positions count only the free-time entry and
 * what follows it.
 */
private fun LazyListScope.calendarAgenda(
    state: CalendarDayUiState.Ready,
    onRetrySharedSettings: () -> Unit,
    onOpenWorkSchedule: () -> Unit,
    onEditDay: () -> Unit,
    onCreateAppointment: () -> Unit,
    onCreateAppointmentAt: (Instant) -> Unit,
    appointmentCallbacks: CalendarAppointmentCallbacks,
    onOpenEvent: (UUID) -> Unit
) {
    // The ledger card shows while refreshing, after a read failure, or while no ledger is
    // available yet.
    if (state.isLedgerRefreshing || state.hasLedgerReadFailure || !state.isLedgerAvailable) {
        item(key = "calendar-ledger-status") {
            CalendarLedgerStatusCard(
                isAvailable = state.isLedgerAvailable,
                isRefreshing = state.isLedgerRefreshing,
                hasFailure = state.hasLedgerReadFailure,
                onRetry = onRetrySharedSettings
            )
        }
    }
    // The settings warning appears only after a read failure. Whether a snapshot exists picks its
    // wording.
    if (state.hasSharedSettingsReadFailure) {
        item(key = "calendar-settings-warning") {
            CalendarSettingsWarning(
                hasSnapshot = state.isPackageSettingAvailable,
                onRetry = onRetrySharedSettings
            )
        }
    }
    val availability = state.projection.selectedDay.availability
    val items = state.projection.selectedDay.agenda
    // The free-time card takes one slot, and the items take at least one, because the empty card
    // stands in for none. With availability and 3 items the count is 4: free time at 0 and rows at
    // 1 to 3. With neither, the count is 1 and the empty card is at 0.
    val timelineEntryCount = availability?.let { 1 } ?: 0
    val agendaEntryCount = timelineEntryCount + max(items.size, 1)
    // The free-time card is always the first slot; calendarAgendaFreeTimeItem relies on that and
    // passes index 0.
    if (availability != null) {
        calendarAgendaFreeTimeItem(
            availability = availability,
            ready = state,
            onOpenWorkSchedule = onOpenWorkSchedule,
            onEditDay = onEditDay,
            onCreateAppointmentAt = onCreateAppointmentAt,
            count = agendaEntryCount,
        )
    }
    // The empty card takes the slot right after the free-time card, or slot 0 when there is no
    // availability.
    if (items.isEmpty()) {
        calendarAgendaEmptyItem(
            ready = state,
            onCreateAppointment = onCreateAppointment,
            index = timelineEntryCount,
            count = agendaEntryCount,
        )
    } else {
        // Keys come from stableId, so rows keep their state when items are inserted or reordered.
        // Compose requires these keys to be unique within the list.
        items(
            count = items.size,
            key = { index -> calendarAgendaKey(index, items[index]) }
        ) { index ->
            val item = items[index]
            // Row slots are shifted by the free-time entry so that first, middle and last
            // positions cover the whole timeline.
            val slot = CalendarAgendaSlot.at(
                index = timelineEntryCount + index,
                count = agendaEntryCount
            )
            // Package billing is allowed when client packages are on, or when the appointment
            // already refers to a planned package or package usage. Such an appointment keeps its
            // package options even with the feature off.
            when (item) {
                is CalendarAgendaItemProjection.AppointmentItem -> CalendarAppointmentRow(
                    context = item.context,
                    locale = state.locale,
                    zoneId = state.displayZoneId,
                    is24Hour = state.is24Hour,
                    selectedDate = state.selectedDate,
                    displayToday = state.projection.displayToday,
                    now = state.now,
                    actionsEnabled = state.areAppointmentActionsEnabled,
                    allowsPackageBilling = state.areClientPackagesEnabled ||
                        item.context.plannedPackage != null ||
                        item.context.packageUsage != null,
                    areRegularAppointmentsEnabled = state.areRegularAppointmentsEnabled,
                    callbacks = appointmentCallbacks,
                    slot = slot
                )
                is CalendarAgendaItemProjection.EventItem -> CalendarEventRow(
                    item = item,
                    locale = state.locale,
                    zoneId = state.displayZoneId,
                    is24Hour = state.is24Hour,
                    onClick = remember(onOpenEvent, item) {
                        { onOpenEvent(item.id) }
                    },
                    slot = slot
                )
            }
        }
    }
}

/**
 * Added without a key, so Compose keys it by its position. Free-time chips are formatted in the
 * schedule zone, while appointment and event rows use the display zone.
 */
internal fun LazyListScope.calendarAgendaFreeTimeItem(
    availability: DayAvailability,
    ready: CalendarDayUiState.Ready,
    onOpenWorkSchedule: () -> Unit,
    onEditDay: () -> Unit,
    onCreateAppointmentAt: (Instant) -> Unit,
    count: Int,
) {
    item {
        CalendarFreeTimeCard(
            availability = availability,
            canEdit = ready.canEditSelectedDay,
            zoneId = ready.scheduleZoneId,
            locale = ready.locale,
            is24Hour = ready.is24Hour,
            onOpenWorkSchedule = onOpenWorkSchedule,
            onEditDay = onEditDay,
            onCreateAppointmentAt = onCreateAppointmentAt,
            slot = CalendarAgendaSlot.at(0, count),
        )
    }
}

/**
 * Also added without a key. Its button is enabled under the same package-setting condition as the
 * header's new-appointment action.
 */
internal fun LazyListScope.calendarAgendaEmptyItem(
    ready: CalendarDayUiState.Ready,
    onCreateAppointment: () -> Unit,
    index: Int,
    count: Int,
) {
    item {
        CalendarEmptyAgenda(
            ready.isPackageSettingAvailable,
            onCreateAppointment,
            CalendarAgendaSlot.at(index, count),
        )
    }
}

/**
 * The key is only the item's stableId, and the index does not enter it. Every appointment and
 * event of one day must therefore have a distinct stableId, and no stableId may equal
 * "calendar-panel" or the status item keys.
 */
internal fun calendarAgendaKey(
    index: Int,
    item: CalendarAgendaItemProjection,
): Any = item.stableId

/**
 * Every slot gets its top spacing. Only slots that show a divider also get the draw step, and the
 * remembered lambda is keyed on the separator colour alone.
 */
@Composable
internal fun Modifier.calendarAgendaSlot(slot: CalendarAgendaSlot): Modifier {
    val topSpacingModifier = padding(top = slot.topSpacing)
    // Without a divider, the modifier is just the padding, and no draw lambda is remembered.
    if (!slot.showsDivider) {
        return topSpacingModifier
    }

    val separatorColor = MaterialTheme.velvitixCalendarColors.separator
    val dividerInset = VelvitixSpacing.large

    // Draws a horizontal divider along the top edge, inset on both sides.
    val drawDivider: ContentDrawScope.() -> Unit = remember(separatorColor) {
        {
            // The divider is drawn after the content, so it lies on top. Because the draw follows
            // the padding, its y 0 is the row's top edge below the spacing. The line is centred at
            // half its thickness, for example y 1.5 for 3px, so it stays inside the row.
            drawContent()
            val thicknessPx = CALENDAR_AGENDA_DIVIDER_THICKNESS.toPx()
            val inset = dividerInset.toPx()
            drawLine(
                color = separatorColor,
                start = Offset(inset, thicknessPx / 2f),
                end = Offset(size.width - inset, thicknessPx / 2f),
                strokeWidth = thicknessPx,
            )
        }
    }

    return topSpacingModifier
        .drawWithContent(drawDivider)
}

/**
 * Tapping a free interval asks for a new appointment at that interval's start. The remaining
 * arguments pass straight into the card content.
 */
@Composable
private fun CalendarFreeTimeCard(
    availability: DayAvailability,
    canEdit: Boolean,
    zoneId: ZoneId,
    locale: Locale,
    is24Hour: Boolean,
    onOpenWorkSchedule: () -> Unit,
    onEditDay: () -> Unit,
    onCreateAppointmentAt: (Instant) -> Unit,
    slot: CalendarAgendaSlot,
) {
    // One time formatter per locale and clock style, shared by every chip in the card.
    val timeFormatter = remember(locale, is24Hour) {
        systemTimeOfDayFormat(
            locale = locale,
            is24Hour = is24Hour,
        ).formatter()
    }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .calendarAgendaSlot(slot),
        shape = slot.shape,
        color = MaterialTheme.colorScheme.surface,
    ) {
        CalendarFreeTimeCardContent(
            availability = availability,
            canEditDay = canEdit,
            onEditDay = onEditDay,
            onScheduleClick = onOpenWorkSchedule,
            onFreeIntervalClick = { interval -> onCreateAppointmentAt(interval.start) },
            formatter = timeFormatter,
            zone = zoneId,
        )
    }
}

/**
 * Shows one of five layouts chosen by availability state. Only the available state lists free
 * intervals, and only the three status states and the available state can offer the edit-day
 * button.
 */
@Composable
private fun CalendarFreeTimeCardContent(
    availability: DayAvailability,
    canEditDay: Boolean,
    onEditDay: () -> Unit,
    onScheduleClick: () -> Unit,
    onFreeIntervalClick: (InstantInterval) -> Unit,
    formatter: DateTimeFormatter,
    zone: ZoneId,
) {
    Surface {
        Column(
            modifier = Modifier.padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.small),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The when lists every DayAvailabilityState used here; the unconfigured case links to
            // the work schedule instead of offering day editing.
            when (availability.state) {
                DayAvailabilityState.UNCONFIGURED -> Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_calendar_warning),
                        contentDescription = null,
                        modifier = Modifier.size(CALENDAR_AVAILABILITY_ICON_SIZE),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        text = stringResource(R.string.calendar_schedule_unconfigured_compact),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Shares its test tag with CalendarEditDayButton. This branch never shows that
                    // button, so only one node carries the tag at a time.
                    TextButton(
                        onClick = onScheduleClick,
                        modifier = Modifier.testTag("calendar-day-schedule-action"),
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.ic_chevron_right),
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = MaterialTheme.colorScheme.primary,
                            )
                            Text(stringResource(R.string.calendar_configure_schedule_compact))
                        }
                    }
                }
                DayAvailabilityState.DAY_OFF -> CalendarAvailabilityStatus(
                    title = stringResource(R.string.calendar_day_off),
                    iconRes = R.drawable.ic_moon_zzz,
                    canEdit = canEditDay,
                    onEditDay = onEditDay,
                )
                DayAvailabilityState.FINISHED -> CalendarAvailabilityStatus(
                    title = stringResource(R.string.calendar_workday_finished),
                    iconRes = R.drawable.ic_check_circle,
                    canEdit = canEditDay,
                    onEditDay = onEditDay,
                )
                DayAvailabilityState.FULLY_BOOKED -> CalendarAvailabilityStatus(
                    title = stringResource(R.string.calendar_fully_booked),
                    iconRes = R.drawable.ic_calendar_badge_minus,
                    canEdit = canEditDay,
                    onEditDay = onEditDay,
                )
                DayAvailabilityState.AVAILABLE -> Row(verticalAlignment = Alignment.CenterVertically) {
                    // The offscreen layer lets DstIn mask only this row's own pixels. The gradient
                    // runs from opaque at width − 22dp to transparent at the right edge. The fade
                    // comes before horizontalScroll in the chain, so it stays fixed to the visible
                    // window while the chips scroll under it.
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                            .drawWithContent {
                                drawContent()
                                // Fade out the trailing edge of the scrollable chip row
                                val fadeWidth = FREE_TIME_TRAILING_FADE_WIDTH.toPx()
                                drawRect(
                                    brush = Brush.horizontalGradient(
                                        colors = listOf(Color.Black, Color.Transparent),
                                        startX = size.width - fadeWidth,
                                        endX = size.width,
                                    ),
                                    blendMode = BlendMode.DstIn,
                                )
                            }
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each chip reads as start–end in the schedule zone, joined by an en dash.
                        // Its index goes into the test tag.
                        availability.freeIntervals.forEachIndexed { index, interval ->
                            val label = formatter.format(interval.start.atZone(zone)) +
                                "\u2013" +
                                formatter.format(interval.endExclusive.atZone(zone))
                            // The screen reader hears this wrapped label instead of the bare time
                            // range.
                            val chipAccessibilityLabel = stringResource(
                                R.string.calendar_free_time_chip_description,
                                label,
                            )
                            // The chip's inner text semantics are replaced by the description.
                            // minimumInteractiveComponentSize enlarges the touch target around the
                            // smaller pill.
                            Box(modifier = Modifier
                                .clickable(
                                    role = Role.Button,
                                    onClick = { onFreeIntervalClick(interval) },
                                )
                                .testTag("calendar-free-time-$index")
                                .clearAndSetSemantics {
                                    contentDescription = chipAccessibilityLabel
                                }
                                .minimumInteractiveComponentSize(), contentAlignment = Alignment.Center) {
                                Surface(
                                    shape = CircleShape,
                                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                                ) {
                                    Text(
                                        text = label,
                                        modifier = Modifier.padding(horizontal = VelvitixSpacing.medium, vertical = 6.dp),
                                        style = MaterialTheme.typography.bodySmall,
                                        fontWeight = FontWeight.Medium,
                                        color = MaterialTheme.colorScheme.primary,
                                    )
                                }
                            }
                        }
                        // The trailing spacer equals the fade width, so the last chip can scroll
                        // out of the faded band.
                        Spacer(Modifier.width(FREE_TIME_TRAILING_FADE_WIDTH))
                    }
                    // The edit button sits outside the scrolling row and the fade, so it stays
                    // fully visible.
                    if (canEditDay) {
                        CalendarEditDayButton(onEditDay)
                    }
                }
            }
        }
    }
}

/**
 * The icon is decorative, and the title fills the space between the icon and the optional edit
 * button.
 */
@Composable
private fun CalendarAvailabilityStatus(title: String, @DrawableRes iconRes: Int, canEdit: Boolean, onEditDay: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(CALENDAR_AVAILABILITY_ICON_SIZE),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.width(VelvitixSpacing.small))
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        if (canEdit) {
            CalendarEditDayButton(onEditDay)
        }
    }
}

/**
 * The 44dp button holds a 26dp icon with its own description. Its test tag is also used by the
 * work schedule button in the unconfigured layout.
 */
@Composable
internal fun CalendarEditDayButton(onEditDay: () -> Unit) {
    IconButton(
        onClick = onEditDay,
        modifier =
            Modifier
                .size(CALENDAR_EDIT_DAY_BUTTON_SIZE)
                .testTag("calendar-day-schedule-action")
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_calendar_badge_clock),
            contentDescription = stringResource(R.string.calendar_edit_selected_day),
            modifier = Modifier.size(CALENDAR_EDIT_DAY_ICON_SIZE),
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}

/**
 * The slot modifier supplies top spacing and the divider, while the slot's shape rounds the
 * surface.
 */
@Composable
private fun CalendarEmptyAgenda(enabled: Boolean, onCreateAppointment: () -> Unit, slot: CalendarAgendaSlot) {
    Surface(
        modifier = Modifier.fillMaxWidth().calendarAgendaSlot(slot).testTag("calendar-empty-agenda"),
        shape = slot.shape,
        color = MaterialTheme.colorScheme.surface
    ) {
        AppointmentScheduleEmptyStateCard(
            title = stringResource(R.string.calendar_empty_title),
            description = stringResource(R.string.calendar_empty_detail),
            actionTitle = stringResource(R.string.calendar_new_appointment),
            heroIcon = AppointmentScheduleEmptyState.CALENDAR_BADGE_PLUS_HERO,
            actionIcon = VelvitixPrimaryButtonDefaults.CALENDAR_BADGE_PLUS,
            actionTestTag = "calendar-empty-new-appointment",
            onAction = onCreateAppointment,
            modifier = Modifier.padding(horizontal = CALENDAR_AGENDA_ROW_HORIZONTAL_INSET, vertical = CALENDAR_AGENDA_ROW_VERTICAL_INSET),
            actionEnabled = enabled
        )
    }
}

@Composable
private fun CalendarSettingsWarning(hasSnapshot: Boolean, onRetry: () -> Unit) {
    // The warning sits outside the slot system: it has its own shape and top padding and never
    // draws a divider.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(top = VelvitixSpacing.small).testTag("calendar-settings-warning"),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.errorContainer
    ) {
        // With settings read before the failure the warning says they may be stale; otherwise it
        // says they could not be read.
        CalendarSettingsWarningContent(isStale = hasSnapshot, onRetry = onRetry)
    }
}

/**
 * One appointment of the day agenda as the agenda list calls it: derives the marker sentence, the
 * status and package badges and the action projection, then draws the row below in its slot.
 */
@Composable
private fun CalendarAppointmentRow(
    context: CalendarAppointmentAgendaContext,
    locale: Locale,
    zoneId: ZoneId,
    is24Hour: Boolean,
    selectedDate: ScheduleDate,
    displayToday: ScheduleDate,
    now: Instant,
    actionsEnabled: Boolean,
    allowsPackageBilling: Boolean,
    areRegularAppointmentsEnabled: Boolean,
    callbacks: CalendarAppointmentCallbacks,
    slot: CalendarAgendaSlot,
) {
    // All times below compare instants, so the status markers do not depend on the display zone.
    val appointment = context.appointment
    val timeFormatter = remember(locale, is24Hour) { systemTimeOfDayFormat(locale, is24Hour).formatter() }
    val amountFormatter = remember(locale) { RubleAmountFormatter(locale) }
    // The action projection is recomputed whenever now changes, so actions that depend on time
    // stay current with the clock.
    val projection = remember(context, now, areRegularAppointmentsEnabled) {
        CalendarAppointmentActionProjector.project(context, now, areRegularAppointmentsEnabled)
    }
    // End is exclusive: at exactly endsAt a confirmed appointment has ended, never in progress.
    val isEnded = appointment.status == AppointmentStatus.CONFIRMED && appointment.endsAt <= now
    // For example, with a confirmed 10:00–11:00 appointment, at 10:00 it is in progress and at
    // 11:00 it has ended.
    val isInProgress = appointment.status == AppointmentStatus.CONFIRMED &&
        appointment.startsAt <= now && now < appointment.endsAt
    // Priority is ended, then current, then the time remaining. The remaining sentence appears
    // only on today's date, for an upcoming requested or confirmed appointment. Completed and
    // cancelled appointments get no marker.
    val markerText = when {
        isEnded -> stringResource(R.string.calendar_status_ended_relative, calendarElapsedText(appointment.endsAt, now))
        isInProgress -> stringResource(R.string.calendar_status_current)
        selectedDate == displayToday && appointment.startsAt > now &&
            (appointment.status == AppointmentStatus.REQUESTED || appointment.status == AppointmentStatus.CONFIRMED) ->
            calendarRemainingSentence(appointment.startsAt, now)
        else -> null
    }
    // The when covers every status, so a new status value makes this stop compiling until a colour
    // is chosen.
    val statusColor = when (appointment.status) {
        AppointmentStatus.REQUESTED -> MaterialTheme.velvitixStatusColors.warning.accent
        AppointmentStatus.CONFIRMED -> MaterialTheme.colorScheme.onSurfaceVariant
        AppointmentStatus.COMPLETED -> MaterialTheme.velvitixStatusColors.success.accent
        AppointmentStatus.CANCELLED -> MaterialTheme.velvitixStatusColors.neutral.accent
    }
    // A written-off package wins over a planned one; label, colour and icon follow the same test.
    val writtenOffTitle = context.writtenOffPackage?.title
    // The surface takes its top spacing, divider and shape from the slot.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .calendarAgendaSlot(slot),
        shape = slot.shape,
        color = MaterialTheme.colorScheme.surface,
    ) {
        // isEnded serves both as the marker highlight and, through the flow row, as the
        // missing-price warning flag. The secondary enable flag is the package-billing permission,
        // which the edit action forwards.
        CalendarAppointmentRow(
            markerText = markerText,
            isMarkerHighlighted = isEnded,
            appointment = appointment,
            context = context,
            callbacks = callbacks,
            projection = projection,
            showActions = projection.promotedAction != null || projection.showsMenu,
            isPrimaryActionEnabled = actionsEnabled,
            isSecondaryActionEnabled = allowsPackageBilling,
            timeFormatter = timeFormatter,
            zoneId = zoneId,
            statusLabel = stringResource(appointment.status.labelResource()),
            detailLabel = writtenOffTitle ?: context.plannedPackage?.title,
            statusColor = statusColor,
            detailColor = if (writtenOffTitle != null) {
                MaterialTheme.velvitixStatusColors.success.accent
            } else {
                MaterialTheme.colorScheme.primary
            },
            detailIconRes = if (writtenOffTitle != null) R.drawable.ic_ticket_filled else R.drawable.ic_ticket,
            amountFormatter = amountFormatter,
        )
    }
}

/**
 * Lays out the marker line above a tappable row, with the action bar overlaid on the row's top-end
 * corner. The row reads the bar's measured width back as end padding.
 */
@Composable
private fun CalendarAppointmentRow(
    markerText: String?,
    isMarkerHighlighted: Boolean,
    appointment: Appointment,
    context: CalendarAppointmentAgendaContext,
    callbacks: CalendarAppointmentCallbacks,
    projection: CalendarAppointmentActionProjection,
    showActions: Boolean,
    isPrimaryActionEnabled: Boolean,
    isSecondaryActionEnabled: Boolean,
    timeFormatter: DateTimeFormatter,
    zoneId: ZoneId,
    statusLabel: String?,
    detailLabel: String?,
    statusColor: Color,
    detailColor: Color,
    detailIconRes: Int,
    amountFormatter: RubleAmountFormatter,
) {
    // Whether the row's action menu is open. This state is local to the row.
    var isExpanded by remember { mutableStateOf(false) }
    // The action bar's width in pixels, reported by onSizeChanged. It is 0 on the first
    // composition until the bar has been measured.
    var actionBarWidthPx by remember { mutableIntStateOf(0) }
    // The texts keep clear of the action bar laid over the row's top-end corner.
    val contentEndPadding = if (showActions) with(LocalDensity.current) { actionBarWidthPx.toDp() } else 0.dp

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        markerText?.let {
            // The marker is hidden from accessibility; its text is read as part of the row below.
            CalendarAppointmentMarker(
                it,
                isMarkerHighlighted,
                Modifier
                    .padding(
                        start = VelvitixSpacing.large,
                        top = VelvitixSpacing.medium,
                        end = VelvitixSpacing.large,
                    )
                    .clearAndSetSemantics {},
            )
        }
        Box {
            // The row opens the appointment. Its merged semantics add the marker text, since the
            // marker line itself is hidden. Top padding is dropped when a marker is shown, because
            // the marker already supplies it. Cancelled rows are drawn at 0.68 alpha.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClickLabel = stringResource(R.string.calendar_open_appointment),
                        role = Role.Button,
                        onClick = { callbacks.onOpen(appointment.id) },
                    )
                    .semantics(mergeDescendants = true) {
                        if (markerText != null) {
                            text = AnnotatedString(markerText)
                        }
                    }
                    .testTag("calendar-appointment-${appointment.id}")
                    .padding(
                        start = VelvitixSpacing.large,
                        top = if (markerText == null) VelvitixSpacing.medium else 0.dp,
                        end = VelvitixSpacing.large,
                        bottom = VelvitixSpacing.medium,
                    )
                    .alpha(if (appointment.status == AppointmentStatus.CANCELLED) 0.68f else 1f),
                horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The time column shows start and end in the display zone plus the duration title.
                AppointmentRowTimeColumn(
                    timeFormatter.format(appointment.startsAt.atZone(zoneId)),
                    timeFormatter.format(appointment.endsAt.atZone(zoneId)),
                    AppointmentDurationText.title(appointment.durationMinutes),
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    // Without a client, a fixed unknown-client string is shown, and both text
                    // lines stop short of the action bar.
                    Text(
                        text = context.client?.name ?: stringResource(R.string.calendar_unknown_client),
                        modifier = Modifier.padding(end = contentEndPadding),
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    appointment.serviceName?.let { serviceName ->
                        Text(
                            text = serviceName,
                            modifier = Modifier.padding(end = contentEndPadding),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Badges wrap onto extra lines when the row is narrow, and the end padding
                    // keeps the first line clear of the actions.
                    FlowRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(end = contentEndPadding),
                        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        CalendarAppointmentFlowRowContent(
                            appointment,
                            statusLabel,
                            detailLabel,
                            isMarkerHighlighted,
                            context,
                            statusColor,
                            detailColor,
                            detailIconRes,
                            amountFormatter,
                        )
                    }
                }
            }
            // The bar is drawn over the row's top-end corner, not inside the row, which is why the
            // texts reserve its width.
            if (showActions) {
                CalendarAppointmentActionBar(
                    context,
                    projection,
                    isPrimaryActionEnabled,
                    isSecondaryActionEnabled,
                    isExpanded,
                    { isExpanded = it },
                    callbacks,
                    { actionBarWidthPx = it },
                    Modifier.align(Alignment.TopEnd),
                )
            }
        }
    }
}

// Badges shown in the flow row of an appointment in the day agenda.
@Composable
private fun FlowRowScope.CalendarAppointmentFlowRowContent(
    appointment: Appointment,
    statusLabel: String?,
    detailLabel: String?,
    warnMissingPrice: Boolean,
    context: CalendarAppointmentAgendaContext,
    statusColor: Color,
    detailColor: Color,
    detailIconRes: Int,
    formatter: RubleAmountFormatter,
) {
    // Badges appear in a fixed order: series, status, package, price, missing price, note,
    // archived client.
    if (appointment.seriesId != null) {
        AppointmentSeriesBadge()
    }
    // Confirmed is the normal state and gets no status badge.
    if (appointment.status != AppointmentStatus.CONFIRMED && statusLabel != null) {
        CalendarAppointmentMetaBadge(title = statusLabel, color = statusColor)
    }
    if (detailLabel != null) {
        CalendarAppointmentMetaBadge(
            title = detailLabel,
            color = detailColor,
            iconRes = detailIconRes,
        )
    }
    // The price badge appears whenever a price exists and shows whether the appointment is fully
    // paid.
    appointment.priceMinor?.let { priceMinor ->
        CalendarAppointmentPriceBadge(
            amountMinor = priceMinor,
            isFullyPaid = context.isFullyPaid,
            formatter = formatter,
        )
    }
    // The missing-price warning needs an ended appointment with no price and no package label.
    if (warnMissingPrice && appointment.priceMinor == null && detailLabel == null) {
        CalendarAppointmentMetaBadge(
            title = stringResource(R.string.calendar_missing_price),
            color = MaterialTheme.velvitixStatusColors.warning.accent,
            iconRes = R.drawable.ic_payment_circle,
        )
    }
    // A note is shown as a single ellipsized badge line.
    appointment.note?.let { noteText ->
        CalendarAppointmentMetaBadge(
            title = noteText,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            iconRes = R.drawable.ic_note,
        )
    }
    // The archived-client badge appears only when the client exists and has an archive timestamp.
    if (context.client?.archivedAt != null) {
        CalendarAppointmentMetaBadge(
            title = stringResource(R.string.calendar_client_archived),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            iconRes = R.drawable.ic_archive,
        )
    }
}

/**
 * The warning form, with error colour and alert icon, marks an ended appointment. Otherwise a
 * clock icon in the primary colour is used.
 */
@Composable
private fun CalendarAppointmentMarker(
    title: String,
    isWarning: Boolean,
    modifier: Modifier = Modifier,
) {
    // Icon and text share this colour, and the text may take two lines before it ellipsizes.
    val color = if (isWarning) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(if (isWarning) R.drawable.ic_alert_circle else R.drawable.ic_clock),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = color,
        )
        Text(
            text = title,
            color = color,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * With a description, the badge's visible text is replaced in semantics by that description; the
 * price badge uses this. The fill is the text colour at CALENDAR_BADGE_FILL_ALPHA.
 */
@Composable
private fun CalendarAppointmentMetaBadge(
    title: String,
    color: Color,
    iconRes: Int? = null,
    description: String? = null,
) {
    // Without a description, the badge keeps its text semantics and contributes to the row's
    // merged reading.
    Surface(
        modifier = if (description == null) {
            Modifier
        } else {
            Modifier.clearAndSetSemantics {
                contentDescription = description
            }
        },
        shape = CircleShape,
        color = color.copy(alpha = CALENDAR_BADGE_FILL_ALPHA),
    ) {
        CalendarAppointmentMetaBadgeContent(iconRes = iconRes, title = title, color = color)
    }
}

/**
 * The width of the whole bar, including its end padding, goes to onWidthChanged, which feeds the
 * row's text padding.
 */
@Composable
private fun CalendarAppointmentActionBar(context: CalendarAppointmentAgendaContext, projection: CalendarAppointmentActionProjection, enabled: Boolean, allowsPackageBilling: Boolean, menuExpanded: Boolean, onMenuExpandedChange: (Boolean) -> Unit, callbacks: CalendarAppointmentCallbacks, onWidthChanged: (Int) -> Unit, modifier: Modifier = Modifier) {
    val appointment = context.appointment
    // Strings are read here because the semantics block below is not composable.
    val completeDescription = stringResource(R.string.calendar_action_complete_description)
    val paymentDescription = stringResource(R.string.calendar_action_add_payment)
    Row(
        modifier = modifier.padding(
            top = 4.dp,
            end = VelvitixSpacing.large
        ).onSizeChanged { size -> onWidthChanged(size.width) },
        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Inline shortcut for the promoted action; the menu leaves that action out.
        projection.promotedAction?.let { promotedAction ->
            val isComplete = promotedAction == CalendarPromotedAppointmentAction.COMPLETE
            // Complete always calls onComplete. The payment shortcut calls onAddPayment only when
            // a client id exists, and without one the tap does nothing.
            TextButton(
                onClick = remember(isComplete, context, appointment, callbacks) {
                    {
                        if (isComplete) {
                            callbacks.onComplete(appointment.id)
                        } else {
                            context.client?.id?.let { clientId ->
                                callbacks.onAddPayment(clientId, appointment.id)
                            }
                        }
                    }
                },
                enabled = enabled,
                shape = CircleShape,
                colors = ButtonDefaults.textButtonColors(
                    containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.10f),
                    disabledContainerColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f)
                ),
                border = BorderStroke(
                    1.dp,
                    if (enabled) {
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.22f)
                    } else {
                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)
                    }
                ),
                contentPadding = PaddingValues(0.dp),
                modifier = Modifier
                    .minimumInteractiveComponentSize()
                    .size(CALENDAR_INLINE_ACTION_SIZE)
                    .semantics(mergeDescendants = false) {
                        contentDescription = if (isComplete) completeDescription else paymentDescription
                    }
                    .testTag("calendar-appointment-${appointment.id}-action-${if (isComplete) "complete" else "payment"}")
            ) {
                Icon(
                    painter = painterResource(
                        if (isComplete) R.drawable.ic_check_circle else R.drawable.ic_payment_circle
                    ),
                    contentDescription = null,
                    modifier = Modifier.size(CALENDAR_INLINE_ACTION_ICON_SIZE)
                )
            }
        }
        // Each menu action closes the menu first and then calls its callback. An action already
        // shown as the inline shortcut is left out.
        if (projection.showsMenu) {
            val actions = buildList {
                if (projection.canConfirm) {
                    add(
                        VelvitixMenuAction(
                            title = stringResource(R.string.calendar_action_confirm),
                            iconRes = R.drawable.ic_check_circle,
                            testTag = "calendar-appointment-${appointment.id}-menu-confirm",
                            onClick = remember(onMenuExpandedChange, callbacks, appointment) {
                                {
                                    onMenuExpandedChange(false)
                                    callbacks.onConfirm(appointment.id)
                                }
                            }
                        )
                    )
                }
                // Complete is listed only when it is allowed and is not the promoted inline
                // action.
                if (
                    projection.canComplete &&
                    projection.promotedAction != CalendarPromotedAppointmentAction.COMPLETE
                ) {
                    add(
                        VelvitixMenuAction(
                            title = stringResource(R.string.calendar_action_complete),
                            iconRes = R.drawable.ic_check_circle,
                            testTag = "calendar-appointment-${appointment.id}-menu-complete",
                            onClick = remember(onMenuExpandedChange, callbacks, appointment) {
                                {
                                    onMenuExpandedChange(false)
                                    callbacks.onComplete(appointment.id)
                                }
                            }
                        )
                    )
                }
                if (projection.canEdit) {
                    // usesEditCopy chooses a full edit, which carries the package-billing flag,
                    // over a plain reschedule.
                    if (projection.usesEditCopy) {
                        add(
                            VelvitixMenuAction(
                                title = stringResource(R.string.calendar_action_edit),
                                iconRes = R.drawable.ic_edit,
                                testTag = "calendar-appointment-${appointment.id}-menu-edit",
                                onClick = remember(
                                    onMenuExpandedChange,
                                    callbacks,
                                    appointment,
                                    allowsPackageBilling
                                ) {
                                    {
                                        onMenuExpandedChange(false)
                                        callbacks.onEdit(appointment.id, allowsPackageBilling)
                                    }
                                }
                            )
                        )
                    } else {
                        add(
                            VelvitixMenuAction(
                                title = stringResource(R.string.calendar_action_reschedule),
                                iconRes = R.drawable.ic_calendar_badge_clock,
                                testTag = "calendar-appointment-${appointment.id}-menu-reschedule",
                                onClick = remember(onMenuExpandedChange, callbacks, appointment) {
                                    {
                                        onMenuExpandedChange(false)
                                        callbacks.onReschedule(appointment.id)
                                    }
                                }
                            )
                        )
                    }
                }
                // Add payment is listed only when it is allowed and not promoted. Without a
                // client, choosing it only closes the menu.
                if (
                    projection.canAddPayment &&
                    projection.promotedAction != CalendarPromotedAppointmentAction.ADD_PAYMENT
                ) {
                    add(
                        VelvitixMenuAction(
                            title = stringResource(R.string.calendar_action_add_payment),
                            iconRes = R.drawable.ic_payment_circle,
                            testTag = "calendar-appointment-${appointment.id}-menu-payment",
                            onClick = remember(onMenuExpandedChange, callbacks, appointment, context) {
                                {
                                    onMenuExpandedChange(false)
                                    context.client?.id?.let { clientId ->
                                        callbacks.onAddPayment(clientId, appointment.id)
                                    }
                                }
                            }
                        )
                    )
                }
                // A requested appointment shows a reject label; any other status shows cancel.
                // Both call onCancel.
                if (projection.canCancel) {
                    add(
                        VelvitixMenuAction(
                            title = stringResource(
                                if (appointment.status == AppointmentStatus.REQUESTED) {
                                    R.string.calendar_action_reject
                                } else {
                                    R.string.calendar_action_cancel
                                }
                            ),
                            iconRes = R.drawable.ic_close_circle,
                            destructive = true,
                            testTag = "calendar-appointment-${appointment.id}-menu-cancel",
                            onClick = remember(onMenuExpandedChange, callbacks, appointment) {
                                {
                                    onMenuExpandedChange(false)
                                    callbacks.onCancel(appointment.id)
                                }
                            }
                        )
                    )
                }
                if (projection.canEndSeries) {
                    add(
                        VelvitixMenuAction(
                            title = stringResource(R.string.appointment_series_end_action),
                            iconRes = R.drawable.ic_calendar_badge_minus,
                            destructive = true,
                            testTag = "calendar-appointment-${appointment.id}-menu-end-series",
                            onClick = remember(onMenuExpandedChange, callbacks, appointment) {
                                {
                                    onMenuExpandedChange(false)
                                    callbacks.onEndSeries(appointment.id)
                                }
                            }
                        )
                    )
                }
            }
            // The menu shows only while both the flag and enabled are true. Disabling the actions
            // hides an open menu without clearing the flag, so it reappears once they are enabled
            // again.
            VelvitixMenuAnchor(
                expanded = menuExpanded && enabled,
                onDismissRequest = remember(onMenuExpandedChange) { { onMenuExpandedChange(false) } },
                actions = actions,
                anchor = {
                    IconButton(
                        onClick = { onMenuExpandedChange(true) },
                        enabled = enabled,
                        modifier = Modifier
                            .size(CALENDAR_MENU_BUTTON_SIZE)
                            .testTag("calendar-appointment-${appointment.id}-actions-menu")
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_more_horizontal),
                            contentDescription = stringResource(R.string.calendar_actions_menu),
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                }
            )
        }
    }
}

// The appointment price badge, the agenda event row and a semantics helper for action bars.
@Composable
private fun CalendarAppointmentPriceBadge(
    amountMinor: Long,
    isFullyPaid: Boolean,
    formatter: RubleAmountFormatter,
) {
    // The amount comes from minor units in the formatter's compact form. Full payment switches to
    // the success colour, a filled check icon and a paid-in-full description that includes the
    // amount.
    val amount = formatter.compact(amountMinor)
    val container =
        if (isFullyPaid) MaterialTheme.velvitixStatusColors.success.onContainer else MaterialTheme.colorScheme.onSurfaceVariant
    val icon =
        if (isFullyPaid) R.drawable.ic_check_circle_filled else R.drawable.ic_payment_circle
    // When not fully paid, the description is just the amount, matching the visible text.
    val contentDescription = if (isFullyPaid) {
        stringResource(R.string.client_detail_paid_in_full, amount)
    } else {
        amount
    }
    CalendarAppointmentMetaBadge(
        amount,
        container,
        icon,
        contentDescription,
    )
}

/**
 * Returns a semantics block that sets the description to primary when preferPrimary is true,
 * otherwise to secondary. The choice is fixed when the lambda is built.
 */
private fun calendarAppointmentActionBarDescription(
    preferPrimary: Boolean,
    primary: String,
    secondary: String,
): SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = if (preferPrimary) primary else secondary
}

/**
 * The whole surface is one button. Its merged description is built by hand, and the visible texts
 * mirror its parts.
 */
@Composable
private fun CalendarEventRow(
    item: CalendarAgendaItemProjection.EventItem,
    locale: Locale,
    zoneId: ZoneId,
    is24Hour: Boolean,
    onClick: () -> Unit,
    slot: CalendarAgendaSlot,
) {
    val block = item.calendarBlock
    val timeFormatter = remember(locale, is24Hour) {
        systemTimeOfDayFormat(locale, is24Hour).formatter()
    }
    // All-day events show a fixed text, with a separate wording when the event spans more than one
    // date. Timed events show start–end in the display zone.
    val amount = when {
        block.isAllDay -> stringResource(
            if (block.isMultiDayAllDay()) R.string.calendar_event_all_day_multiple else R.string.calendar_event_all_day,
        )
        else -> {
            // A timed event must have a display interval; requireNotNull throws if it is missing.
            val interval = requireNotNull(item.displayInterval)
            "${interval.start.atZone(zoneId).format(timeFormatter)}–${
                interval.endExclusive.atZone(zoneId).format(timeFormatter)
            }"
        }
    }
    val marker = EVENT_MARKER_COLOR
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                role = Role.Button,
                onClickLabel = stringResource(R.string.calendar_open_event),
                onClick = onClick,
            )
            .semantics(mergeDescendants = true) {
                // A literal prefix, then the title, the time text and, when present, the note,
                // joined by commas.
                contentDescription = buildString {
                    append("Событие, ").append(block.title).append(", ").append(amount)
                    block.note?.let { note -> append(", ").append(note) }
                }
            }
            .testTag("calendar-event-${block.id}")
            .calendarAgendaSlot(slot),
        shape = slot.shape,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.medium),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
        ) {
            // A 10dp square in the fixed event colour, matching the event dots in day cells.
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(marker, MaterialTheme.shapes.extraSmall),
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(block.title, fontWeight = FontWeight.SemiBold)
                Text(amount, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                block.note?.let { note ->
                    Text(
                        note,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Icon(
                painter = painterResource(R.drawable.ic_chevron_right),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Creates the shared interaction, keeps its progress in line with the committed level, and plays
 * the first-reveal hint once.
 */
@Composable
private fun rememberCalendarPanelInteraction(
    ready: CalendarDayUiState.Ready?,
    spec: CalendarExpansionFirstRevealSpec,
    onMarkFirstRevealShown: () -> Unit,
): CalendarPanelInteraction {
    val scope = rememberCoroutineScope()
    // The interaction is tied to this composition's coroutine scope, so a new scope brings a new
    // interaction.
    val interaction = remember(scope) { CalendarPanelInteraction(scope) }
    // No ready state counts as collapsed.
    val isExpanded = ready?.isCalendarExpanded == true
    // The lifecycle state is read as Compose state, so canReveal drops below STARTED and the hint
    // effect is cancelled.
    val lifecycleState = LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // Keeps canReveal true while the hint plays. Marking the hint as shown sets
    // hasShownCalendarExpansionFirstReveal, which would otherwise end the effect that is playing
    // it.
    var isRevealRunning by remember { mutableStateOf(false) }
    // The first-reveal hint only plays on a started, collapsed panel that has not shown it yet
    // (or is already running it).
    val canReveal = ready != null &&
        !isExpanded &&
        !interaction.isFirstRevealCancelled &&
        lifecycleState.value.isAtLeast(Lifecycle.State.STARTED) &&
        (ready.hasShownCalendarExpansionFirstReveal == false || isRevealRunning)

    // Runs whenever the level or canReveal changes, and skips while a drag is in progress. For
    // example, a change to expanded with progress at 0 animates through awaitExpansionSettled,
    // while progress already within 0.001 of the target only snaps.
    LaunchedEffect(interaction, isExpanded, canReveal) {
        if (interaction.isDraggingExpansion) return@LaunchedEffect
        val target = if (isExpanded) 1f else 0f
        // While a reveal may play, progress is snapped to the committed level, so the hint starts
        // from a clean end.
        if (canReveal) {
            interaction.resetProgress(isExpanded)
        } else if (kotlin.math.abs(interaction.progress - target) <= CALENDAR_PROGRESS_EPSILON) {
            interaction.resetProgress(isExpanded)
        } else {
            interaction.awaitExpansionSettled(isExpanded)
        }
    }

    // Restarts when canReveal changes and is cancelled when it turns false, for example on
    // expansion, a tap on the handle or leaving STARTED.
    LaunchedEffect(interaction, canReveal) {
        if (!canReveal) return@LaunchedEffect
        try {
            // If canReveal changes during this delay, the effect is cancelled before anything is
            // marked.
            delay(spec.delayMillis)
            // Raising the flag before marking keeps canReveal true once the state reports the hint
            // as shown.
            isRevealRunning = true
            onMarkFirstRevealShown()
            interaction.revealHint(spec)
        } finally {
            // Runs on normal completion and on cancellation alike, so the flag never stays raised.
            isRevealRunning = false
        }
    }
    return interaction
}


/**
 * Alpha is set in a graphics layer from a provider, so a fading title redraws without recomposing.
 * The inactive title has its semantics cleared.
 */
@Composable
private fun CalendarHeaderTitle(
    title: String,
    immersiveOpacityProvider: () -> Float,
    isAccessibilityDescriptionEnabled: Boolean,
) {
    Text(
        text = title,
        modifier = Modifier
            .widthIn(max = CALENDAR_TITLE_MAX_WIDTH)
            .graphicsLayer {
                // The clamp keeps an overshooting progress from giving an alpha outside 0 to 1.
                alpha = immersiveOpacityProvider().coerceIn(0f, 1f)
            }
            .then(
                if (isAccessibilityDescriptionEnabled) {
                    Modifier
                } else {
                    Modifier.clearAndSetSemantics { }
                },
            ),
        style = MaterialTheme.typography.titleLarge,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        textAlign = TextAlign.Center,
    )
}

// Picks the Russian plural form (one / few / many) that matches count.
private fun russianCalendarCount(
    count: Int,
    one: String,
    few: String,
    many: String,
): String {
    // Taking the absolute value as a Long avoids the overflow that abs(Int.MIN_VALUE) has in Int.
    val absolute = abs(count.toLong())
    val mod10 = absolute % 10
    val mod100 = absolute % 100
    // Examples: 1 and 21 take the first form, 2 to 4 and 22 take the second, and 0, 5, 11 to 14
    // and 25 take the third.
    val noun = when {
        mod10 == 1L && mod100 != 11L -> one
        mod10 in 2L..4L && mod100 !in 12L..14L -> few
        else -> many
    }
    // The original signed count is written before the chosen noun.
    return "$count $noun"
}

/**
 * The expanded title is the visible month moved by monthShift; the collapsed title is the selected
 * day.
 */
@Composable
private fun calendarHeaderTitle(
    ready: CalendarDayUiState.Ready,
    expanded: Boolean,
    monthShift: Int = 0,
): String {
    // Expanded titles use the platform's best pattern for the year and standalone month name in
    // the given locale. Collapsed titles use a fixed weekday, day and month pattern.
    val formatter = remember(ready.locale, expanded) {
        DateTimeFormatter.ofPattern(
            if (expanded) DateFormat.getBestDateTimePattern(ready.locale, "yLLLL") else "EEEE, d MMMM",
            ready.locale,
        )
    }
    // Month arithmetic starts from the visible month's first day, so monthShift never lands on a
    // day that does not exist.
    val value = if (expanded) {
        ready.visibleMonthFirstDate.toLocalDate().plusMonths(monthShift.toLong())
    } else {
        ready.selectedDate.toLocalDate()
    }
    // Only a lowercase first letter is title-cased; some locales give lowercase month and weekday
    // names.
    return formatter.format(value).replaceFirstChar { first ->
        if (first.isLowerCase()) first.titlecase(ready.locale) else first.toString()
    }
}

/**
 * Builds the accessibility sentence of a day cell: long date, flags, appointment count, event
 * count and one availability note.
 */
@Composable
private fun calendarDayDescription(
    projection: CalendarDayProjection,
    selected: Boolean,
    adjacentMonth: Boolean,
    locale: Locale,
): String {
    // The long localized date text is remembered per date and locale.
    val dateText = remember(projection.date, locale) {
        DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)
            .withLocale(locale)
            .format(projection.date.toLocalDate())
    }
    // The appointment count is always spoken, including zero.
    val appointments = russianCalendarCount(
        projection.markers.appointmentCount,
        "запись",
        "записи",
        "записей",
    )
    val events = russianCalendarCount(
        projection.markers.eventCount,
        "событие",
        "события",
        "событий",
    )
    return buildString {
        append(dateText)
        if (projection.isToday) append(", сегодня")
        if (selected) append(", выбрано")
        if (adjacentMonth) append(", соседний месяц")
        append(", ")
        append(appointments)
        // Events are mentioned only when there is at least one.
        if (projection.markers.eventCount > 0) {
            append(", ")
            append(events)
        }
        // Day off, finished and unconfigured each add a fixed note. Any other non-null state adds
        // the occupied share when one is known, and null adds nothing.
        when (projection.availability?.state) {
            DayAvailabilityState.DAY_OFF -> append(", выходной")
            DayAvailabilityState.FINISHED -> append(", рабочий день завершён")
            DayAvailabilityState.UNCONFIGURED -> append(", график не настроен")
            null -> Unit
            else -> {
                // For example, 0.375 occupied rounds to 38 percent.
                projection.occupiedFraction?.let { occupied ->
                    append(", занято ")
                    append((occupied * 100).roundToInt())
                    append(" процентов рабочего времени")
                }
            }
        }
    }
}

/**
 * Adjacent-month cells are transparent; days off and finished days get their calendar colours; all
 * other days use the surface colour.
 */
@Composable
private fun dayBackgroundColor(
    projection: CalendarDayProjection,
    adjacentMonth: Boolean,
) = when {
    adjacentMonth -> Color.Transparent
    projection.availability?.state == DayAvailabilityState.DAY_OFF ->
        MaterialTheme.velvitixCalendarColors.dayOff

    projection.availability?.state == DayAvailabilityState.FINISHED ->
        MaterialTheme.velvitixCalendarColors.finishedDay

    else -> MaterialTheme.colorScheme.surface
}

/**
 * Events always use EVENT_MARKER_COLOR. Appointment dots use status colours, but confirmed is
 * primary here, while the agenda row's status colour for confirmed is onSurfaceVariant.
 */
@Composable
private fun markerColor(projection: CalendarMarkerProjection): Color = when (projection) {
    is CalendarMarkerProjection.EventMarker -> EVENT_MARKER_COLOR
    is CalendarMarkerProjection.AppointmentMarker -> when (projection.status) {
        AppointmentStatus.REQUESTED -> MaterialTheme.velvitixStatusColors.warning.accent
        AppointmentStatus.CONFIRMED -> MaterialTheme.colorScheme.primary
        AppointmentStatus.COMPLETED -> MaterialTheme.velvitixStatusColors.success.accent
        AppointmentStatus.CANCELLED -> MaterialTheme.velvitixStatusColors.neutral.accent
    }
}

/**
 * Maps each status to its label string; the when covers every status.
 */
internal fun AppointmentStatus.labelResource(): Int = when (this) {
    AppointmentStatus.REQUESTED -> R.string.calendar_status_requested
    AppointmentStatus.CONFIRMED -> R.string.calendar_status_confirmed
    AppointmentStatus.COMPLETED -> R.string.calendar_status_completed
    AppointmentStatus.CANCELLED -> R.string.calendar_status_cancelled
}

/**
 * Both are thin wrappers, so the agenda's wording for relative times stays the same as the shared
 * text helper's.
 */
internal fun calendarRemainingSentence(until: Instant, now: Instant): String =
    RelativeAppointmentTimeText.remainingSentence(until, now)

internal fun calendarElapsedText(since: Instant, now: Instant): String =
    RelativeAppointmentTimeText.elapsed(since, now)

/**
 * ScheduleDate months are 1-based like LocalDate's; an invalid combination makes LocalDate.of
 * throw DateTimeException.
 */
private fun ScheduleDate.toLocalDate(): LocalDate =
    LocalDate.of(year, month, day)

/**
 * Returns null for dates ScheduleDate cannot represent; callers treat null as a reason to fall
 * back.
 */
private fun LocalDate.toScheduleDateOrNull(): ScheduleDate? =
    ScheduleDate.createOrNull(year, monthValue, dayOfMonth)

// In-month cells of the adjacent grids go in first; the current grid and the week override them.
private fun CalendarDayUiState.Ready.knownDays(): Map<ScheduleDate, CalendarDayProjection> = buildMap {
    // In-month cells of the neighbouring grids go in first, so their data wins for those dates.
    for (cell in projection.previousMonthGrid) {
        if (cell.isInVisibleMonth) put(cell.day.date, cell.day)
    }
    for (cell in projection.nextMonthGrid) {
        if (cell.isInVisibleMonth) put(cell.day.date, cell.day)
    }
    for (cell in projection.monthGrid) {
        // Adjacent-month cells of the current grid fill only dates still missing. The same date's
        // in-month cell from a neighbour grid therefore stays.
        if (cell.isInVisibleMonth || !containsKey(cell.day.date)) {
            put(cell.day.date, cell.day)
        }
    }
    // The current week goes in last and overrides every grid entry for its dates.
    for (day in projection.weekDays) {
        put(day.date, day)
    }
}

/**
 * A date with no known projection gets a bare one: a today flag from displayToday, empty markers
 * and null for the last argument.
 */
private fun CalendarDayUiState.Ready.dayAt(
    date: ScheduleDate,
    known: Map<ScheduleDate, CalendarDayProjection>,
): CalendarDayProjection = known[date] ?: CalendarDayProjection(
    date,
    date == projection.displayToday,
    CalendarDayMarkers.Empty,
    null,
)

private fun CalendarDayUiState.Ready.weekDays(offsetByWeeks: Int): List<CalendarDayProjection> {
    // Offset 0, or an empty current week, returns the projection's own list unchanged.
    if (offsetByWeeks == 0) return projection.weekDays
    val firstDate = projection.weekDays.firstOrNull()?.date ?: return projection.weekDays
    val known = knownDays()
    // Dates out of range fall back to the current week.
    val start = try {
        // For example, offset −1 starts seven days before the current week's first date, and the
        // loop then takes seven consecutive days.
        firstDate.toLocalDate().plusWeeks(offsetByWeeks.toLong())
    } catch (e: DateTimeException) {
        return projection.weekDays
    }
    // The returns inside map are non-local because map is inline. Any unrepresentable date makes
    // the whole function return the current week.
    return (0 until DAYS_PER_WEEK).map { dayOffset ->
        val date = start.plusDays(dayOffset.toLong()).toScheduleDateOrNull() ?: return projection.weekDays
        dayAt(date, known)
    }
}

/**
 * Precomputed neighbour grids come first. Only when one is empty are the dates rebuilt, and if
 * that fails too the current month's rows are returned.
 */
private fun CalendarDayUiState.Ready.monthRows(offsetByMonths: Int): List<List<CalendarMonthCellProjection>> {
    val grid = when {
        offsetByMonths < 0 -> projection.previousMonthGrid
        offsetByMonths > 0 -> projection.nextMonthGrid
        else -> projection.monthGrid
    }
    // Offset 0 takes the current grid. Offsets of any size beyond ±1 still use the previous or
    // next grid when it is present.
    if (grid.isNotEmpty()) return grid.chunked(DAYS_PER_WEEK)
    val fallback = projection.monthGrid.chunked(DAYS_PER_WEEK)
    // When the dates cannot be built, the current month's rows are returned so the page is never
    // empty.
    val dates = monthGridDates(offsetByMonths) ?: return fallback
    val known = knownDays()
    // A cell is in the visible month when its year and month match the rebuilt month's start.
    return dates.dates.map { date ->
        CalendarMonthCellProjection(
            dayAt(date, known),
            date.year == dates.monthStart.year && date.month == dates.monthStart.monthValue,
        )
    }.chunked(DAYS_PER_WEEK)
}

/**
 * Rows are cells divided by seven. Without a grid or computable dates, the current month's row
 * count is used, so the height does not move.
 */
private fun CalendarDayUiState.Ready.adjacentMonthRowCount(offsetByMonths: Int): Int {
    val grid = if (offsetByMonths < 0) projection.previousMonthGrid else projection.nextMonthGrid
    if (grid.isNotEmpty()) return grid.size / DAYS_PER_WEEK
    return monthGridDates(offsetByMonths)?.dates?.size?.div(DAYS_PER_WEEK) ?: projection.monthRowCount
}

private fun CalendarDayUiState.Ready.monthGridDates(offsetByMonths: Int): CalendarMonthGridDates? {
    // The weekday of the first grid cell decides which day starts each week row.
    val firstWeekday = projection.monthGrid.firstOrNull()?.day?.date?.toLocalDate()?.dayOfWeek
        ?: return null
    // Adding months and resetting to day 1 can leave LocalDate's range, which makes the function
    // return null.
    val firstDate = try {
        projection.visibleMonthFirstDate.toLocalDate()
            .plusMonths(offsetByMonths.toLong())
            .withDayOfMonth(1)
    } catch (e: DateTimeException) {
        return null
    }
    // For example, with weeks starting on Monday (value 1) and a month starting on Wednesday
    // (value 3), the index is (3 − 1 + 7) % 7 = 2. With weeks starting on Sunday (value 7) and a
    // Monday month start, it is (1 − 7 + 7) % 7 = 1.
    val firstDayIndex = (firstDate.dayOfWeek.value - firstWeekday.value + DAYS_PER_WEEK) % DAYS_PER_WEEK
    // For example, a 31-day month with index 2 needs 33 cells before padding.
    val totalCells = firstDayIndex + firstDate.lengthOfMonth()
    // Pads up to a full row: 33 cells need (7 − 5) % 7 = 2 more, making 35 cells or 5 rows. The
    // outer % 7 keeps an exact multiple, such as 35, from getting a whole extra row.
    val rowPadding = (DAYS_PER_WEEK - totalCells % DAYS_PER_WEEK) % DAYS_PER_WEEK
    // The grid starts index days before the 1st, for example two days earlier in the Wednesday
    // case.
    val startDate = try {
        firstDate.minusDays(firstDayIndex.toLong())
    } catch (e: DateTimeException) {
        return null
    }
    val gridDates = ArrayList<ScheduleDate>(totalCells + rowPadding)
    // The return null is non-local, so a single unrepresentable date drops the whole grid.
    repeat(totalCells + rowPadding) { index ->
        gridDates += startDate.plusDays(index.toLong()).toScheduleDateOrNull()
            ?: return null
    }
    return CalendarMonthGridDates(
        monthStart = firstDate,
        dates = gridDates,
    )
}

/**
 * rows × 52dp plus (rows − 1) × 8dp. Five rows give 292dp, six give 352dp, and zero rows give 0.
 */
private fun gridHeightPx(density: Density, rowCount: Int): Float = with(density) {
    ((CALENDAR_CELL_HEIGHT * rowCount) + (CALENDAR_ROW_SPACING * maxOf(rowCount - 1, 0)))
        .toPx()
}

/**
 * True only for an all-day block whose start and last instant fall on different dates in the
 * block's own zone.
 */
private fun CalendarBlock.isMultiDayAllDay(): Boolean {
    if (!isAllDay) return false
    // An unknown or malformed zone identifier makes the result false.
    val zoneId = runCatching {
        ZoneId.of(timeZoneIdentifier)
    }.getOrNull() ?: return false
    val startingDate = ScheduleDate.fromInstantOrNull(startsAt, zoneId)
        ?: return false
    // One nanosecond is taken off the end, so an event ending exactly at midnight counts for the
    // day before. A block from one midnight to the next is therefore a single day. Any failure
    // here gives null and then false.
    val endingInclusiveDate = try {
        ScheduleDate.fromInstantOrNull(endsAt.minusNanos(1), zoneId)
    } catch (e: Exception) {
        null
    }
    return endingInclusiveDate != null && endingInclusiveDate != startingDate
}

// Content of the calendar settings warning: title, stale or initial explanation and a retry button.
@Composable
private fun CalendarSettingsWarningContent(isStale: Boolean, onRetry: () -> Unit) {
    // The second line chooses between stale and initial wording from the flag passed by
    // CalendarSettingsWarning.
    Column(
        modifier = Modifier.padding(VelvitixSpacing.large),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
    ) {
        Text(
            stringResource(R.string.calendar_settings_error),
            color = MaterialTheme.colorScheme.onErrorContainer,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            stringResource(
                if (isStale) {
                    R.string.calendar_settings_error_stale
                } else {
                    R.string.calendar_settings_error_initial
                },
            ),
            color = MaterialTheme.colorScheme.onErrorContainer,
        )
        TextButton(onClick = onRetry) { Text(stringResource(R.string.calendar_retry_action)) }
    }
}

// Shows a retryable error when loading the ledger failed, otherwise a loading or refreshing indicator.
@Composable
private fun CalendarLedgerStatusCard(isAvailable: Boolean, isRefreshing: Boolean, hasFailure: Boolean, onRetry: () -> Unit) {
    // The error layout wins over the progress one whenever a failure is flagged, even while a
    // refresh is running.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(top = VelvitixSpacing.small).testTag("calendar-ledger-status"),
        shape = MaterialTheme.shapes.large,
        color = if (hasFailure) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.surface,
    ) {
        // The error text says the data may be stale when a ledger is still available, and that the
        // first load failed when none is.
        if (hasFailure) {
            Column(
                modifier = Modifier.padding(VelvitixSpacing.large),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
            ) {
                Text(
                    stringResource(R.string.calendar_ledger_error),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    stringResource(
                        if (isAvailable) {
                            R.string.calendar_ledger_error_stale
                        } else {
                            R.string.calendar_ledger_error_initial
                        },
                    ),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                )
                TextButton(onClick = onRetry) { Text(stringResource(R.string.calendar_retry_action)) }
            }
        } else {
            // Without a failure, the card shows a spinner with refreshing text, or loading text
            // when no refresh flag is set.
            Row(
                modifier = Modifier.padding(VelvitixSpacing.large),
                horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                Text(
                    stringResource(
                        if (isRefreshing) {
                            R.string.calendar_ledger_refreshing
                        } else {
                            R.string.calendar_ledger_loading
                        },
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

// An appointment's small meta badge: an optional icon followed by a
// single-line label, laid out in a row.
@Composable
internal fun CalendarAppointmentMetaBadgeContent(
    iconRes: Int?,
    title: String,
    color: Color,
) {
    // The icon is decorative, and the label stays on one line with an ellipsis.
    Row(
        modifier = Modifier.padding(
            horizontal = CALENDAR_BADGE_HORIZONTAL_PADDING,
            vertical = CALENDAR_BADGE_VERTICAL_PADDING,
        ),
        horizontalArrangement = Arrangement.spacedBy(CALENDAR_BADGE_SPACING),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no icon, the row holds only the label, so no spacing is added before it.
        if (iconRes != null) {
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = color,
            )
        }
        Text(
            text = title,
            color = color,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
