/*
 * Defines the fixed orderings the planning code sorts by: outbox keys, wire records and transport
 * closure ids all go first by entity dependency rank, then by the id's string form.
 */
package app.velvitix.core.sync.planning

import app.velvitix.core.sync.wire.SyncEntityType
import app.velvitix.core.sync.wire.SyncWireRecord
import java.util.UUID

/** Shared deterministic comparators for the planning pipeline. */
internal object SyncPlanningOrdering {
  /**
   * Ties in rank compare UUIDs as text, so the order is lexicographic on the hyphenated string
   * rather than UUID.compareTo; for two keys of equal rank, an id starting "0a" sorts before one
   * starting "1b".
   */
  val keyComparator: Comparator<SyncOutboxKey> =
    compareBy<SyncOutboxKey> { it.entityType.dependencyRank }
      .thenBy { it.entityId.toString() }

  /**
   * Applies the same rank-then-id-text rule as keyComparator to a record's type and id.
   */
  val recordIdentityComparator: Comparator<SyncWireRecord> =
    compareBy<SyncWireRecord> { it.entityType.dependencyRank }
      .thenBy { it.id.toString() }

  /**
   * Sorts by orderKey, which is computed again for each comparison step.
   */
  val closureIdComparator: Comparator<SyncTransportClosureId> =
    compareBy<SyncTransportClosureId> { orderKey(it).first }
      .thenBy { orderKey(it).second.toString() }

  /**
   * Reduces each closure variant to a rank and an id; non-singleton variants take the rank of a
   * fixed entity type, so an Appointment closure sorts alongside APPOINTMENT keys.
   */
  fun orderKey(id: SyncTransportClosureId): Pair<Int, UUID> =
    when (id) {
      is SyncTransportClosureId.Singleton ->
        id.key.entityType.dependencyRank to id.key.entityId
      is SyncTransportClosureId.Appointment ->
        SyncEntityType.APPOINTMENT.dependencyRank to id.id
      is SyncTransportClosureId.WorkSchedule ->
        SyncEntityType.WORK_SCHEDULE.dependencyRank to id.id
      is SyncTransportClosureId.LedgerTarget ->
        SyncEntityType.CLIENT_LEDGER_ENTRY.dependencyRank to id.id
      is SyncTransportClosureId.ExpenseComponent ->
        SyncEntityType.EXPENSE.dependencyRank to id.id
    }
}
