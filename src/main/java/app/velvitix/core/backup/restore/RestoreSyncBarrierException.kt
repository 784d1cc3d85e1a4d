package app.velvitix.core.backup.restore

// Control-flow signal: no message, no cause, no suppression and no stack trace capture.
internal class RestoreSyncBarrierException : RuntimeException(null, null, false, false)
