package app.velvitix.core.backup.importing

/** Typed, side-effect-free failures for bounded UTF-8 reading. */
enum class BackupCappedReadError {
    /**
     * Raised both for a reported size and for actual bytes past the limit.
     */
    FILE_TOO_LARGE,
    INVALID_UTF8,
    READ_FAILED,
}
