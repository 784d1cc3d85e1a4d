/*
 * Keeps the package editor's draft and any pending create command across process death by
 * flattening them into a fixed list of 22 strings under one SavedStateHandle key. The writer and
 * the parser share the INDEX_ layout, and they apply the same id consistency checks as each other.
 * Reading either yields a full snapshot or discards the stored value, so a partial state is never
 * returned. Fixed-client and general snapshots share the key, so restoring in one mode clears
 * state saved by the other. An empty string stands for null in every optional field.
 */
package app.velvitix.feature.packages.ui

import androidx.lifecycle.SavedStateHandle
import app.velvitix.core.common.id.toUuidOrNull
import app.velvitix.core.domain.DomainValueLimits
import app.velvitix.feature.packages.domain.ClientPackageInput
import app.velvitix.feature.packages.domain.CreateClientPackageCommand
import java.time.Instant
import java.time.LocalDate
import java.util.UUID

/**
 * Speichert Entwurf und ausstehenden Erzeugungsbefehl des Paket-Editors als
 * begrenzte Feldliste im SavedStateHandle.
 */
internal class SavedStateHandleClientPackageEditorSavedState(
    private val savedStateHandle: SavedStateHandle,
) : ClientPackageEditorSavedState {

    /**
     * Returns the stored snapshot only if it is in fixed mode and belongs to this client. Anything
     * else is removed, including a general snapshot or another client's state, so later calls
     * cannot see stale data.
     */
    override fun restore(clientId: UUID): ClientPackageEditorSavedSnapshot? {
        val restored = savedStateHandle.get<Any>(KEY_SNAPSHOT)
            ?.toStringListOrNull()
            ?.takeIf { it.fitsBounds() }
            ?.toSnapshotOrNull()

        if (restored != null && !restored.isGeneral && restored.clientId == clientId) return restored

        clear()
        return null
    }

    /**
     * Counterpart of restore for general mode. The client id is not compared here because a
     * general snapshot may carry none.
     */
    override fun restoreGeneral(): ClientPackageEditorSavedSnapshot? {
        val restored = savedStateHandle.get<Any>(KEY_SNAPSHOT)
            ?.toStringListOrNull()
            ?.takeIf { it.fitsBounds() }
            ?.toSnapshotOrNull()

        if (restored != null && restored.isGeneral) return restored

        clear()
        return null
    }

    /**
     * A snapshot that breaks the id rules or exceeds the size limit is not written. The previous
     * value is also removed, so an older snapshot cannot be restored in its place.
     */
    override fun save(snapshot: ClientPackageEditorSavedSnapshot) {
        val fields = snapshot.toFieldsOrNull()?.takeIf { it.fitsBounds() }
        if (fields == null) {
            clear()
            return
        }
        savedStateHandle[KEY_SNAPSHOT] = fields
    }

    override fun clear() {
        savedStateHandle.remove<Any>(KEY_SNAPSHOT)
    }

    /**
     * The return inside map leaves the whole function, because map is inline. A single non-String
     * element therefore rejects the list, as does any size other than FIELD_COUNT.
     */
    private fun Any.toStringListOrNull(): List<String>? {
        val values = this as? List<*> ?: return null
        if (values.size != FIELD_COUNT) return null
        return values.map { it as? String ?: return null }
    }

    /**
     * These are the same checks that toSnapshotOrNull applies on read, so a list written here also
     * passes them when it is parsed again. The order of the entries must match the INDEX_
     * constants exactly.
     */
    private fun ClientPackageEditorSavedSnapshot.toFieldsOrNull(): ArrayList<String>? {
        if (!isGeneral && clientId == null) return null
        if ((pendingCommand != null || savedPackageId != null) && clientId == null) return null
        if (savedPackageId != null && savedPackageId != packageId) return null
        if (pendingCommand != null && !pendingCommand.matchesStableSnapshotIds(this)) return null

        return arrayListOf(
            SNAPSHOT_VERSION,
            if (isGeneral) MODE_GENERAL else MODE_FIXED,
            clientId?.toString().orEmpty(),
            packageId.toString(),
            chargeEntryId.toString(),
            draft.title,
            draft.totalUnits.toString(),
            draft.priceText,
            draft.purchasedAt?.toString().orEmpty(),
            draft.startsAt?.toString().orEmpty(),
            draft.expiresAt?.toString().orEmpty(),
            (pendingCommand != null).toString(),
            pendingCommand?.packageId?.toString().orEmpty(),
            pendingCommand?.chargeEntryId?.toString().orEmpty(),
            pendingCommand?.input?.clientId?.toString().orEmpty(),
            pendingCommand?.input?.title.orEmpty(),
            pendingCommand?.input?.totalUnits?.toString().orEmpty(),
            pendingCommand?.input?.referencePriceMinor?.toString().orEmpty(),
            pendingCommand?.input?.purchasedAt?.toString().orEmpty(),
            pendingCommand?.input?.startsAt?.toString().orEmpty(),
            pendingCommand?.input?.expiresAt?.toString().orEmpty(),
            savedPackageId?.toString().orEmpty(),
        )
    }

    /**
     * Parses the fields in index order and returns null at the first bad one. Empty optional
     * fields become null, but a non-empty value that fails to parse rejects the whole snapshot.
     */
    private fun List<String>.toSnapshotOrNull(): ClientPackageEditorSavedSnapshot? {
        if (size != FIELD_COUNT || this[INDEX_VERSION] != SNAPSHOT_VERSION) return null
        val isGeneral = when (this[INDEX_MODE]) {
            MODE_FIXED -> false
            MODE_GENERAL -> true
            else -> return null
        }
        // An empty client id is accepted only in general mode. In fixed mode an empty id is
        // rejected, and so is an id that does not parse.
        val restoredClientId = this[INDEX_CLIENT_ID].toUuidOrNullIfNotEmpty()
            ?: if (this[INDEX_CLIENT_ID].isEmpty() && isGeneral) null else return null
        val restoredPackageId = this[INDEX_PACKAGE_ID].toUuidOrNull() ?: return null
        val restoredChargeEntryId = this[INDEX_CHARGE_ENTRY_ID].toUuidOrNull() ?: return null
        val draft = ClientPackageEditorDraft(
            title = this[INDEX_DRAFT_TITLE],
            totalUnits = this[INDEX_DRAFT_UNITS].toIntOrNull() ?: return null,
            priceText = this[INDEX_DRAFT_PRICE],
            purchasedAt = this[INDEX_DRAFT_PURCHASED].toLocalDateOrNullIfNotEmpty()
                ?: if (this[INDEX_DRAFT_PURCHASED].isEmpty()) null else return null,
            startsAt = this[INDEX_DRAFT_STARTS].toLocalDateOrNullIfNotEmpty()
                ?: if (this[INDEX_DRAFT_STARTS].isEmpty()) null else return null,
            expiresAt = this[INDEX_DRAFT_EXPIRES].toLocalDateOrNullIfNotEmpty()
                ?: if (this[INDEX_DRAFT_EXPIRES].isEmpty()) null else return null,
        )
        // Draft units are checked against the domain limits only here, after parsing. The draft
        // title and price text are kept as raw strings.
        if (!DomainValueLimits.isValidPackageUnits(draft.totalUnits)) return null

        // The flag must be exactly "true" or "false". For "false", the subList covers indices 12
        // to 20 because its end is exclusive, and every one of those fields must be empty. The
        // saved package id at index 21 stays independent of the flag.
        val pendingCommand = when (this[INDEX_HAS_PENDING]) {
            "false" -> {
                if (
                    subList(INDEX_PENDING_PACKAGE_ID, INDEX_SAVED_PACKAGE_ID)
                        .any { it.isNotEmpty() }
                ) {
                    return null
                }
                null
            }
            "true" -> CreateClientPackageCommand(
                packageId = this[INDEX_PENDING_PACKAGE_ID].toUuidOrNull() ?: return null,
                chargeEntryId = this[INDEX_PENDING_CHARGE_ENTRY_ID].toUuidOrNullIfNotEmpty()
                    ?: if (this[INDEX_PENDING_CHARGE_ENTRY_ID].isEmpty()) null else return null,
                input = ClientPackageInput(
                    clientId = this[INDEX_PENDING_CLIENT_ID].toUuidOrNull() ?: return null,
                    title = this[INDEX_PENDING_TITLE],
                    totalUnits = this[INDEX_PENDING_UNITS].toIntOrNull() ?: return null,
                    referencePriceMinor = this[INDEX_PENDING_PRICE].toLongOrNullIfNotEmpty()
                        ?: if (this[INDEX_PENDING_PRICE].isEmpty()) null else return null,
                    purchasedAt = this[INDEX_PENDING_PURCHASED].toInstantOrNullIfNotEmpty()
                        ?: if (this[INDEX_PENDING_PURCHASED].isEmpty()) null else return null,
                    startsAt = this[INDEX_PENDING_STARTS].toInstantOrNullIfNotEmpty()
                        ?: if (this[INDEX_PENDING_STARTS].isEmpty()) null else return null,
                    expiresAt = this[INDEX_PENDING_EXPIRES].toInstantOrNullIfNotEmpty()
                        ?: if (this[INDEX_PENDING_EXPIRES].isEmpty()) null else return null,
                ),
            )
            else -> return null
        }
        val savedPackageId = this[INDEX_SAVED_PACKAGE_ID].toUuidOrNullIfNotEmpty()
            ?: if (this[INDEX_SAVED_PACKAGE_ID].isEmpty()) null else return null

        // The snapshot is built before validation because matchesStableSnapshotIds compares the
        // command against a snapshot.
        val snapshot = ClientPackageEditorSavedSnapshot(
            clientId = restoredClientId,
            packageId = restoredPackageId,
            chargeEntryId = restoredChargeEntryId,
            draft = draft,
            pendingCommand = pendingCommand,
            savedPackageId = savedPackageId,
            isGeneral = isGeneral,
        )
        if (!isGeneral && restoredClientId == null) return null
        if (pendingCommand != null && restoredClientId == null) return null
        // A saved package id must equal the editor's package id. For example, the stored pair (A,
        // B) is discarded.
        if (savedPackageId != null && savedPackageId != restoredPackageId) return null
        if (pendingCommand != null && !pendingCommand.matchesStableSnapshotIds(snapshot)) return null
        return snapshot
    }

    private fun String.toUuidOrNullIfNotEmpty(): UUID? =
        if (isEmpty()) null else toUuidOrNull()

    private fun String.toLongOrNullIfNotEmpty(): Long? =
        if (isEmpty()) null else toLongOrNull()

    /**
     * Instant.parse throws on bad input, so runCatching turns the failure into null. The caller
     * then rejects the snapshot, because the field was not empty.
     */
    private fun String.toInstantOrNullIfNotEmpty(): Instant? =
        if (isEmpty()) null else runCatching { Instant.parse(this) }.getOrNull()

    private fun String.toLocalDateOrNullIfNotEmpty(): LocalDate? =
        if (isEmpty()) null else runCatching { LocalDate.parse(this) }.getOrNull()

    /**
     * Character counts are summed as Long, so the total cannot overflow. For example, one
     * 40,000-character title exceeds the 32,768 limit, and the list is rejected on both save and
     * restore.
     */
    private fun List<String>.fitsBounds(): Boolean {
        val totalCharacters = sumOf { it.length.toLong() }
        return totalCharacters <= MAX_SAVED_CHARACTERS
    }

    private companion object {
        const val KEY_SNAPSHOT: String = "clientPackageEditor.snapshot"

        /**
         * A stored list with any other version string is discarded on read. Changing the layout
         * therefore needs a new value here.
         */
        const val SNAPSHOT_VERSION: String = "2"
        /**
         * This must equal the number of entries built in toFieldsOrNull and the size of the index
         * range 0 to 21.
         */
        const val FIELD_COUNT: Int = 22
        const val MAX_SAVED_CHARACTERS: Long = 32_768L

        const val MODE_FIXED: String = "fixed"
        const val MODE_GENERAL: String = "general"

        /**
         * The positions are shared by the writer and the parser. Each one names the slot of one
         * field in the stored list.
         */
        const val INDEX_VERSION: Int = 0
        const val INDEX_MODE: Int = 1
        const val INDEX_CLIENT_ID: Int = 2
        const val INDEX_PACKAGE_ID: Int = 3
        const val INDEX_CHARGE_ENTRY_ID: Int = 4
        const val INDEX_DRAFT_TITLE: Int = 5
        const val INDEX_DRAFT_UNITS: Int = 6
        const val INDEX_DRAFT_PRICE: Int = 7
        const val INDEX_DRAFT_PURCHASED: Int = 8
        const val INDEX_DRAFT_STARTS: Int = 9
        const val INDEX_DRAFT_EXPIRES: Int = 10
        const val INDEX_HAS_PENDING: Int = 11
        const val INDEX_PENDING_PACKAGE_ID: Int = 12
        const val INDEX_PENDING_CHARGE_ENTRY_ID: Int = 13
        const val INDEX_PENDING_CLIENT_ID: Int = 14
        const val INDEX_PENDING_TITLE: Int = 15
        const val INDEX_PENDING_UNITS: Int = 16
        const val INDEX_PENDING_PRICE: Int = 17
        const val INDEX_PENDING_PURCHASED: Int = 18
        const val INDEX_PENDING_STARTS: Int = 19
        const val INDEX_PENDING_EXPIRES: Int = 20
        const val INDEX_SAVED_PACKAGE_ID: Int = 21
    }
}
