package app.velvitix.core.backup.validation

import java.util.UUID

/**
 * Equal and hash-equal only when both appointment and package ids match.
 */
private data class PlannedPackageLink(
    val appointmentId: UUID,
    val packageId: UUID,
)
