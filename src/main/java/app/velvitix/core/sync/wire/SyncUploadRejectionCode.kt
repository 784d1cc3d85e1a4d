/*
 * Reasons an upload can be rejected, each paired with its wire string.
 */
package app.velvitix.core.sync.wire

enum class SyncUploadRejectionCode(val rawValue: String) {
    EPOCH_CHANGED("epoch_changed"),
    UPLOAD_CAS_CONFLICT("upload_cas_conflict"),
    UPLOAD_MANIFEST_MISMATCH("upload_manifest_mismatch"),
    UPLOAD_SNAPSHOT_INVALID("upload_snapshot_invalid"),
    INTERNAL("internal");

    companion object {
        /**
         * The map is built once from entries, so every constant can be found by its rawValue.
         */
        private val valuesByRawValue = entries.associateBy(SyncUploadRejectionCode::rawValue)
        /**
         * An unrecognised code returns null, so callers must handle values this enum lacks.
         */
        fun fromRawValue(rawValue: String): SyncUploadRejectionCode? = valuesByRawValue[rawValue]
    }
}
