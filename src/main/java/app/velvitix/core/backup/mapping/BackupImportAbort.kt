package app.velvitix.core.backup.mapping

// Control-flow exception: no message, no cause, no suppression and no stack trace.
internal class BackupImportAbort(val error: BackupImportMappingError) : RuntimeException(null, null, false, false)
