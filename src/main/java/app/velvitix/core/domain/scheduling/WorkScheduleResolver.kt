/*
 * Resolves a single ScheduleDate by combining dated weekly revisions with per-date overrides. The
 * constructor copies both lists, so later changes to the caller's lists do not affect resolution.
 */
package app.velvitix.core.domain.scheduling

class WorkScheduleResolver(
    revisions: List<WorkScheduleRevision>,
    overrides: List<ScheduleDayOverrideValue> = emptyList(),
) {
    private val revisions = revisions.toList()
    private val overrides = overrides.toList()

    /**
     * With no active revision, the result is Unconfigured, even when an override exists. A DayOff
     * override wins, and CustomHours uses the override's ranges even when they are empty. Without
     * an override, a weekday that is missing or mapped to no ranges becomes DayOff.
     */
    fun resolve(date: ScheduleDate): ResolvedWorkday =
        activeRevision(date)?.let { revision ->
            val override = selectedOverride(date)
            override?.let { value ->
                when (val rule = value.rule) {
                    ScheduleDayOverrideRule.DayOff -> ResolvedWorkday.DayOff(revision.id, value.id)
                    is ScheduleDayOverrideRule.CustomHours -> ResolvedWorkday.Working(
                        revision.id,
                        value.id,
                        rule.ranges,
                    )
                }
            } ?: revision.weeklyRanges[date.weekday].orEmpty().takeIf { it.isNotEmpty() }?.let { ranges ->
                ResolvedWorkday.Working(revision.id, null, ranges)
            } ?: ResolvedWorkday.DayOff(revision.id, null)
        } ?: ResolvedWorkday.Unconfigured

    /**
     * The latest effectiveFrom on or before the date applies, and ties are settled by the id's
     * text.
     */
    private fun activeRevision(date: ScheduleDate): WorkScheduleRevision? =
        revisions
            .asSequence()
            .filter { it.effectiveFrom <= date }
            .maxWithOrNull(REVISION_ORDERING)

    /**
     * When several overrides share a date, the one whose id sorts first as text is used.
     */
    private fun selectedOverride(date: ScheduleDate): ScheduleDayOverrideValue? =
        overrides
            .asSequence()
            .filter { it.date == date }
            .minByOrNull { it.id.toString() }

    companion object {
        private val REVISION_ORDERING: Comparator<WorkScheduleRevision> =
            compareBy<WorkScheduleRevision> { it.effectiveFrom }
                .thenBy { it.id.toString() }
    }
}
