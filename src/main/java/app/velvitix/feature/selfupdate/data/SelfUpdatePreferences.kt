package app.velvitix.feature.selfupdate.data

/**
 * Local self-update state: the dismissed target version and the last-check timestamp.
 */
interface SelfUpdatePreferences {
    /** The version code the user dismissed. */
    suspend fun dismissedVersionCode(): Long?

    /** Persists the dismissed version code. */
    suspend fun setDismissedVersionCode(versionCode: Long)

    /** Epoch milliseconds of the last check. */
    suspend fun lastCheckEpochMillis(): Long?

    /** Persists the last-check timestamp. */
    suspend fun setLastCheckEpochMillis(epochMillis: Long)
}
