/*
 * Upload purposes, each paired with its wire string.
 */
package app.velvitix.core.sync.wire

enum class SyncUploadPurpose(val rawValue: String) {
    INITIAL("initial"),
    REPLACE("replace");

    companion object {
        private val valuesByRawValue = entries.associateBy(SyncUploadPurpose::rawValue)
        /**
         * The lookup is exact and case-sensitive, and an unknown string gives null instead of
         * throwing.
         */
        fun fromRawValue(rawValue: String): SyncUploadPurpose? = valuesByRawValue[rawValue]
    }
}
