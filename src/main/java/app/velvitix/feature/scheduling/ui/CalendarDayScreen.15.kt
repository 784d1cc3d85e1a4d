package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.dp
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.velvitixCalendarColors
import app.velvitix.core.domain.scheduling.DayAvailability
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import app.velvitix.feature.scheduling.domain.CalendarAgendaItemProjection
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

private val CALENDAR_AGENDA_DIVIDER_THICKNESS = 1.dp

internal fun LazyListScope.calendarAgendaFreeTimeItem(
    availability: DayAvailability,
    ready: CalendarDayUiState.Ready,
    onOpenWorkSchedule: () -> Unit,
    onEditDay: () -> Unit,
    onCreateAppointmentAt: (Instant) -> Unit,
    count: Int,
) {
    item {
        // The free-time card always takes slot 0, the first position among count agenda items.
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

internal fun LazyListScope.calendarAgendaEmptyItem(
    ready: CalendarDayUiState.Ready,
    onOpenWorkSchedule: () -> Unit,
    index: Int,
    count: Int,
) {
    item {
        CalendarEmptyAgenda(
            ready.isPackageSettingAvailable,
            onOpenWorkSchedule,
            CalendarAgendaSlot.at(index, count),
        )
    }
}

/**
 * Keys must be unique within the list, because LazyList rejects duplicate keys. Keying on stableId
 * keeps item state attached to the same entry when the list changes.
 */
internal fun calendarAgendaKey(
    index: Int,
    item: CalendarAgendaItemProjection,
): Any = item.stableId

@Composable
private fun Modifier.calendarAgendaSlot(slot: CalendarAgendaSlot): Modifier {
    // Top spacing applies to every slot, whether or not a divider is drawn.
    val topSpacingModifier = padding(top = slot.topSpacing)
    if (!slot.showsDivider) {
        return topSpacingModifier
    }

    val separatorColor = MaterialTheme.velvitixCalendarColors.separator
    val dividerInset = VelvitixSpacing.large

    // Draws a horizontal divider along the top edge, inset on both sides.
    val drawDivider: ContentDrawScope.() -> Unit = remember(separatorColor) {
        {
            // Content is drawn first so the divider paints on top of the item's own content.
            drawContent()
            // The stroke is centred at half its thickness, so it covers exactly the top strip of
            // the item. For example, 1.dp at density 2 gives 2 px, centred at y = 1, covering 0 to
            // 2 px.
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
    // The formatter is rebuilt only when the locale or the 24-hour setting changes.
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
        calendarFreeTimeCardContent(
            availability = availability,
            canEdit = canEdit,
            onEditDay = onEditDay,
            onOpenWorkSchedule = onOpenWorkSchedule,
            formatter = timeFormatter,
            zoneId = zoneId,
            onCreateAppointmentAt = onCreateAppointmentAt,
        )
    }
}
