package app.velvitix.core.common.time

import java.time.ZoneId

/** Источник текущей часовой зоны. */
fun interface ZoneIdProvider {
    /**
     * Returns the zone at call time, and tests can pass a lambda with a fixed zone.
     */
    fun currentZoneId(): ZoneId
}
