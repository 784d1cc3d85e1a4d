/*
 * Records as an immutable value whether the export opportunity was reviewed before deletion. A
 * proof starts unreviewed. A successful share or an explicit skip returns a new reviewed proof.
 * preparation turns a reviewed proof into an AccountDeletionPreparation and throws
 * INVALID_PREPARATION while it is still unreviewed.
 */
package app.velvitix.core.auth.deletion

import java.time.Instant

internal class AccountDeletionExportProof private constructor(
    private val decision: Decision
) {
    constructor() : this(Decision.NotReviewed)

    val isReviewed: Boolean get() = decision != Decision.NotReviewed
    val exportCompletedAt: Instant? get() = (decision as? Decision.Shared)?.completedAt

    fun recordingShareCompletion(
        completed: Boolean,
        hadError: Boolean,
        completedAt: Instant
    ): AccountDeletionExportProof =
        if (completed && !hadError) AccountDeletionExportProof(Decision.Shared(completedAt)) else this

    /**
     * Always replaces the decision, even an earlier share, so exportCompletedAt becomes null
     * afterwards.
     */
    fun recordingExplicitSkip(reviewedAt: Instant): AccountDeletionExportProof =
        AccountDeletionExportProof(Decision.Skipped(reviewedAt))

    fun preparation(startedAt: Instant): AccountDeletionPreparation =
        when (val value = decision) {
            Decision.NotReviewed -> throw AccountDeletionExecutorException(
                AccountDeletionExecutorException.Kind.INVALID_PREPARATION
            )
            is Decision.Shared -> AccountDeletionPreparation(
                localFate = AccountDeletionLocalFate.KEEP_LOCAL,
                exportOpportunityReviewedAt = maxOf(startedAt, value.completedAt),
                exportCompletedAt = value.completedAt
            )
            is Decision.Skipped -> AccountDeletionPreparation(
                localFate = AccountDeletionLocalFate.KEEP_LOCAL,
                exportOpportunityReviewedAt = maxOf(startedAt, value.reviewedAt),
                exportCompletedAt = null
            )
        }

    private sealed interface Decision {
        data object NotReviewed : Decision
        data class Shared(val completedAt: Instant) : Decision
        data class Skipped(val reviewedAt: Instant) : Decision
    }
}
