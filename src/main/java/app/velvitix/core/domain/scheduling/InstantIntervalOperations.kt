/*
 * Provides interval arithmetic on half-open instant intervals, where the start is included and the
 * end excluded, for the day availability calculation. union sorts intervals and merges those that
 * overlap or touch. subtract first normalizes both of its lists through union, then sweeps each
 * interval against the blockers. Because of this, callers may pass unsorted, overlapping lists.
 */
package app.velvitix.core.domain.scheduling

import app.velvitix.core.domain.time.InstantInterval
import java.time.Duration
import java.time.Instant

internal object InstantIntervalOperations {
    private const val NANOS_PER_SECOND = 1_000_000_000.0

    /**
     * Intervals that only touch, such as 09–10 and 10–11, or that are disjoint give null.
     */
    fun intersection(
        first: InstantInterval,
        second: InstantInterval
    ): InstantInterval? {
        val start = maxOf(first.start, second.start)
        val endExclusive = minOf(first.endExclusive, second.endExclusive)

        return if (start < endExclusive) {
            InstantInterval(start, endExclusive)
        } else {
            null
        }
    }

    fun contains(
        interval: InstantInterval,
        instant: Instant
    ): Boolean =
        instant >= interval.start && instant < interval.endExclusive

    /**
     * Shared boundaries count, so an interval contains itself.
     */
    fun contains(
        container: InstantInterval,
        candidate: InstantInterval
    ): Boolean =
        container.start <= candidate.start &&
            candidate.endExclusive <= container.endExclusive

    /**
     * Keeps the fractional part; for example, 90 s and 500 ms gives 90.5.
     */
    fun durationSeconds(interval: InstantInterval): Double {
        val duration = Duration.between(interval.start, interval.endExclusive)
        return duration.seconds + duration.nano / NANOS_PER_SECOND
    }

    /**
     * Uses <= so touching intervals join; for example, 09–10, 10–11 and 12–13 become 09–11 and
     * 12–13. Empty input gives an empty list.
     */
    fun union(intervals: List<InstantInterval>): List<InstantInterval> {
        val sorted = intervals
            .sortedWith(
                compareBy<InstantInterval> { interval -> interval.start }
                    .thenBy { interval -> interval.endExclusive }
            )

        var current = sorted.firstOrNull() ?: return emptyList()
        val result = mutableListOf<InstantInterval>()

        sorted.drop(1).forEach { next ->
            if (next.start <= current.endExclusive) {
                // maxOf keeps the current end when next lies wholly inside current.
                current = InstantInterval(
                    start = current.start,
                    endExclusive = maxOf(current.endExclusive, next.endExclusive)
                )
            } else {
                result += current
                current = next
            }
        }
        result += current

        return result.toList()
    }

    fun subtract(
        intervals: List<InstantInterval>,
        blockers: List<InstantInterval>
    ): List<InstantInterval> {
        // The sweep's continue and break rely on the blockers being sorted and disjoint.
        val normalizedIntervals = union(intervals)
        val normalizedBlockers = union(blockers)
        if (normalizedIntervals.isEmpty() || normalizedBlockers.isEmpty()) {
            return normalizedIntervals
        }

        val result = mutableListOf<InstantInterval>()
        normalizedIntervals.forEach { interval ->
            var cursor = interval.start
            for (blocker in normalizedBlockers) {
                if (blocker.endExclusive <= cursor) continue
                if (blocker.start >= interval.endExclusive) break

                if (cursor < blocker.start) {
                    result += InstantInterval(
                        start = cursor,
                        endExclusive = minOf(blocker.start, interval.endExclusive)
                    )
                }

                // For example, interval 09–17 with blockers 10–11 and 16–18 emits 09–10 and 11–16;
                // the cursor then reaches 18, which is past 17, so the loop stops and no tail is
                // added.
                cursor = maxOf(cursor, blocker.endExclusive)
                if (cursor >= interval.endExclusive) break
            }

            if (cursor < interval.endExclusive) {
                result += InstantInterval(
                    start = cursor,
                    endExclusive = interval.endExclusive
                )
            }
        }

        return result.toList()
    }
}
