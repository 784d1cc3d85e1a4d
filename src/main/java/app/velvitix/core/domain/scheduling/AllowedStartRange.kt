/*
 * Models a window of allowed start instants with an inclusive lower bound and an upper bound that
 * a flag makes inclusive or exclusive. The constructor throws on an empty window, while
 * createOrNull runs the same check and returns null instead.
 */
package app.velvitix.core.domain.scheduling

import java.time.Instant

data class AllowedStartRange(
    val earliestStart: Instant,
    val latestStart: Instant,
    val includesLatestStart: Boolean = true,
) {
    init {
        require(isValid(earliestStart, latestStart, includesLatestStart)) {
            "AllowedStartRange must be non-empty under its upper-bound semantics"
        }
    }

    /**
     * The lower bound always counts as inside; only the upper comparison changes with the flag.
     */
    fun contains(instant: Instant): Boolean =
        instant >= earliestStart &&
            if (includesLatestStart) instant <= latestStart else instant < latestStart

    companion object {
        fun createOrNull(
            earliestStart: Instant,
            latestStart: Instant,
            includesLatestStart: Boolean = true,
        ): AllowedStartRange? =
            if (isValid(earliestStart, latestStart, includesLatestStart)) {
                AllowedStartRange(earliestStart, latestStart, includesLatestStart)
            } else {
                null
            }

        /**
         * Equal bounds are valid only when the upper bound is inclusive, since 10:00 to 10:00
         * exclusive would hold no instant at all.
         */
        private fun isValid(
            earliestStart: Instant,
            latestStart: Instant,
            includesLatestStart: Boolean,
        ): Boolean =
            earliestStart < latestStart ||
                (includesLatestStart && earliestStart == latestStart)
    }
}
