/*
 * Keeps one client editor snapshot in a SavedStateHandle as a flat list of ten strings under a
 * single key. save encodes it with toFields, and restore decodes it with toStringListOrNull and
 * then toSnapshotOrNull. Any mismatch in field count, version, mode, client id, birthday or
 * visibility flag rejects the data. Oversized or invalid data, or a snapshot for another mode,
 * clears the stored entry rather than keeping it.
 */
package app.velvitix.feature.clients.ui

import androidx.lifecycle.SavedStateHandle
import java.time.LocalDate
import java.util.UUID

internal class SavedStateHandleClientEditorSavedState(
    private val savedStateHandle: SavedStateHandle,
) : ClientEditorSavedState {
    override fun restore(mode: ClientEditorMode): ClientEditorSavedSnapshot? {
        // The value is read as Any so that a stored value of an unexpected type is filtered out
        // below instead of failing a cast.
        val stored = savedStateHandle.get<Any>(KEY_SNAPSHOT) ?: return null
        val snapshot = stored
            .toStringListOrNull()
            ?.takeIf { it.sumOf(String::length) <= MAX_SAVED_CHARACTERS }
            ?.toSnapshotOrNull()
        return when {
            // A rejected or mismatched snapshot is removed, so a later restore does not find it
            // again.
            snapshot == null || snapshot.mode != mode -> {
                clear()
                null
            }

            else -> snapshot
        }
    }

    override fun save(snapshot: ClientEditorSavedSnapshot) {
        val stringFields = snapshot.toFields()
        // Over the cap, the previous entry is dropped so that an older draft is never restored in
        // its place.
        if (stringFields.sumOf(String::length) > MAX_SAVED_CHARACTERS) {
            clear()
        } else {
            savedStateHandle[KEY_SNAPSHOT] = stringFields
        }
    }

    override fun clear() {
        savedStateHandle.remove<Any>(KEY_SNAPSHOT)
    }

    private fun Any.toStringListOrNull(): List<String>? {
        val values = this as? List<*> ?: return null
        // The non-local return makes the whole result null as soon as any element is not a String.
        return values.map { value -> value as? String ?: return null }
    }

    // Field order follows the INDEX_* constants.
    private fun ClientEditorSavedSnapshot.toFields(): ArrayList<String> =
        arrayListOf(
            SNAPSHOT_VERSION,
            when (mode) {
                ClientEditorMode.Create -> MODE_CREATE
                is ClientEditorMode.Edit -> MODE_EDIT
            },
            (mode as? ClientEditorMode.Edit)?.clientId?.toString().orEmpty(),
            draft.name,
            draft.phone,
            draft.importantInfo,
            draft.note,
            draft.birthday?.toString().orEmpty(),
            draft.source,
            isSourceVisible.toString(),
        )

    private fun List<String>.toSnapshotOrNull(): ClientEditorSavedSnapshot? {
        if (size != FIELD_COUNT || get(INDEX_VERSION) != SNAPSHOT_VERSION) return null
        val mode = when (get(INDEX_MODE)) {
            MODE_CREATE -> {
                // A Create snapshot must leave the client id slot empty, or it counts as corrupt.
                if (get(INDEX_CLIENT_ID).isNotEmpty()) return null
                ClientEditorMode.Create
            }

            MODE_EDIT -> {
                val clientId = get(INDEX_CLIENT_ID).toClientEditorUuidOrNull() ?: return null
                ClientEditorMode.Edit(clientId)
            }

            else -> return null
        }
        val birthday = get(INDEX_BIRTHDAY).takeIf(String::isNotEmpty)?.let {
            // An empty string means no birthday, but an unparsable date rejects the whole
            // snapshot.
            runCatching { LocalDate.parse(it) }.getOrElse { return null }
        }
        // Only the exact strings written by Boolean.toString are accepted.
        val sourceVisible = when (get(INDEX_SOURCE_VISIBLE)) {
            "true" -> true
            "false" -> false
            else -> return null
        }
        return ClientEditorSavedSnapshot(
            mode = mode,
            draft = ClientEditorDraft(
                name = get(INDEX_NAME),
                phone = get(INDEX_PHONE),
                importantInfo = get(INDEX_IMPORTANT_INFO),
                note = get(INDEX_NOTE),
                birthday = birthday,
                source = get(INDEX_SOURCE),
            ),
            isSourceVisible = sourceVisible,
        )
    }

    private companion object {
        const val KEY_SNAPSHOT = "clientEditor.snapshot"
        const val MAX_SAVED_CHARACTERS = 32 * 1024
        /**
         * Lists stored under any other version fail restore and are cleared.
         */
        const val SNAPSHOT_VERSION = "1"
        const val MODE_CREATE = "create"
        const val MODE_EDIT = "edit"
        /**
         * This must equal the number of entries toFields writes, which is one more than the
         * highest INDEX_* value.
         */
        const val FIELD_COUNT = 10
        const val INDEX_VERSION = 0
        const val INDEX_MODE = 1
        const val INDEX_CLIENT_ID = 2
        const val INDEX_NAME = 3
        const val INDEX_PHONE = 4
        const val INDEX_IMPORTANT_INFO = 5
        const val INDEX_NOTE = 6
        const val INDEX_BIRTHDAY = 7
        const val INDEX_SOURCE = 8
        const val INDEX_SOURCE_VISIBLE = 9
    }
}
