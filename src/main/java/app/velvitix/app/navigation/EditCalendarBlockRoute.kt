package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Calendar block edit screen.
 *
 * @property calendarBlockId The unique identifier for the calendar block
 */
@SerialName("edit_calendar_block")
@Serializable
data class EditCalendarBlockRoute(val calendarBlockId: String) : VelvitixRoute
