/*
 * Saves the service editor's mode, its pending create id and its draft in a SavedStateHandle as a
 * versioned list of seven strings, and reads them back. save encodes through toFieldsOrNull, and
 * restore decodes through toStringListOrNull and then toSnapshotOrNull. All three public methods
 * share the single KEY_SNAPSHOT entry. A failed encoding, a total over the character cap, or a
 * restored snapshot for another mode removes the entry instead of leaving a stale one.
 */
package app.velvitix.feature.services.ui

import androidx.lifecycle.SavedStateHandle
import app.velvitix.core.common.id.toUuidOrNull
import app.velvitix.core.domain.DomainValueLimits
import java.util.UUID

internal class SavedStateHandleServiceEditorSavedState(
    private val savedStateHandle: SavedStateHandle,
) : ServiceEditorSavedState {
    override fun restore(mode: ServiceEditorMode): ServiceEditorSavedSnapshot? {
        // Each step yields null on a mismatch: a value that is not a list, an element that is not
        // a string, more than 32768 characters in all, or a layout that toSnapshotOrNull rejects.
        val snapshot = (savedStateHandle.get<Any>(KEY_SNAPSHOT) ?: return null)
            .toStringListOrNull()
            ?.takeIf { fields ->
                fields.sumOf { field -> field.length.toLong() } <= MAX_SAVED_CHARACTERS.toLong()
            }
            ?.toSnapshotOrNull()
        // A null snapshot never equals the non-null mode. Edit is compared by value, so an Edit
        // saved for another serviceId is also discarded, and the key is cleared.
        if (snapshot?.mode == mode) {
            return snapshot
        }
        clear()
        return null
    }

    override fun save(snapshot: ServiceEditorSavedSnapshot) {
        val fields = snapshot.toFieldsOrNull() ?: run {
            clear()
            return
        }
        // The sum is a Long so that it cannot overflow Int, and the cap covers all seven fields
        // together.
        val size = fields.sumOf { field -> field.length.toLong() }
        if (size > MAX_SAVED_CHARACTERS.toLong()) {
            clear()
            return
        }
        savedStateHandle[KEY_SNAPSHOT] = fields
    }

    override fun clear() {
        savedStateHandle.remove<Any>(KEY_SNAPSHOT)
    }

    private fun Any.toStringListOrNull(): List<String>? {
        val source = this as? List<*> ?: return null
        // The return inside the inline map lambda exits the whole function, so the first element
        // that is not a string makes the result null.
        return source.map { value -> value as? String ?: return null }
    }

    private fun ServiceEditorSavedSnapshot.toFieldsOrNull(): ArrayList<String>? {
        val hasMode = mode == ServiceEditorMode.Create
        val hasCreateId = createServiceId != null
        // Create must carry a createServiceId and Edit must not; on a mismatch nothing is encoded
        // and save clears the key.
        if (hasMode != hasCreateId) return null
        // Element order must match the INDEX constants, and an id slot that does not apply is
        // stored as an empty string.
        return arrayListOf(
            SNAPSHOT_VERSION,
            if (hasMode) MODE_CREATE else MODE_EDIT,
            (mode as? ServiceEditorMode.Edit)?.serviceId?.toString().orEmpty(),
            createServiceId?.toString().orEmpty(),
            draft.title,
            draft.defaultDurationMinutes.toString(),
            draft.priceText,
        )
    }

    private fun List<String>.toSnapshotOrNull(): ServiceEditorSavedSnapshot? {
        // A different version string rejects data written in another layout instead of misreading
        // it.
        if (size != FIELD_COUNT || this[INDEX_VERSION] != SNAPSHOT_VERSION) return null
        val (mode, pendingCreateId) = when (this[INDEX_MODE]) {
            MODE_CREATE -> {
                // Create needs an empty service-id slot and a parseable create id, and Edit needs
                // the reverse.
                if (this[INDEX_SERVICE_ID].isNotEmpty()) return null
                ServiceEditorMode.Create to (this[INDEX_CREATE_SERVICE_ID].toUuidOrNull() ?: return null)
            }

            MODE_EDIT -> {
                if (this[INDEX_CREATE_SERVICE_ID].isNotEmpty()) return null
                ServiceEditorMode.Edit(serviceId = this[INDEX_SERVICE_ID].toUuidOrNull() ?: return null) to
                    null
            }

            else -> return null
        }
        // A duration such as "abc", or one that fails isValidDurationMinutes, rejects the whole
        // snapshot, while title and price text are restored unchecked.
        val duration = this[INDEX_DURATION_MINUTES].toIntOrNull()
            ?.takeIf(DomainValueLimits::isValidDurationMinutes) ?: return null
        return ServiceEditorSavedSnapshot(
            mode = mode,
            draft = ServiceEditorDraft(
                title = this[INDEX_TITLE],
                defaultDurationMinutes = duration,
                priceText = this[INDEX_PRICE_TEXT],
            ),
            createServiceId = pendingCreateId,
        )
    }

    private companion object {
        const val KEY_SNAPSHOT = "serviceEditor.snapshot"
        const val SNAPSHOT_VERSION = "2"
        const val MODE_CREATE = "create"
        const val MODE_EDIT = "edit"
        const val MAX_SAVED_CHARACTERS = 32 * 1024
        /**
         * Must equal the element count built in toFieldsOrNull.
         */
        const val FIELD_COUNT = 7
        const val INDEX_VERSION = 0
        const val INDEX_MODE = 1
        const val INDEX_SERVICE_ID = 2
        const val INDEX_CREATE_SERVICE_ID = 3
        const val INDEX_TITLE = 4
        const val INDEX_DURATION_MINUTES = 5
        const val INDEX_PRICE_TEXT = 6
    }
}
