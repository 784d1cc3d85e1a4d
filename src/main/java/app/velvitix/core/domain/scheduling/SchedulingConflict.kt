/*
 * Holds a conflict source together with the instant interval it covers.
 */
package app.velvitix.core.domain.scheduling

import app.velvitix.core.domain.time.InstantInterval

data class SchedulingConflict(
    val source: SchedulingConflictSource,
    val interval: InstantInterval,
)
