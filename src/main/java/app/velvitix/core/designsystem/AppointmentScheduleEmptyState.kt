/*
 * Holds the fixed sizes and the four hero symbols for the appointment schedule empty-state card.
 * Spacing values come from VelvitixSpacing so the card follows the shared scale, and every hero is
 * drawn in the same box size.
 */
package app.velvitix.core.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.velvitix.R

/**
 * Layout metrics and hero symbols of [AppointmentScheduleEmptyStateCard]. Each hero pairs with the
 * action symbol of the same name in [VelvitixPrimaryButtonDefaults].
 */
object AppointmentScheduleEmptyState {
    val HORIZONTAL_PADDING: Dp = VelvitixSpacing.xLarge
    val VERTICAL_PADDING: Dp = VelvitixSpacing.jumbo
    /**
     * A fixed floor, so the card does not collapse on short content.
     */
    val MIN_HEIGHT: Dp = 320.dp
    val BLOCK_SPACING: Dp = VelvitixSpacing.xxLarge
    val HERO_SPACING: Dp = VelvitixSpacing.large
    val TEXT_SPACING: Dp = VelvitixSpacing.small

    /** The hero slot is fixed, so heroes of different sizes leave the text in one place. */
    val HERO_SLOT_WIDTH: Dp = 72.dp
    val HERO_SLOT_HEIGHT: Dp = 64.dp
    /**
     * The 56 dp symbol box fits inside the 72 by 64 slot, leaving 16 dp of width and 8 dp of
     * height to spare.
     */
    val HERO_BOX: Dp = 56.dp

    /**
     * Every hero reuses HERO_BOX, so swapping heroes never changes the layout.
     */
    val CALENDAR_BADGE_PLUS_HERO = VelvitixSymbol(
        drawable = R.drawable.ic_calendar_badge_plus_hierarchical,
        box = HERO_BOX,
    )
    val CALENDAR_BADGE_CLOCK_HERO = VelvitixSymbol(
        drawable = R.drawable.ic_calendar_badge_clock_hierarchical,
        box = HERO_BOX,
    )
    val TICKET_HERO = VelvitixSymbol(
        drawable = R.drawable.ic_ticket_filled,
        box = HERO_BOX,
    )
    val LIST_BULLET_RECTANGLE_HERO = VelvitixSymbol(
        drawable = R.drawable.ic_services_list_hierarchical,
        box = HERO_BOX,
    )
}
