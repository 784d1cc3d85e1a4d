/*
 * Maps remote rejection codes, given as raw wire strings, to enum values and groups each one under
 * a local authority blocker.
 */
package app.velvitix.core.sync.binding

enum class SyncInitialRemoteRejection(val rawValue: String) {
    EPOCH_CHANGED("epoch_changed"),
    UPLOAD_CAS_CONFLICT("upload_cas_conflict"),
    UPLOAD_MANIFEST_MISMATCH("upload_manifest_mismatch"),
    UPLOAD_SNAPSHOT_INVALID("upload_snapshot_invalid"),
    INTERNAL("internal");

    /**
     * EPOCH_CHANGED and UPLOAD_CAS_CONFLICT share one blocker, the two upload validation codes
     * share another, and INTERNAL alone maps to REMOTE_INTERNAL_FAILURE.
     */
    val blocker: SyncInitialAuthorityBlocker
        get() = when (this) {
            EPOCH_CHANGED,
            UPLOAD_CAS_CONFLICT -> SyncInitialAuthorityBlocker.SERVER_CAS_CONFLICT
            UPLOAD_MANIFEST_MISMATCH,
            UPLOAD_SNAPSHOT_INVALID -> SyncInitialAuthorityBlocker.REMOTE_VALIDATION_FAILED
            INTERNAL -> SyncInitialAuthorityBlocker.REMOTE_INTERNAL_FAILURE
        }

    companion object {
        private val byRawValue = entries.associateBy(SyncInitialRemoteRejection::rawValue)

        /**
         * Returns null for any string without an exact rawValue match, so callers must handle
         * unknown codes.
         */
        fun fromRawValue(rawValue: String): SyncInitialRemoteRejection? = byRawValue[rawValue]
    }
}
