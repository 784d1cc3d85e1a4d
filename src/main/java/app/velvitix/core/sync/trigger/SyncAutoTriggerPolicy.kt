package app.velvitix.core.sync.trigger

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * Auto-trigger policy constants. The jitter ([JITTER_MIN]..[JITTER_MAX])
 * multiplies transport backoff; RETRY_AFTER is the FLOOR. Backoff is capped
 * at the ladder's last rung (15 min, before jitter) and is never infinite.
 */
object SyncAutoTriggerPolicy {
    val MUTATION_DEBOUNCE: Duration = 5.seconds
    /** Max delay a sustained edit stream may postpone the debounced pass. */
    val MUTATION_DEBOUNCE_CEILING: Duration = 30.seconds
    val ACTIVATION_MINIMUM_SINCE_SUCCESS: Duration = 60.seconds
    val PERIODIC_INTERVAL: Duration = 5.minutes
    /** 60s doubling, capped at 15 min; the last rung is the backoff cap. */
    val RETRY_LADDER: List<Duration> = listOf(60.seconds, 120.seconds, 240.seconds, 480.seconds, 900.seconds)
    val ACTION_REQUIRED_REPROBE: Duration = 15.minutes
    val BUSY_EXECUTOR_RETRY: Duration = 10.seconds
    const val JITTER_MIN: Double = 0.8
    const val JITTER_MAX: Double = 1.2

    /**
     * Transport backoff for the Nth consecutive failure (N ≥ 1): the ladder
     * rung at min(N-1, last), multiplied by the caller-chosen jitter scale,
     * floored to the server RETRY_AFTER. Pure: every input is caller-owned,
     * so the bounds are unit-testable without a clock.
     */
    fun transportRetryDelay(failureCount: Int, jitterScale: Double, retryAfterSeconds: Int?): Duration {
        // A count of zero or below throws IllegalArgumentException; the first failure is 1.
        require(failureCount >= 1)
        require(jitterScale in JITTER_MIN..JITTER_MAX)
        // Counts past the ladder reuse the last rung: failure 1 gives 60s, failure 7 gives 900s.
        val rung = RETRY_LADDER[(failureCount - 1).coerceAtMost(RETRY_LADDER.lastIndex)]
        // Third failure at scale 0.8: 240s * 0.8 = 192s. The largest result is 900s * 1.2 = 1080s.
        val backedOff = rung * jitterScale
        val floor = retryAfterSeconds?.seconds ?: Duration.ZERO
        // A RETRY_AFTER of 300s wins over a 192s backoff, and it may exceed the ladder cap.
        return maxOf(backedOff, floor)
    }

    /** Minimum spacing between passes triggered by network changes. */
    val NETWORK_EDGE_THROTTLE: Duration = 60.seconds

    /** Shared 30-min conflict inbox refresh throttle. */
    val CONFLICT_INBOX_REFRESH_THROTTLE: Duration = 30.minutes

    /** Post-connectivity-edge settle delay before the network-recovery pass. */
    val NETWORK_SETTLE: Duration = 3.seconds
}
