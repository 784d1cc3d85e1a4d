/*
 * Reads the clock's current time as an Instant truncated to whole milliseconds.
 */
package app.velvitix.core.backup.export

import java.time.Clock
import java.time.Instant

internal fun backupExportInstant(clock: Clock): Instant = Instant.ofEpochMilli(clock.millis())
