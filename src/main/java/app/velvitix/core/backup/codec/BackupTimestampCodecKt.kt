/*
 * Checks that an Instant equals itself after a round trip through epoch milliseconds.
 */
package app.velvitix.core.backup.codec

import java.time.DateTimeException
import java.time.Instant

/** Epoch-millisecond equality also covers Instant's invalid boundary. */
internal fun Instant.hasExactEpochMillisecondRepresentation(): Boolean =
    try {
        // Any sub-millisecond nanos are dropped, which breaks the equality.
        Instant.ofEpochMilli(toEpochMilli()) == this
    } catch (_: ArithmeticException) {
        false
    } catch (_: DateTimeException) {
        false
    }
