/*
 * Bundles the dashboard selection with time zone, locale and retry generation for one request.
 */
package app.velvitix.feature.accounting.ui

import java.time.ZoneId
import java.util.Locale

internal data class AccountingDashboardRequest(
    val selection: AccountingDashboardSelection,
    val zoneId: ZoneId,
    val locale: Locale,
    val retryGeneration: Long,
)
