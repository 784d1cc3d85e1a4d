/*
 * Indexes wire records by entity type and ID for lookup and keeps a copy sorted by record
 * identity.
 */
package app.velvitix.core.sync.planning

import app.velvitix.core.sync.wire.SyncWireRecord

import java.util.HashMap

class SyncPlanningGraphSnapshot @Throws(SyncValidationPlanningException::class) constructor(
    records: List<SyncWireRecord>,
) {
    val records: List<SyncWireRecord>
    private val recordsByKey: Map<SyncOutboxKey, SyncWireRecord>

    init {
        recordsByKey = HashMap<SyncOutboxKey, SyncWireRecord>(records.size).also { byKey ->
            records.forEach { record ->
                val key = SyncOutboxKey(record.entityType, record.id)
                // put returns the earlier value, so a second record with the same key throws
                // DUPLICATE_GRAPH_RECORD and no snapshot is built.
                if (byKey.put(key, record) != null) {
                    throw planningError(
                        SyncValidationPlanningException.Kind.DUPLICATE_GRAPH_RECORD,
                        key,
                    )
                }
            }
        }
        this.records = records.sortedWith(SyncPlanningOrdering.recordIdentityComparator)
    }

    /**
     * Returns null when no record has the given key.
     */
    fun record(key: SyncOutboxKey): SyncWireRecord? = recordsByKey[key]
}
