/*
 * Route for a new calendar block, keyed by a date string.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("new_calendar_block")
data class NewCalendarBlockRoute(
    val localDate: String,
) : VelvitixRoute
