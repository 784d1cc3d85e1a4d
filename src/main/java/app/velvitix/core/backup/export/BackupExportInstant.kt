package app.velvitix.core.backup.export

import java.time.Clock
import java.time.Instant

/**
 * Truncates to whole milliseconds, dropping any finer precision the clock offers.
 */
internal fun Clock.backupExportInstant(): Instant = Instant.ofEpochMilli(millis())
