/*
 * Draws a centered empty-state card for an appointment schedule: a hero symbol in a fixed-size
 * slot, a title and description, then a primary action button. All sizes and gaps come from
 * AppointmentScheduleEmptyState. The caller supplies the texts, the symbols, the click callback
 * and the button's test tag. The three tag constants at the end mark the hero slot, the hero icon
 * and the action icon so UI tests can find them.
 */
package app.velvitix.core.designsystem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

/**
 * Keeps no remembered state and reports clicks only through onAction; actionEnabled is passed
 * straight to the button.
 */
@Composable
fun AppointmentScheduleEmptyStateCard(
    title: String,
    description: String,
    actionTitle: String,
    heroIcon: VelvitixSymbol,
    actionIcon: VelvitixSymbol,
    actionTestTag: String,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
    actionEnabled: Boolean = true,
    titleIsHeading: Boolean = false,
) {
    // The minimum height works with the centered spacedBy arrangement: when the content is shorter
    // than MIN_HEIGHT, the hero group and the button are centered vertically with BLOCK_SPACING
    // between them. Taller content just grows the column.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                horizontal = AppointmentScheduleEmptyState.HORIZONTAL_PADDING,
                vertical = AppointmentScheduleEmptyState.VERTICAL_PADDING,
            )
            .heightIn(min = AppointmentScheduleEmptyState.MIN_HEIGHT),
        verticalArrangement = Arrangement.spacedBy(
            AppointmentScheduleEmptyState.BLOCK_SPACING,
            Alignment.CenterVertically,
        ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Grouping the hero with the texts lets HERO_SPACING separate them independently of the
        // outer BLOCK_SPACING.
        Column(
            verticalArrangement = Arrangement.spacedBy(AppointmentScheduleEmptyState.HERO_SPACING),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The slot fixes the hero's footprint at HERO_SLOT_WIDTH by HERO_SLOT_HEIGHT, so the
            // texts below don't shift with the symbol's own size.
            Box(
                modifier = Modifier
                    .size(
                        width = AppointmentScheduleEmptyState.HERO_SLOT_WIDTH,
                        height = AppointmentScheduleEmptyState.HERO_SLOT_HEIGHT,
                    )
                    .testTag(APPOINTMENT_SCHEDULE_EMPTY_HERO_SLOT_TAG),
                contentAlignment = Alignment.Center,
            ) {
                // requiredSize ignores the slot's constraints, so a heroIcon.box larger than the
                // slot overflows it, centered, instead of being shrunk. A null contentDescription
                // keeps screen readers from announcing the icon.
                Icon(
                    painter = painterResource(heroIcon.drawable),
                    contentDescription = null,
                    modifier = Modifier
                        .requiredSize(heroIcon.box)
                        .testTag(APPOINTMENT_SCHEDULE_EMPTY_HERO_TAG),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(AppointmentScheduleEmptyState.TEXT_SPACING),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val titleStyle = MaterialTheme.typography.headlineSmall.balanced()
                // Modifier.then with a plain Modifier adds nothing, so heading semantics are
                // attached only when titleIsHeading is true. Beyond two lines the title ends in an
                // ellipsis.
                Text(
                    text = title,
                    modifier = Modifier.then(if (titleIsHeading) Modifier.semantics { heading() } else Modifier),
                    style = titleStyle,
                    autoSize = titleStyle.shrinkTo(0.84f),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // The description also stops at two lines with an ellipsis, and it uses the same
                // onSurfaceVariant color as the hero tint.
                val descriptionStyle = MaterialTheme.typography.bodyLarge.balanced()
                Text(
                    text = description,
                    style = descriptionStyle,
                    autoSize = descriptionStyle.shrinkTo(0.86f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
        // These arguments are positional, so their order must match VelvitixPrimaryButton's
        // parameter order.
        VelvitixPrimaryButton(
            actionTitle,
            onAction,
            Modifier.testTag(actionTestTag),
            actionIcon,
            actionEnabled,
            APPOINTMENT_SCHEDULE_EMPTY_ACTION_ICON_TAG,
        )
    }
}

/**
 * LineBreak.Heading balances line lengths, so a two-line title or description splits more evenly
 * instead of leaving a short last line.
 */
private fun TextStyle.balanced(): TextStyle = copy(lineBreak = LineBreak.Heading)

/**
 * The tags are public constants so tests can match the exact strings set here.
 */
const val APPOINTMENT_SCHEDULE_EMPTY_HERO_SLOT_TAG = "appointment-schedule-empty-hero-slot"

const val APPOINTMENT_SCHEDULE_EMPTY_HERO_TAG = "appointment-schedule-empty-hero"

const val APPOINTMENT_SCHEDULE_EMPTY_ACTION_ICON_TAG = "appointment-schedule-empty-action-icon"
