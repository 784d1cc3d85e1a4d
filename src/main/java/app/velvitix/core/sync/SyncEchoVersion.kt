/*
 * Pairs a required update time with an optional deletion time that may be null.
 */
package app.velvitix.core.sync

import java.time.Instant

data class SyncEchoVersion(
    val updatedAt: Instant,
    val deletedAt: Instant?,
)
