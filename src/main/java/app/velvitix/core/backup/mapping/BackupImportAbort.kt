package app.velvitix.core.backup.mapping

// Control-flow exception: no message, no cause, no suppression and no stack trace.
private class BackupImportAbort(val error: BackupImportMappingError) : RuntimeException(null, null, false, false)
