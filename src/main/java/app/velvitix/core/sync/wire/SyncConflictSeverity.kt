/*
 * Maps conflict severities to and from their wire strings.
 */
package app.velvitix.core.sync.wire

enum class SyncConflictSeverity(val rawValue: String) {
    REQUIRES_MASTER_ACTION("requires_master_action"),
    INFORMATIONAL("informational");

    companion object {
        private val valuesByRawValue = entries.associateBy(SyncConflictSeverity::rawValue)

        /**
         * Unknown or differently cased strings yield null rather than throwing.
         */
        fun fromRawValue(rawValue: String): SyncConflictSeverity? = valuesByRawValue[rawValue]
    }
}
