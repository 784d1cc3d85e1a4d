/*
 * Shows a modal bottom sheet that explains the appointment planner. It has a header row with a
 * title and a done button, then a lazily laid-out list grouped under three section headings.
 * AppointmentPlannerHelpSheet is the only entry point, and it composes the private helpers below;
 * HelpDetail also supplies the second line of both legend-row helpers. The outside-tap or swipe
 * dismissal and the done button both call the same onDismiss, and the sheet stays on screen until
 * the caller stops composing it. Some text comes from string resources and some from constants at
 * the end of the file.
 */
package app.velvitix.feature.appointments.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AppointmentPlannerHelpSheet(onDismiss: () -> Unit) {
    // skipPartiallyExpanded = true opens the sheet straight to its full height instead of first
    // settling at a partial height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The test tag lets UI tests find the sheet through HELP_SHEET_TAG.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        modifier = Modifier.testTag(HELP_SHEET_TAG),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = VelvitixSpacing.large),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title all the width left after the done button, so the button
            // sits at the right edge. Heading semantics let screen readers jump between this title
            // and the section titles.
            Text(
                text = "Как это работает",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f).semantics { heading() },
            )
            // The button calls onDismiss directly and does not hide sheetState first, so how the
            // sheet leaves depends on the caller removing it.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag(HELP_DONE_TAG),
            ) { Text(HELP_DONE) }
        }
        // navigationBarsPadding keeps the last item clear of the system navigation bar.
        // contentPadding sits inside the scrolling area, so that spacing scrolls along with the
        // items.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding(),
            contentPadding = PaddingValues(
                horizontal = VelvitixSpacing.large,
                vertical = VelvitixSpacing.medium,
            ),
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
        ) {
            // Every item has a fixed key, and each key must be unique within this LazyColumn,
            // because Compose rejects duplicate keys at runtime.
            item(key = "intro") {
                HelpDetail(HELP_INTRO)
            }

            item(key = "day-colors") {
                HelpSectionTitle(HELP_SECTION_DAY_COLOR)
            }
            // A null fill draws only the plain outer cell. The "fits" row and the "off" row
            // therefore show identical swatches and differ only in their text.
            item(key = "day-fits") {
                HelpDayRow(
                    fill = null,
                    title = stringResource(R.string.appointment_planner_help_day_fits_title),
                    detail = stringResource(R.string.appointment_planner_help_day_fits_detail),
                )
            }
            // 0.5f paints the bottom half of the 30dp inner cell, which is a 15dp band.
            item(key = "day-half") {
                HelpDayRow(
                    fill = 0.5f,
                    title = stringResource(R.string.appointment_planner_help_day_half_title),
                    detail = stringResource(R.string.appointment_planner_help_day_half_detail),
                )
            }
            // 1f paints the whole 30dp inner cell.
            item(key = "day-full") {
                HelpDayRow(
                    fill = 1f,
                    title = stringResource(R.string.appointment_planner_help_day_full_title),
                    detail = stringResource(R.string.appointment_planner_help_day_full_detail),
                )
            }
            item(key = "day-off") {
                HelpDayRow(
                    fill = null,
                    title = stringResource(R.string.appointment_planner_help_day_off_title),
                    detail = stringResource(R.string.appointment_planner_help_day_off_detail),
                )
            }

            item(key = "time-title") {
                HelpSectionTitle(HELP_SECTION_TIME)
            }
            item(key = "time-windows") {
                HelpDetail(stringResource(R.string.appointment_planner_help_time_windows))
            }
            item(key = "time-manual") {
                HelpDetail(stringResource(R.string.appointment_planner_help_time_manual))
            }
            item(key = "time-entries") {
                HelpDetail(stringResource(R.string.appointment_planner_help_time_entries))
            }

            item(key = "buttons-title") {
                HelpSectionTitle(HELP_SECTION_BUTTONS)
            }
            // Each button row pairs a drawable with text. The icon is decorative, so only the
            // title and detail are read aloud.
            item(key = "button-duration") {
                HelpButtonRow(
                    iconRes = R.drawable.ic_services_list,
                    title = stringResource(R.string.appointment_planner_help_button_duration_title),
                    detail = stringResource(R.string.appointment_planner_help_button_duration_detail),
                )
            }
            item(key = "button-nearest") {
                HelpButtonRow(
                    iconRes = R.drawable.ic_calendar,
                    title = stringResource(R.string.appointment_planner_help_button_nearest_title),
                    detail = stringResource(R.string.appointment_planner_help_button_nearest_detail),
                )
            }
            item(key = "button-edit-day") {
                HelpButtonRow(
                    iconRes = R.drawable.ic_edit,
                    title = stringResource(R.string.appointment_planner_help_button_edit_day_title),
                    detail = stringResource(R.string.appointment_planner_help_button_edit_day_detail),
                )
            }
        }
    }
}

/**
 * The top padding adds to the list's spacedBy gap, so a section title sits about twice the medium
 * spacing below the item before it.
 */
@Composable
private fun HelpSectionTitle(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = VelvitixSpacing.medium).semantics { heading() },
    )
}

/**
 * Secondary body text, used for standalone paragraphs and as the second line of each legend row.
 */
@Composable
private fun HelpDetail(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Legend row: a small day cell whose bottom [fill] fraction is painted.
 * A null fill shows only the plain outer cell.
 */
@Composable
private fun HelpDayRow(fill: Float?, title: String, detail: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The outer cell is SWATCH_SIZE plus SWATCH_PADDING on each side, 30 + 2 × 5 = 40dp
        // square, with 10dp corners.
        Surface(
            shape = RoundedCornerShape(SWATCH_CORNER_RADIUS),
            color = MaterialTheme.colorScheme.surfaceContainerLow,
        ) {
            Box(
                modifier = Modifier
                    .padding(SWATCH_PADDING)
                    .size(SWATCH_SIZE),
                contentAlignment = Alignment.TopStart,
            ) {
                // The lighter inner cell appears only for a non-null fill, so null and 0f look
                // different: null shows no inner cell, and 0f shows an empty one.
                if (fill != null) {
                    Surface(
                        shape = RoundedCornerShape(SWATCH_INNER_CORNER_RADIUS),
                        color = MaterialTheme.colorScheme.surfaceContainerLowest,
                        modifier = Modifier.size(SWATCH_SIZE),
                    ) {
                        Box(modifier = Modifier.size(SWATCH_SIZE), contentAlignment = Alignment.TopStart) {
                            // The painted band is composed only for a positive fill. A zero or
                            // negative fill leaves the inner cell empty.
                            if (fill > 0f) {
                                // align(BottomCenter) overrides the box's TopStart alignment, so
                                // the band grows upward from the bottom. fillMaxHeight(fill) takes
                                // that fraction of the 30dp cell, and the primary color is drawn
                                // at SWATCH_FILL_ALPHA.
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.BottomCenter)
                                        .fillMaxWidth()
                                        .fillMaxHeight(fill)
                                        .background(
                                            MaterialTheme.colorScheme.primary.copy(
                                                alpha = SWATCH_FILL_ALPHA,
                                            ),
                                        ),
                                )
                            }
                        }
                    }
                }
            }
        }
        // Title and detail stack 2dp apart. Unlike the column in HelpButtonRow, this one has no
        // weight.
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            Text(text = title, style = MaterialTheme.typography.bodyMedium)
            HelpDetail(detail)
        }
    }
}

@Composable
private fun HelpButtonRow(@DrawableRes iconRes: Int, title: String, detail: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
        verticalAlignment = Alignment.Top,
    ) {
        // contentDescription = null marks the icon as decorative. The Row's Alignment.Top keeps
        // the icon level with the title line when the detail wraps.
        Icon(
            painter = painterResource(id = iconRes),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(HELP_ICON_SIZE),
        )
        // weight(1f) gives the text column whatever width remains after the icon, the spacer and
        // the gaps, so long text wraps inside it.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = title, style = MaterialTheme.typography.bodyMedium)
            HelpDetail(detail)
        }
        // The spacer has zero width, but it is still a third Row child. spacedBy therefore inserts
        // one more medium gap before it, and that gap is left empty to the right of the text
        // column.
        Spacer(modifier = Modifier.width(0.dp))
    }
}

/**
 * These strings are compiled in as literals, so unlike the stringResource texts they do not change
 * with the device locale.
 */
private const val HELP_DONE = "Готово"
private const val HELP_INTRO =
    "Планировщик подбирает день и время для записи выбранной длины. Он показывает, где она помещается, но не запрещает записать иначе."
private const val HELP_SECTION_BUTTONS = "Кнопки"
private const val HELP_SECTION_DAY_COLOR = "Цвет дня"
private const val HELP_SECTION_TIME = "Выбор времени"

/**
 * UI tests must use these exact values to find the sheet and its done button.
 */
private const val HELP_SHEET_TAG = "appointment-planner-help-sheet"
private const val HELP_DONE_TAG = "appointment-planner-help-done"

/**
 * The swatch's inner cell size. Together with SWATCH_PADDING it sets the 40dp outer cell.
 */
private val SWATCH_SIZE = 30.dp
private val SWATCH_PADDING = 5.dp
private val SWATCH_CORNER_RADIUS = 10.dp
/**
 * The inner cell's corner radius is smaller than the outer 10dp radius.
 */
private val SWATCH_INNER_CORNER_RADIUS = 7.dp
private val HELP_ICON_SIZE = 26.dp

/**
 * The painted band's color is the theme primary at this alpha, so the inner cell's color shows
 * through it.
 */
private const val SWATCH_FILL_ALPHA = 0.26f
