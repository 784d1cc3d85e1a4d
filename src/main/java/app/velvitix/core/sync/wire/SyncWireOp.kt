/*
 * Maps the two operation names to enum values; fromRawValue returns null for any other string,
 * including a different letter case.
 */
package app.velvitix.core.sync.wire

enum class SyncWireOp(val rawValue: String) {
    UPSERT("upsert"),
    TOMBSTONE("tombstone");

    companion object {
        private val valuesByRawValue: Map<String, SyncWireOp> = entries.associateBy { it.rawValue }

        fun fromRawValue(rawValue: String): SyncWireOp? = valuesByRawValue[rawValue]
    }
}
