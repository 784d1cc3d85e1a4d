/*
 * Supplies the current instant from the injected Clock, truncated to whole milliseconds.
 */
package app.velvitix.core.data.transaction

import java.time.Clock
import java.time.Instant

class PersistenceClock(private val clock: Clock) {
    fun now(): Instant = Instant.ofEpochMilli(clock.millis())
}
