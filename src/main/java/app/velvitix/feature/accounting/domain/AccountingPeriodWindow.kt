/*
 * Resolved accounting window: the dates the period covers, the zone and week start used to build
 * it, and the matching instant interval.
 */
package app.velvitix.feature.accounting.domain

import app.velvitix.core.domain.time.InstantInterval
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId

data class AccountingPeriodWindow(
    val period: AccountingPeriod,
    val anchorDate: LocalDate,
    val startDate: LocalDate,
    val endDateExclusive: LocalDate,
    val zoneId: ZoneId,
    val firstDayOfWeek: DayOfWeek,
    val interval: InstantInterval,
)
