/*
 * Saves and restores the ledger entry detail screen's edit state in a SavedStateHandle as nine
 * positional strings, keyed to the entry id of the route. restore returns a snapshot only when it
 * decodes and its route id equals the requested id, and clears the key otherwise. save writes the
 * fields in the order that decodeOrNull reads them by index. decodeOrNull first checks each field
 * on its own, then applies rules that link the action, the operation id, the corrected amount and
 * the attempted-write flag.
 */
package app.velvitix.feature.accounting.ui

import androidx.lifecycle.SavedStateHandle
import java.util.UUID

/**
 * Stores nine primitive strings in a fixed order.
 *
 * Field 0: version, `"1"`.
 * Field 1: route entry id.
 * Field 2: optional operation entry id; empty means null.
 * Field 3: action raw value.
 * Field 4: target entry id.
 * Field 5: expected effective balance delta in minor units.
 * Field 6: optional corrected amount in minor units; empty means null.
 * Field 7: amount text, at most [MAX_TEXT_LENGTH] characters.
 * Field 8: attempted-write flag; only "true" or "false".
 */
internal class SavedStateHandleLedgerEntryDetailSavedState(
    private val handle: SavedStateHandle,
) : LedgerEntryDetailSavedState {
    override fun restore(routeEntryId: UUID): LedgerEntryDetailSavedSnapshot? {
        val snapshot = handle.get<ArrayList<String>>(KEY)?.let(::decodeOrNull)
        // A missing, undecodable or mismatched snapshot falls through to clear. For example, a
        // snapshot stored for entry A is discarded when entry B is opened.
        if (snapshot?.routeEntryId == routeEntryId) return snapshot
        clear()
        return null
    }

    override fun save(snapshot: LedgerEntryDetailSavedSnapshot) {
        // Clearing instead of only skipping the write stops an earlier, stale snapshot from being
        // restored later.
        if (snapshot.amountText.length > MAX_TEXT_LENGTH) {
            clear()
            return
        }
        handle[KEY] = arrayListOf(
            VERSION,
            snapshot.routeEntryId.toString(),
            snapshot.operationEntryId?.toString().orEmpty(),
            snapshot.action.rawValue,
            snapshot.targetEntryId.toString(),
            snapshot.expectedEffectiveBalanceDeltaMinor.toString(),
            snapshot.correctedAmountMinor?.toString().orEmpty(),
            snapshot.amountText,
            snapshot.hasAttemptedWrite.toString(),
        )
    }

    override fun clear() {
        handle.remove<Any>(KEY)
    }

    private fun decodeOrNull(fields: List<String>): LedgerEntryDetailSavedSnapshot? {
        if (fields.size != FIELD_COUNT || fields[0] != VERSION) return null
        val routeEntryId = fields[1].toUuidOrNull() ?: return null
        val operationId = fields[2].takeIf(String::isNotEmpty)?.toUuidOrNull()
        // An empty field means no operation id, but a non-empty string that is not a UUID rejects
        // the whole snapshot.
        if (fields[2].isNotEmpty() && operationId == null) return null
        val action = LedgerEntrySavedAction.entries.firstOrNull { it.rawValue == fields[3] } ?: return null
        val targetId = fields[4].toUuidOrNull() ?: return null
        val expectedDelta = fields[5].toLongOrNull() ?: return null
        val correctedAmount = fields[6].takeIf(String::isNotEmpty)
            ?.let { raw -> raw.toLongOrNull() ?: return null }
        if (fields[7].length > MAX_TEXT_LENGTH) return null
        val hasAttemptedWrite = when (fields[8]) {
            "true" -> true
            "false" -> false
            else -> return null
        }
        // An attempted write needs an operation id. A CORRECTION with an attempted write also
        // needs a corrected amount, and a REVERSAL must carry no corrected amount.
        if (hasAttemptedWrite && operationId == null) return null
        if (action == LedgerEntrySavedAction.CORRECTION && correctedAmount == null && hasAttemptedWrite) return null
        if (action == LedgerEntrySavedAction.REVERSAL && correctedAmount != null) return null
        return LedgerEntryDetailSavedSnapshot(
            routeEntryId = routeEntryId,
            operationEntryId = operationId,
            action = action,
            targetEntryId = targetId,
            expectedEffectiveBalanceDeltaMinor = expectedDelta,
            correctedAmountMinor = correctedAmount,
            amountText = fields[7],
            hasAttemptedWrite = hasAttemptedWrite,
        )
    }

    /**
     * UUID.fromString throws on malformed input, and runCatching turns that exception into null.
     */
    private fun String.toUuidOrNull(): UUID? = runCatching { UUID.fromString(this) }.getOrNull()

    private companion object {
        const val KEY = "ledgerEntryDetail.snapshot"
        const val VERSION = "1"
        const val FIELD_COUNT = 9
        const val MAX_TEXT_LENGTH = 32_768
    }
}
