/*
 * Persists the package detail screen's snapshot in a SavedStateHandle as a versioned list of five
 * strings. The list holds the version, packageId, reversalEntryId, hasAttemptedWrite and the
 * prior-used-units draft, or "-" when there is no draft. restore parses that list back, and
 * returns a snapshot only when every field is valid and the packageId matches. Otherwise it
 * removes the entry and returns null.
 */
package app.velvitix.feature.packages.ui

import androidx.lifecycle.SavedStateHandle

import app.velvitix.core.common.id.toUuidOrNull

import java.util.UUID

internal class SavedStateHandleClientPackageDetailSavedState(
    private val savedStateHandle: SavedStateHandle,
) : ClientPackageDetailSavedState {
    /**
     * Example: a stored list ["2", P, R, "true", "3"] restored with packageId P yields a draft of
     * 3. Restoring the same list with a different id clears the entry and returns null. map is
     * inline, so the return inside its lambda exits restore itself.
     */
    override fun restore(packageId: UUID): ClientPackageDetailSavedSnapshot? {
        // Any stored entry that is not a list of strings is treated as invalid.
        val values = (savedStateHandle.get<Any?>(KEY_SNAPSHOT) as? List<*>)
            ?.map { value -> value as? String ?: return invalid() }
        // A missing entry also passes through invalid(), which just removes a key that is not
        // there.
        return values
            ?.toSnapshotOrNull()
            ?.takeIf { snapshot -> snapshot.packageId == packageId }
            ?: invalid()
    }

    override fun save(snapshot: ClientPackageDetailSavedSnapshot) {
        // An ArrayList of Strings can be stored in the handle's Bundle. The element order must
        // match the indices read in toSnapshotOrNull.
        savedStateHandle[KEY_SNAPSHOT] = arrayListOf(
            SNAPSHOT_VERSION,
            snapshot.packageId.toString(),
            snapshot.reversalEntryId.toString(),
            snapshot.hasAttemptedWrite.toString(),
            snapshot.priorUsedUnitsDraft?.toString() ?: NO_DRAFT,
        )
    }

    override fun clear() {
        savedStateHandle.remove<List<String>>(KEY_SNAPSHOT)
    }

    /**
     * Removing the entry stops the same bad or mismatched data from being parsed again on the next
     * restore.
     */
    private fun invalid(): ClientPackageDetailSavedSnapshot? {
        clear()
        return null
    }

    private fun List<String>.toSnapshotOrNull(): ClientPackageDetailSavedSnapshot? =
        if (size == FIELD_COUNT && this[0] == SNAPSHOT_VERSION) {
            // Only the exact output of Boolean.toString is accepted, so "TRUE" or "1" rejects the
            // whole snapshot.
            val hasAttemptedWrite = when (this[3]) {
                true.toString() -> true
                false.toString() -> false
                else -> return null
            }
            // "-" means no draft. A non-numeric or negative value, such as "-1", rejects the
            // snapshot.
            val draft = when (val raw = this[4]) {
                NO_DRAFT -> null
                else -> raw.toIntOrNull()?.takeIf { value -> value >= 0 } ?: return null
            }
            ClientPackageDetailSavedSnapshot(
                packageId = this[1].toUuidOrNull() ?: return null,
                reversalEntryId = this[2].toUuidOrNull() ?: return null,
                hasAttemptedWrite = hasAttemptedWrite,
                priorUsedUnitsDraft = draft,
            )
        } else {
            null
        }

    private companion object {
        const val KEY_SNAPSHOT = "clientPackageDetail.snapshot"
        /**
         * Changing this version makes every previously stored list fail the check, so it is
         * discarded instead of misread.
         */
        const val SNAPSHOT_VERSION = "2"
        const val FIELD_COUNT = 5
        const val NO_DRAFT = "-"
    }
}
