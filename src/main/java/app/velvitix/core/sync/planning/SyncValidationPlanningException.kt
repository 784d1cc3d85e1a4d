/*
 * A planning failure tagged with a kind and an optional subject, which defaults to empty. The
 * exception message names only the kind, so the subject must be read from the field.
 */
package app.velvitix.core.sync.planning

class SyncValidationPlanningException(
    val kind: Kind,
    val subject: String = ""
) : Exception("Sync planning failed: $kind") {
    enum class Kind {
        DUPLICATE_OUTBOX_ROW,
        DUPLICATE_OUTBOX_KEY,
        DUPLICATE_GRAPH_RECORD,
        INVALID_ENTITY_TYPE,
        INVALID_OPERATION,
        ENTRY_ALREADY_IN_FLIGHT,
        MISSING_GRAPH_RECORD,
        MISSING_REFERENCE,
        OPERATION_DOES_NOT_MATCH_RECORD,
        UNRESOLVED_SCHEDULE_ROOT,
        MISSING_SCHEDULE_ROOT_CHANGE,
        CYCLIC_DEPENDENCIES
    }
}
