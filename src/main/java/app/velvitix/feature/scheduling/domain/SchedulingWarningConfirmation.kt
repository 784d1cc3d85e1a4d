/*
 * Records that a user confirmed a set of warnings for one mutation intent. Later, accepts allows
 * the mutation only if the intent fingerprint is unchanged and each current warning was among
 * those confirmed.
 */
package app.velvitix.feature.scheduling.domain

import app.velvitix.core.domain.scheduling.SchedulingConflict

@ConsistentCopyVisibility
data class SchedulingWarningConfirmation private constructor(
    val intentFingerprint: SchedulingMutationIntentFingerprint,
    val warningFingerprints: List<SchedulingWarningFingerprint>,
) {
    fun accepts(
        currentIntentFingerprint: SchedulingMutationIntentFingerprint,
        currentWarnings: List<SchedulingConflict>,
    ): Boolean {
        if (intentFingerprint != currentIntentFingerprint) {
            return false
        }

        val confirmed = warningFingerprints.toHashSet()
        // Confirmed warnings that no longer occur are ignored, and an empty current list is
        // accepted. One new warning is enough to reject.
        return currentWarnings.canonicalWarningFingerprints().all(confirmed::contains)
    }

    companion object {
        /**
         * Only this module can create a confirmation, and the warnings are stored as their
         * canonical fingerprints.
         */
        internal fun create(
            intentFingerprint: SchedulingMutationIntentFingerprint,
            warnings: List<SchedulingConflict>,
        ): SchedulingWarningConfirmation = SchedulingWarningConfirmation(
            intentFingerprint = intentFingerprint,
            warningFingerprints = warnings.canonicalWarningFingerprints(),
        )
    }
}
