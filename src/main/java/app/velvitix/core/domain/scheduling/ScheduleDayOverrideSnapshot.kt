/*
 * Pairs a day override with its intervals so both pass along as one value.
 */
package app.velvitix.core.domain.scheduling

import app.velvitix.core.domain.model.ScheduleDayOverride
import app.velvitix.core.domain.model.ScheduleDayOverrideInterval

data class ScheduleDayOverrideSnapshot(
    val dayOverride: ScheduleDayOverride,
    val intervals: List<ScheduleDayOverrideInterval>,
)
