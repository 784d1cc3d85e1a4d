/*
 * Checks zone ids against the set ZoneId reported when this object was first loaded. The match is
 * exact and case-sensitive.
 */
package app.velvitix.core.sync.wire

import java.time.ZoneId

/** Time zone identifiers the wire accepts: the region ids this runtime knows, matched exactly. */
internal object SyncWireTimeZones {
    private val knownIdentifiers: Set<String> = ZoneId.getAvailableZoneIds()

    fun isValid(identifier: String): Boolean = identifier in knownIdentifiers
}
