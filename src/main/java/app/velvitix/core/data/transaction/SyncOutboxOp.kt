/*
 * Lists the two outbox operations, upsert and tombstone, with their stored strings.
 */
package app.velvitix.core.data.transaction

enum class SyncOutboxOp(val rawValue: String) {
    UPSERT("upsert"),
    TOMBSTONE("tombstone"),
    ;

    companion object {
        /**
         * Matches case-sensitively and returns null for unknown strings.
         */
        fun fromRawValue(value: String): SyncOutboxOp? {
            return entries.firstOrNull { it.rawValue == value }
        }
    }
}
