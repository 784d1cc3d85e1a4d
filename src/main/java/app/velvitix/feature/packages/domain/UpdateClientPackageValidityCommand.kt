/*
 * Names a package and its new validity bounds; either bound may be null.
 */
package app.velvitix.feature.packages.domain

import java.time.Instant
import java.util.UUID

data class UpdateClientPackageValidityCommand(
    val packageId: UUID,
    val startsAt: Instant?,
    val expiresAt: Instant?
)
