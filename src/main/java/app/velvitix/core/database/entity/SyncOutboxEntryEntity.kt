/*
 * Defines the Room row for one queued sync change: the changed entity's type and id, the
 * operation, when it was queued, and the in-flight batch sending it, which defaults to null.
 */
package app.velvitix.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant
import java.util.UUID

@Entity(
    tableName = "sync_outbox_entry",
)
data class SyncOutboxEntryEntity(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: UUID,
    @ColumnInfo(name = "entity_type")
    val entityType: String,
    @ColumnInfo(name = "entity_id")
    val entityId: UUID,
    @ColumnInfo(name = "op")
    val op: String,
    @ColumnInfo(name = "enqueued_at")
    val enqueuedAt: Instant,
    @ColumnInfo(name = "in_flight_batch_id")
    val inFlightBatchId: UUID? = null,
)
