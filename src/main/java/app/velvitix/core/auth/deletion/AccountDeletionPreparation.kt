/*
 * Holds the deletion choices and, on construction, rejects any export that finished after the
 * moment its export opportunity was reviewed.
 */
package app.velvitix.core.auth.deletion

import java.time.Instant

data class AccountDeletionPreparation(
    val localFate: AccountDeletionLocalFate,
    val exportOpportunityReviewedAt: Instant,
    val exportCompletedAt: Instant?,
) {
    init {
        // Equal instants pass, and a null completion time is always accepted.
        if (
            exportCompletedAt != null &&
            exportCompletedAt > exportOpportunityReviewedAt
        ) {
            throw AccountDeletionExecutorException(
                AccountDeletionExecutorException.Kind.INVALID_PREPARATION,
            )
        }
    }
}
