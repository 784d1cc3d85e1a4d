/*
 * Size, opacity and title-scale values for the primary call-to-action button, plus four prebuilt
 * VelvitixSymbol icons that each pair a drawable with an icon box size.
 */
package app.velvitix.core.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.velvitix.R

/** Размеры primary CTA. */
object VelvitixPrimaryButtonDefaults {
    val MIN_HEIGHT: Dp = 54.dp
    const val DISABLED_ALPHA: Float = 0.45f
    const val TITLE_MIN_SCALE: Float = 0.82f

    /**
     * Both calendar symbols share this box, so changing it resizes both.
     */
    val ICON_BOX_CALENDAR: Dp = 21.1.dp
    val ICON_BOX_TICKET: Dp = 21.7.dp
    val ICON_BOX_LIST_BULLET_RECTANGLE: Dp = 21.25.dp

    val CALENDAR_BADGE_PLUS = VelvitixSymbol(
        drawable = R.drawable.ic_calendar_badge_plus,
        box = ICON_BOX_CALENDAR,
    )
    val CALENDAR_BADGE_CLOCK = VelvitixSymbol(
        drawable = R.drawable.ic_calendar_badge_clock,
        box = ICON_BOX_CALENDAR,
    )
    val TICKET = VelvitixSymbol(
        drawable = R.drawable.ic_ticket,
        box = ICON_BOX_TICKET,
    )
    val LIST_BULLET_RECTANGLE = VelvitixSymbol(
        drawable = R.drawable.ic_services_list,
        box = ICON_BOX_LIST_BULLET_RECTANGLE,
    )
}
