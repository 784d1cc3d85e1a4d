/*
 * Enumerates the reasons the initial-authority flow can be blocked, each paired with a string form
 * that fromRawValue maps back to its constant.
 */
package app.velvitix.core.sync.binding

/** Blockers that stop the initial-authority sync flow. */
enum class SyncInitialAuthorityBlocker(
    val rawValue: String
) {
    LOCAL_REVISION_CHANGED(
        rawValue = "localRevisionChanged"
    ),
    BINDING_CHANGED(
        rawValue = "bindingChanged"
    ),
    REMOTE_SESSION_EXPIRED(
        rawValue = "remoteSessionExpired"
    ),
    SERVER_CAS_CONFLICT(
        rawValue = "serverCASConflict"
    ),
    REMOTE_VALIDATION_FAILED(
        rawValue = "remoteValidationFailed"
    ),
    REMOTE_INTERNAL_FAILURE(
        rawValue = "remoteInternalFailure"
    );

    companion object {
        /**
         * Searches all constants in declaration order and returns null when no rawValue matches
         * exactly, because the comparison is case-sensitive.
         */
        fun fromRawValue(
            rawValue: String
        ): SyncInitialAuthorityBlocker? = values().firstOrNull {
            it.rawValue == rawValue
        }
    }
}
