/*
 * Carries one client as a sync wire record, with optional contact and note fields plus creation,
 * update and archive timestamps.
 */
package app.velvitix.core.sync.wire

import java.time.Instant
import java.util.UUID

data class SyncClientRecord(
    override val id: UUID,
    val name: String,
    val phone: String?,
    val importantInfo: String?,
    val note: String?,
    val birthday: Instant?,
    val source: String?,
    override val createdAt: Instant,
    override val updatedAt: Instant,
    val archivedAt: Instant?,
) : SyncWireRecord {
    /**
     * Every instance reports CLIENT as its entity type.
     */
    override val entityType: SyncEntityType
        get() = SyncEntityType.CLIENT
}
