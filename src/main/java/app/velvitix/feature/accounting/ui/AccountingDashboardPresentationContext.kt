/*
 * Holds the time zone and locale together as one value, and equality compares both.
 */
package app.velvitix.feature.accounting.ui

import java.time.ZoneId
import java.util.Locale

internal data class AccountingDashboardPresentationContext(
    val zoneId: ZoneId,
    val locale: Locale,
)
