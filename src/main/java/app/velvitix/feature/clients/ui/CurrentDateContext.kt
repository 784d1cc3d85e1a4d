/*
 * Holds a time zone together with the current date in that zone.
 */
package app.velvitix.feature.clients.ui

import java.time.LocalDate
import java.time.ZoneId

internal data class CurrentDateContext(
    val zoneId: ZoneId,
    val today: LocalDate,
)
