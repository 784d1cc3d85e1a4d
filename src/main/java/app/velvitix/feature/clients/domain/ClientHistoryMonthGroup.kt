/*
 * Groups items of any type under one calendar month.
 */
package app.velvitix.feature.clients.domain

import java.time.YearMonth

data class ClientHistoryMonthGroup<T>(
    val yearMonth: YearMonth,
    val items: List<T>,
)
