/*
 * Maps conflict resolution choices to and from their wire strings.
 */
package app.velvitix.core.sync.wire

enum class SyncConflictResolution(val rawValue: String) {
    KEPT_WINNING("keptWinning"),
    REAPPLIED_LOSING("reappliedLosing"),
    ACKNOWLEDGED("acknowledged");

    companion object {
        private val valuesByRawValue = entries.associateBy(SyncConflictResolution::rawValue)

        /**
         * Returns null for any unknown string, including case mismatches.
         */
        fun fromRawValue(rawValue: String): SyncConflictResolution? = valuesByRawValue[rawValue]
    }
}
