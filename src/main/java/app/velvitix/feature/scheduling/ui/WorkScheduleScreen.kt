package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.Locale
import java.util.UUID

/**
 * Tests find nodes by these exact strings, so renaming a value breaks those lookups even when the
 * constant name is kept.
 */
const val WORK_SCHEDULE_EMPTY_CARD_TAG: String = "work-schedule-empty-card"

const val WORK_SCHEDULE_CURRENT_TAG: String = "work-schedule-current"

const val WORK_SCHEDULE_FUTURE_ONLY_TAG: String = "work-schedule-future-only"

const val WORK_SCHEDULE_CONTENT_TAG: String = "work-schedule-content"

const val WORK_SCHEDULE_TITLE_TAG: String = "work-schedule-title"

const val WORK_SCHEDULE_LOADING_TAG: String = "work-schedule-loading"

const val WORK_SCHEDULE_ERROR_TAG: String = "work-schedule-error"

const val WORK_SCHEDULE_RETRY_TAG: String = "work-schedule-retry"

const val WORK_SCHEDULE_CONFIGURE_TAG: String = "work-schedule-configure"

const val WORK_SCHEDULE_UNCONFIGURED_TAG: String = "work-schedule-unconfigured"

const val WORK_SCHEDULE_SCREEN_TAG: String = "work-schedule-screen"

const val WORK_SCHEDULE_EDITOR_SCREEN_TAG: String = "work-schedule-editor-screen"

const val WORK_SCHEDULE_EDITOR_FORM_TAG: String = "work-schedule-editor-form"

const val WORK_SCHEDULE_EDITOR_ERROR_TAG: String = "work-schedule-editor-error"

const val WORK_SCHEDULE_EDITOR_VALIDATION_TAG: String = "work-schedule-editor-validation"

const val WORK_SCHEDULE_EDITOR_TITLE_TAG: String = "work-schedule-editor-title"

const val WORK_SCHEDULE_EFFECTIVE_DATE_TAG: String = "work-schedule-effective-date"

const val WORK_SCHEDULE_TIME_PICKER_TAG: String = "work-schedule-time-picker"

const val WORK_SCHEDULE_CONFLICT_DIALOG_TAG: String = "work-schedule-conflict-warning"

const val WORK_SCHEDULE_TOOLBAR_ADD_TAG: String = "work-schedule-toolbar-add"

const val WORK_SCHEDULE_ADD_VERSION_TAG: String = "work-schedule-add-version"

const val WORK_SCHEDULE_CONFLICT_CANCEL_TAG: String = "work-schedule-conflict-cancel"

const val WORK_SCHEDULE_CONFLICT_CONFIRM_TAG: String = "work-schedule-conflict-confirm"

const val WORK_SCHEDULE_EDITOR_SAVE_TAG: String = "work-schedule-editor-save"

const val WORK_SCHEDULE_EDITOR_LOADING_TAG: String = "work-schedule-editor-loading"

const val WORK_SCHEDULE_DATE_PICKER_TAG: String = "work-schedule-date-picker"

private val SCREEN_MAX_WIDTH: Dp = 840.dp

private val EDITOR_MAX_WIDTH: Dp = 760.dp

private val TOP_BAR_HEIGHT: Dp = 56.dp

private val MIN_TOUCH_TARGET: Dp = 48.dp

private val EMPTY_STATE_ICON_SIZE: Dp = 44.dp

internal val FUTURE_ONLY_ICON_SIZE: Dp = 36.dp

internal val ACTION_ICON_SIZE: Dp = 20.dp

private val WEEKDAY_LABEL_WIDTH: Dp = 36.dp

private val INTERVAL_STACKED_WIDTH: Dp = 420.dp

private const val LARGE_FONT_SCALE: Float = 1.5f

private const val MAX_VISIBLE_CONFLICTS: Int = 5

private const val DEFAULT_FIRST_PICKER_YEAR: Int = 1900

private const val DEFAULT_LAST_PICKER_YEAR: Int = 2200

private const val MINUTES_PER_HOUR: Int = 60

/**
 * 24 hours × 60 minutes = 1440.
 */
private const val END_OF_DAY_MINUTE: Int = 1440

/**
 * Valid minutes of a day run from 0 to 1439. END_OF_DAY_MINUTE itself is excluded from the range.
 */
private val MINUTE_OF_DAY_RANGE: IntRange = 0 until END_OF_DAY_MINUTE

@Composable
fun WorkScheduleScreen(
    state: WorkScheduleUiState,
    locale: Locale,
    is24Hour: Boolean,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onConfigure: () -> Unit,
    onAddVersion: () -> Unit,
    onEditFutureVersion: (UUID) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Background covers the full window width, while TopCenter centres the capped column on
    // screens wider than SCREEN_MAX_WIDTH.
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag(
                tag = app.velvitix.feature.scheduling.ui.WORK_SCHEDULE_SCREEN_TAG,
            )
            .background(
                color = MaterialTheme.colorScheme.background,
            ),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn must come before fillMaxSize so the fill stops at 840dp; in the reverse order
        // fillMaxSize would fix the width to the parent's and the cap would have no effect. Insets
        // are applied inside that capped width. The bottom inset is left unconsumed here, so the
        // state bodies below get it.
        Column(
            modifier = Modifier
                .widthIn(
                    max = SCREEN_MAX_WIDTH,
                )
                .fillMaxSize()
                .windowInsetsPadding(
                    insets = WindowInsets.safeDrawing.only(
                        sides = WindowInsetsSides.Horizontal + WindowInsetsSides.Top,
                    ),
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The top bar sits outside the when, so onBack is wired in every state, including
            // loading and error. Only Content sets isContent to true.
            app.velvitix.feature.scheduling.ui.WorkScheduleTopBar(
                isContent = state is WorkScheduleUiState.Content,
                onBack = onBack,
                onAddVersion = onAddVersion,
            )

            // Exactly one body is drawn below the top bar. Loading and Unconfigured are matched by
            // equality, while Error and Content are matched by type so their data can be read.
            when (state) {
                WorkScheduleUiState.Loading ->
                    app.velvitix.feature.scheduling.ui.WorkScheduleLoadingState(
                        WORK_SCHEDULE_LOADING_TAG,
                    )

                is WorkScheduleUiState.Error ->
                    app.velvitix.feature.scheduling.ui.WorkScheduleErrorState(
                        state.detail,
                        onRetry,
                    )

                WorkScheduleUiState.Unconfigured ->
                    app.velvitix.feature.scheduling.ui.WorkScheduleUnconfiguredState(
                        onConfigure = onConfigure,
                    )

                is WorkScheduleUiState.Content ->
                    app.velvitix.feature.scheduling.ui.WorkScheduleContent(
                        content = state,
                        locale = locale,
                        is24Hour = is24Hour,
                        onAddVersion = onAddVersion,
                        onEditFutureVersion = onEditFutureVersion,
                    )
            }
        }
    }
}
