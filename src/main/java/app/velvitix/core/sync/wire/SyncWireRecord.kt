package app.velvitix.core.sync.wire

import java.time.Instant
import java.util.UUID

/**
 * Common contract of every synced record.
 *
 * Every record exposes [entityType], [id] and the [createdAt]/[updatedAt] timestamps.
 * [tombstoneMarker] is non-null when the row is logically deleted (see [SyncWireOperationRules]).
 */
public sealed interface SyncWireRecord {
    /** Wire discriminator. */
    public val entityType: SyncEntityType

    /** Stable entity key. */
    public val id: UUID

    /** Creation timestamp. */
    public val createdAt: Instant

    /** Update timestamp. */
    public val updatedAt: Instant

    /** Non-null when the row is logically deleted. */
    public val tombstoneMarker: Instant? get() = null
}
