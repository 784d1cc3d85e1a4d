/*
 * Holds one account-deletion lifecycle as an immutable value whose constructor rejects any
 * inconsistent mix of phase, authorization fields, timestamps and generation. A lifecycle starts
 * in phase 0 through authorizationPrepared and then moves forward one phase at a time. advancing
 * covers each step except entering AUTHORIZED, which only recording can do because it also
 * supplies the request id, recovery token and expiry. Every transition goes through copy, so the
 * constructor rechecks all invariants on the result.
 */
package app.velvitix.core.auth.deletion

import java.time.Instant
import java.util.UUID

/**
 * Persisted state of one account-deletion authorization/commit/cleanup lifecycle.
 *
 * Invariants checked on construction:
 * - ``requestId`` and ``idempotencyKey`` are never the nil UUID;
 * - from [AccountDeletionLifecyclePhase.AUTHORIZED] on, request id, recovery token and expiry are all set,
 *   before that phase none of them is;
 * - ``exportCompletedAt`` is not later than ``exportOpportunityReviewedAt``;
 * - ``generation`` equals the phase order and increases by exactly one per transition;
 * - the "may have started" timestamps are set exactly when their phase has been reached.
 */
data class AccountDeletionLifecycle(
    val binding: AccountDeletionBinding,
    val requestId: UUID?,
    val idempotencyKey: UUID,
    val localFate: AccountDeletionLocalFate,
    val exportOpportunityReviewedAt: Instant,
    val exportCompletedAt: Instant?,
    val recoveryToken: String?,
    val expiresAt: Instant?,
    val phase: AccountDeletionLifecyclePhase,
    val authorizationMayHaveStartedAt: Instant?,
    val commitMayHaveStartedAt: Instant?,
    val updatedAt: Instant,
    val generation: Long,
) {
    /**
     * Any failed check throws INVALID_LIFECYCLE, so no instance can hold a broken state, including
     * one produced by copy.
     */
    init {
        val nilUuid = UUID(0, 0)
        val hasAuthorization = requestId != null && recoveryToken != null && expiresAt != null
        val noAuthorizationFields = requestId == null && recoveryToken == null && expiresAt == null
        // Phases from AUTHORIZED onward must carry all three authorization fields, and earlier
        // phases must carry none, so a partial set always fails.
        val authorizationIsRequired = phase.order >= AccountDeletionLifecyclePhase.AUTHORIZED.order
        // Example: COMMIT_MAY_HAVE_STARTED (order 3) needs generation 3 and both may-have-started
        // timestamps set, while AUTHORIZED (order 2) needs authorizationMayHaveStartedAt set and
        // commitMayHaveStartedAt null.
        val invalid = requestId == nilUuid ||
            idempotencyKey == nilUuid ||
            when (authorizationIsRequired) {
                true -> !hasAuthorization
                false -> !noAuthorizationFields
            } ||
            (recoveryToken != null && !AccountDeletionAuthorization.isValidRecoveryToken(recoveryToken)) ||
            (exportCompletedAt != null && exportCompletedAt > exportOpportunityReviewedAt) ||
            generation != phase.order.toLong() ||
            ((phase.order >= AccountDeletionLifecyclePhase.AUTHORIZATION_MAY_HAVE_STARTED.order) !=
                (authorizationMayHaveStartedAt != null)) ||
            ((phase.order >= AccountDeletionLifecyclePhase.COMMIT_MAY_HAVE_STARTED.order) !=
                (commitMayHaveStartedAt != null))
        if (invalid) {
            throw AccountDeletionLifecycleException(
                AccountDeletionLifecycleException.Kind.INVALID_LIFECYCLE,
            )
        }
    }

    /** Returns a lifecycle copy authenticated by ``authorization`` at ``now``. */
    fun recording(authorization: AccountDeletionAuthorization, now: Instant): AccountDeletionLifecycle {
        // Only AUTHORIZATION_MAY_HAVE_STARTED may record an authorization, and only one not yet
        // expired at now; an expiry equal to now is rejected.
        if (phase != AccountDeletionLifecyclePhase.AUTHORIZATION_MAY_HAVE_STARTED ||
            authorization.expiresAt.isAfter(now).not()
        ) {
            throw AccountDeletionLifecycleException(
                AccountDeletionLifecycleException.Kind.INVALID_TRANSITION,
                "${phase.rawValue} -> ${AccountDeletionLifecyclePhase.AUTHORIZED.rawValue}",
            )
        }

        // Moves from order 1 to 2 with generation + 1, matching the constructor's check;
        // commitMayHaveStartedAt stays null, as phase 2 requires.
        return copy(
            requestId = authorization.requestId,
            recoveryToken = authorization.recoveryToken,
            expiresAt = authorization.expiresAt,
            phase = AccountDeletionLifecyclePhase.AUTHORIZED,
            commitMayHaveStartedAt = null,
            updatedAt = now,
            generation = generation + 1L,
        )
    }

    /** Advances only through one legal phase step and returns the next lifecycle copy. */
    fun advancing(
        nextPhase: AccountDeletionLifecyclePhase,
        now: Instant,
    ): AccountDeletionLifecycle {
        // Only a single step forward is allowed: skipping, repeating or going back throws, and
        // LOCAL_CLEANUP_APPLIED has no successor. Advancing into AUTHORIZED fails in the
        // constructor because the authorization fields stay null.
        if (nextPhase.order != phase.order + 1) {
            throw AccountDeletionLifecycleException(
                AccountDeletionLifecycleException.Kind.INVALID_TRANSITION,
                "${phase.rawValue} -> ${nextPhase.rawValue}",
            )
        }

        // Each may-have-started timestamp is set to now only on entering its own phase and is
        // otherwise kept, so it records when that phase was first reached.
        return copy(
            phase = nextPhase,
            authorizationMayHaveStartedAt = when (nextPhase) {
                AccountDeletionLifecyclePhase.AUTHORIZATION_MAY_HAVE_STARTED -> now
                else -> authorizationMayHaveStartedAt
            },
            commitMayHaveStartedAt = when (nextPhase) {
                AccountDeletionLifecyclePhase.COMMIT_MAY_HAVE_STARTED -> now
                else -> commitMayHaveStartedAt
            },
            updatedAt = now,
            generation = generation + 1L,
        )
    }

    /**
     * Leaves out the recovery token and most other fields, so logging a lifecycle does not expose
     * the token.
     */
    override fun toString(): String {
        val displayRequestId = requestId?.toString() ?: "<pending>"
        return "AccountDeletionLifecycle(" +
            "requestId=$displayRequestId, " +
            "phase=${phase.rawValue}, " +
            "localFate=${localFate.rawValue}, " +
            "recoveryToken=<redacted>)"
    }

    companion object {
        /** Creates a pre-password lifecycle with phase 0 and no request authorization. */
        fun authorizationPrepared(
            binding: AccountDeletionBinding,
            idempotencyKey: UUID,
            localFate: AccountDeletionLocalFate,
            exportOpportunityReviewedAt: Instant,
            exportCompletedAt: Instant?,
            now: Instant,
        ): AccountDeletionLifecycle {
            // Starts at generation 0 with no authorization fields and no may-have-started
            // timestamps, the only state that phase 0 accepts.
            return AccountDeletionLifecycle(
                binding = binding,
                requestId = null,
                idempotencyKey = idempotencyKey,
                localFate = localFate,
                exportOpportunityReviewedAt = exportOpportunityReviewedAt,
                exportCompletedAt = exportCompletedAt,
                recoveryToken = null,
                expiresAt = null,
                phase = AccountDeletionLifecyclePhase.AUTHORIZATION_PREPARED,
                authorizationMayHaveStartedAt = null,
                commitMayHaveStartedAt = null,
                updatedAt = now,
                generation = 0L,
            )
        }
    }
}
