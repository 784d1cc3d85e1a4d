/*
 * Holds an optional start instant and an optional expiry instant.
 */
package app.velvitix.core.backup.validation

import java.time.Instant

internal data class PackageValidityPeriod(
    val startsAt: Instant?,
    val expiresAt: Instant?,
)
