package app.velvitix.core.auth.deletion

/**
 * The user's chosen fate for local data in one account-deletion lifecycle.
 */
enum class AccountDeletionLocalFate(
    /** Persisted value. */
    val rawValue: String,
) {
    /** Keep local data. */
    KEEP_LOCAL(rawValue = "keepLocal"),

    /** Wipe local data. */
    WIPE_LOCAL(rawValue = "wipeLocal"),
    ;

    companion object {
        /** Decodes a persisted fate; returns ``null`` for unknown values. */
        fun fromRawValue(rawValue: String): AccountDeletionLocalFate? {
            // Decoding depends on the stored string. Changing a rawValue makes previously stored
            // fates decode as null.
            for (fate in entries) {
                if (fate.rawValue == rawValue) {
                    return fate
                }
            }
            return null
        }
    }
}
