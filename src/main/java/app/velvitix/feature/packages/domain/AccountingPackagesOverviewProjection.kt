/*
 * Overview rows together with an evaluation instant and time zone.
 */
package app.velvitix.feature.packages.domain

import java.time.Instant
import java.time.ZoneId

data class AccountingPackagesOverviewProjection(
    val items: List<AccountingPackageOverviewItem>,
    val evaluatedAt: Instant,
    val zoneId: ZoneId,
)
