package app.velvitix.core.backup.importing

/** Bounded UTF-8 read outcome. Failure values expose no document contents. */
sealed interface BackupCappedReadResult {
    /**
     * Plain class, so equality is by identity, unlike Failure.
     */
    class Success(val document: BackupUtf8Document) : BackupCappedReadResult

    data class Failure(val error: BackupCappedReadError) : BackupCappedReadResult
}
