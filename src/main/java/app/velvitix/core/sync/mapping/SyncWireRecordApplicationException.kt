package app.velvitix.core.sync.mapping

import java.util.UUID

/**
 * Failure applying a single sync wire record at the persistence boundary.
 *
 * The message carries only the [Kind], never record content.
 */
class SyncWireRecordApplicationException(
    val kind: Kind,
    val entityId: UUID,
) : Exception("Sync record application failed: $kind") {

    /**
     * Callers branch on this kind; entityId names the failing record without its fields.
     */
    enum class Kind {
        INVALID_RECORD,

        RECORD_DOES_NOT_ROUND_TRIP,

        WRITE_FAILED,
    }
}
