package app.velvitix.core.sync.mapping

import app.velvitix.core.sync.planning.SyncPlanningOrdering
import app.velvitix.core.sync.wire.SyncClientLedgerEntryRecord
import app.velvitix.core.sync.wire.SyncEntityType
import app.velvitix.core.sync.wire.SyncExpenseRecord
import app.velvitix.core.sync.wire.SyncWireRecord
import java.util.UUID

/**
 * Orders a package's wire records into the sequence a persistence applicator
 * writes them in, without any store awareness.
 *
 * A record that names another record of the same type in the same package
 * through its self-reference ([SyncClientLedgerEntryRecord.reversesEntryId],
 * [SyncExpenseRecord.replacesExpenseId]) is placed after that record. Records
 * without such a link keep their input order.
 *
 * **Dangling references are not this orderer's concern.** A reference to a
 * record id that is *not* present in the package is left untouched.
 *
 * Once a parent is emitted, its waiting descendants follow it breadth-first.
 * Records whose parent is never emitted (for example members of a reference
 * cycle) are appended last, ordered by
 * [SyncPlanningOrdering.recordIdentityComparator].
 */
internal object SyncPersistenceApplyOrdering {

    fun ordered(records: List<SyncWireRecord>): List<SyncWireRecord> {
        // Ids of the present records, per entity type that can self-reference.
        val presentIdsByType = records
            .filter { it.entityType.hasSelfReference }
            .groupByTo(HashMap()) { it.entityType }
            .mapValues { (_, group) -> group.mapTo(HashSet()) { it.id } }

        // With no self-referencing record in the package nothing can move, so the input list
        // itself is returned, also when it is empty.
        if (presentIdsByType.isEmpty()) return records

        val result = ArrayList<SyncWireRecord>(records.size)
        val emitted = HashSet<UUID>()
        val childrenByParent = mutableMapOf<UUID, MutableList<SyncWireRecord>>()

        for (record in records) {
            // A record waits only for a same-type record in this package that is not yet emitted.
            // Pointing at its own id, at an already emitted record or at an absent id lets it be
            // emitted in place.
            val parentId = selfReferenceTarget(record)
                ?.takeIf { target ->
                    target != record.id &&
                        target !in emitted &&
                        target in presentIdsByType[record.entityType].orEmpty()
                }

            if (parentId != null) {
                childrenByParent.getOrPut(parentId) { mutableListOf() }.add(record)
                continue
            }

            // Records are taken from the front, so a parent's waiting children are emitted
            // breadth-first.
            val queue = ArrayDeque<SyncWireRecord>()
            queue.addLast(record)
            while (true) {
                val current = queue.removeFirstOrNull() ?: break
                result.add(current)
                emitted.add(current.id)
                // Removing the entry drains each waiting list once. Example: input C (reverses A),
                // A, B (reverses C) yields A, C, B.
                childrenByParent.remove(current.id)?.let { queue.addAll(it) }
            }
        }

        // Records still waiting here have a parent that was never emitted, for example X reversing
        // Y while Y reverses X.
        childrenByParent.values
            .flatten()
            .sortedWith(SyncPlanningOrdering.recordIdentityComparator)
            .let(result::addAll)

        return result
    }

    private val SyncEntityType.hasSelfReference: Boolean
        get() = this == SyncEntityType.CLIENT_LEDGER_ENTRY || this == SyncEntityType.EXPENSE

    private fun selfReferenceTarget(record: SyncWireRecord): UUID? = when (record) {
        is SyncClientLedgerEntryRecord -> record.reversesEntryId
        is SyncExpenseRecord -> record.replacesExpenseId
        else -> null
    }
}
