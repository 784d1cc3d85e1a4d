/*
 * Lists the three authority options for the initial sync, each with a string form; fromRawValue
 * returns the matching constant or null for unknown text.
 */
package app.velvitix.core.sync.binding

/** Authority choices available for the initial sync. */
enum class SyncInitialAuthorityFlow(
    val rawValue: String
) {
    INITIAL_UPLOAD(
        rawValue = "initialUpload"
    ),
    USE_SERVER(
        rawValue = "useServer"
    ),
    USE_DEVICE(
        rawValue = "useDevice"
    );

    companion object {
        fun fromRawValue(
            rawValue: String
        ): SyncInitialAuthorityFlow? = values().firstOrNull {
            it.rawValue == rawValue
        }
    }
}
