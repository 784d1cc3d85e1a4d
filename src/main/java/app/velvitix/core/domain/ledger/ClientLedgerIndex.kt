/*
 * Builds a read-only index over client ledger entries in a single pass, then answers lookups and
 * builds display rows from it. `build` groups entries by client, appointment and reversed entry
 * id. It sums non-voided balance deltas per client, package and appointment with overflow
 * detection, and picks the newest unreversed appointment charge per appointment. `displayItems`
 * uses the correction sets and the active-charge map to fold reversals and adjustments under the
 * row they correct, and to show a replacement charge in place of a reversed one. Every loop and
 * sort calls the caller's `cancellationCheckpoint`, so a long build or projection can be
 * interrupted from inside that callback.
 */
package app.velvitix.core.domain.ledger

import app.velvitix.core.domain.CheckedArithmetic
import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.ClientLedgerEntryKind
import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID

/** Deterministic client ledger projections over a supplied immutable ledger entry collection. */
class ClientLedgerIndex private constructor(
    val entries: List<ClientLedgerEntry>,
    private val entriesByClientId: Map<UUID, List<ClientLedgerEntry>>,
    private val entriesByAppointmentId: Map<UUID, List<ClientLedgerEntry>>,
    private val directCorrectionsByReversedEntryId: Map<UUID, List<ClientLedgerEntry>>,
    private val appointmentPaymentSummariesById: Map<UUID, AppointmentPaymentSummary>,
    private val balanceByClientId: Map<UUID, LedgerAggregate>,
    private val balanceByPackageId: Map<UUID, LedgerAggregate>,
    private val activeCorrectionsByReversedEntryId: Map<UUID, List<ClientLedgerEntry>>,
    private val correctionEntryIds: Set<UUID>,
    private val correctedEntryIds: Set<UUID>,
    private val entriesById: Map<UUID, ClientLedgerEntry>,
    private val latestActiveAppointmentChargeByAppointmentId: Map<UUID, ClientLedgerEntry>,
    private val reversedAppointmentChargesByAppointmentId: Map<UUID, List<ClientLedgerEntry>>,
) {
    /** Signed active-ledger balance for a client, or null on overflow. */
    fun balance(clientId: UUID): ClientLedgerBalance? = balanceMinor(clientId)?.let { ClientLedgerBalance(clientId, it) }

    /** Signed active-ledger aggregate in minor units for [clientId], or null on overflow. */
    fun balanceMinor(clientId: UUID): Long? {
        // A client with no key has no non-voided entries and gets 0, so null here can only come
        // from an aggregate that stored null when its sum overflowed.
        val aggregate = balanceByClientId[clientId] ?: return 0L
        return aggregate.valueOrNull
    }

    /** Canonical entries for [clientId] in the index's original input order. */
    fun entriesForClient(clientId: UUID): List<ClientLedgerEntry> = entriesByClientId[clientId] ?: emptyList()

    /** Canonical entries for [appointmentId] in the index's original input order. */
    fun entriesForAppointment(appointmentId: UUID): List<ClientLedgerEntry> = entriesByAppointmentId[appointmentId] ?: emptyList()

    /** Direct correction/reversal rows linked to [entryId], regardless of the linked row's voided state. */
    fun directCorrectionsForEntry(entryId: UUID): List<ClientLedgerEntry> = directCorrectionsByReversedEntryId[entryId] ?: emptyList()

    /** Canonical entry with [entryId], or null when it is not indexed. */
    fun entry(entryId: UUID): ClientLedgerEntry? = entriesById[entryId]

    /**
     * Returns the client-scoped display item which contains the supplied ledger entry. Storno,
     * correction and active replacement entries are grouped under that primary row.
     */
    fun displayItem(entryId: UUID, cancellationCheckpoint: () -> Unit = {}): ClientLedgerDisplayItem? {
        // An unknown id returns null before any projection work is done.
        val entry = entriesById[entryId] ?: return null

        // Projects every entry of the owning client and then searches the result, so each call
        // costs a full client projection. The target may have been folded into another row as a
        // corrected or correction entry, which is why the match also looks inside those lists.
        return displayItems(entriesForClient(entry.clientId), cancellationCheckpoint).firstOrNull { item ->
            cancellationCheckpoint()
            item.primaryEntry.id == entryId || item.correctedEntries.any { it.id == entryId } || item.correctionEntries.any { it.id == entryId }
        }
    }

    /** Active payment state for [appointmentId] in the index's client scope. */
    fun appointmentPaymentSummary(appointmentId: UUID): AppointmentPaymentSummary? = appointmentPaymentSummariesById[appointmentId]

    /** Id of the latest active appointment-charge entry for [appointmentId], if any. */
    fun activeAppointmentChargeId(appointmentId: UUID): UUID? = latestActiveAppointmentChargeByAppointmentId[appointmentId]?.id

    /** Signed active-ledger aggregate for [packageId] in minor units, or null on overflow. */
    fun packageBalanceMinor(packageId: UUID): Long? {
        // Mirrors `balanceMinor`: a package with no non-voided entries gets 0, and null means the
        // stored sum overflowed.
        val aggregate = balanceByPackageId[packageId] ?: return 0L
        return aggregate.valueOrNull
    }

    /** Negated package balance when it is below zero, otherwise zero; null on overflow. */
    fun packageOutstandingAmountMinor(packageId: UUID): Long? = packageBalanceMinor(packageId)?.let { balance ->
        if (balance < 0L) CheckedArithmetic.negateOrNull(balance) else 0L
    }

    /**
     * Projects immutable display rows for [sourceEntries]. Active replacement charges take the
     * place of corrected rows, and correction entries are grouped under the row they correct
     * rather than emitted as standalone rows. Voided entries remain visible.
     */
    fun displayItems(sourceEntries: Iterable<ClientLedgerEntry>, cancellationCheckpoint: () -> Unit = {}): List<ClientLedgerDisplayItem> {
        cancellationCheckpoint()
        // Several source entries (an original, its reversal and its replacement charge) can
        // resolve to the same primary row, so ids already emitted are tracked to emit each row
        // once.
        val emitted = hashSetOf<UUID>()
        val items = mutableListOf<ClientLedgerDisplayItem>()

        for (rawEntry in sourceEntries) {
            cancellationCheckpoint()
            // `correctionEntryIds` holds only non-voided linked corrections. Such an entry is
            // shown under the row it corrects, or under that row's active replacement charge. If
            // the original is not indexed, it drops through and is discarded at the final check.
            if (rawEntry.id in correctionEntryIds) {
                val original = rawEntry.reversesEntryId?.let { entriesById[it] }
                if (original != null) {
                    appendDisplayItem(emitted, items, cancellationCheckpoint, replacementEntry(original) ?: original)
                    continue
                }
            }
            // An original with an active linked correction is replaced by the newest active charge
            // of its appointment when one exists. Otherwise it is displayed as its own row.
            if (rawEntry.id in correctedEntryIds) {
                val replacement = replacementEntry(rawEntry)
                if (replacement != null) {
                    appendDisplayItem(emitted, items, cancellationCheckpoint, replacement)
                    continue
                }
            }
            // Entries that still point at another entry (voided corrections, or corrections whose
            // target is missing) are dropped rather than shown standalone. Example: charge C1
            // reversed by R and replaced by C2 yields one row, primary C2, with correctedEntries
            // [C1] and correctionEntries [R], whichever of the three is met first.
            if (rawEntry.reversesEntryId == null) appendDisplayItem(emitted, items, cancellationCheckpoint, rawEntry)
        }

        // Rows are collected in source order and only then sorted, newest display date first.
        return immutableList(items.sortedWithCheckpoint(DISPLAY_ITEM_ORDER, cancellationCheckpoint))
    }

    /**
     * Only an appointment charge with an appointment id can have a replacement. The result is that
     * appointment's latest active charge, or null when the entry already is that charge.
     */
    private fun replacementEntry(entry: ClientLedgerEntry): ClientLedgerEntry? {
        if (entry.kind != ClientLedgerEntryKind.APPOINTMENT_CHARGE) return null
        val appointmentId = entry.appointmentId ?: return null
        val active = latestActiveAppointmentChargeByAppointmentId[appointmentId] ?: return null
        return active.takeIf { it.id != entry.id }
    }

    /**
     * Returns entries only when the primary row is itself the latest active charge of its
     * appointment.
     */
    private fun correctedEntries(cancellationCheckpoint: () -> Unit, entry: ClientLedgerEntry): List<ClientLedgerEntry> {
        if (entry.kind != ClientLedgerEntryKind.APPOINTMENT_CHARGE) return emptyList()
        val appointmentId = entry.appointmentId ?: return emptyList()
        if (latestActiveAppointmentChargeByAppointmentId[appointmentId]?.id != entry.id) return emptyList()
        // Only the latest active charge gathers these: the appointment's charges with an active
        // reversal, minus the primary row itself.
        return (reversedAppointmentChargesByAppointmentId[appointmentId] ?: emptyList())
            .filter {
                cancellationCheckpoint()
                it.id != entry.id
            }
    }

    /**
     * Collects the active corrections of each folded charge plus those pointing at the primary
     * entry. It sorts them together newest first, so a reversal of a replaced charge is shown
     * under the charge that replaced it.
     */
    private fun makeDisplayItem(cancellationCheckpoint: () -> Unit, entry: ClientLedgerEntry): ClientLedgerDisplayItem {
        val corrections = correctedEntries(cancellationCheckpoint, entry)
        val displayedCorrections = mutableListOf<ClientLedgerEntry>()
        corrections.forEach { corrected ->
            (activeCorrectionsByReversedEntryId[corrected.id] ?: emptyList()).forEach {
                cancellationCheckpoint()
                displayedCorrections += it
            }
        }
        (activeCorrectionsByReversedEntryId[entry.id] ?: emptyList()).forEach {
            cancellationCheckpoint()
            displayedCorrections += it
        }

        return ClientLedgerDisplayItem(
            primaryEntry = entry,
            correctedEntries = immutableList(corrections),
            correctionEntries = immutableList(displayedCorrections.sortedWithCheckpoint(LEDGER_ORDER, cancellationCheckpoint)),
            displayDate = entry.occurredAt,
        )
    }

    private fun appendDisplayItem(
        emitted: HashSet<UUID>,
        items: MutableList<ClientLedgerDisplayItem>,
        cancellationCheckpoint: () -> Unit,
        entry: ClientLedgerEntry,
    ) {
        // `add` returns false for an id already present, which makes repeated resolutions to the
        // same row a no-op.
        if (!emitted.add(entry.id)) return

        items += makeDisplayItem(cancellationCheckpoint, entry)
    }

    companion object {
        /**
         * Built eagerly with a no-op checkpoint when the companion initialises, giving an index
         * whose lookups all return empty lists, null or 0.
         */
        val EMPTY: ClientLedgerIndex = from(emptyList())

        /**
         * Both overloads feed the same single-pass builder through an iterator, so a Sequence is
         * consumed exactly once.
         */
        fun from(entries: Iterable<ClientLedgerEntry>, cancellationCheckpoint: () -> Unit = {}): ClientLedgerIndex {
            return build(entries.iterator(), cancellationCheckpoint)
        }

        fun from(entries: Sequence<ClientLedgerEntry>, cancellationCheckpoint: () -> Unit = {}): ClientLedgerIndex {
            return build(entries.iterator(), cancellationCheckpoint)
        }

        private fun build(entries: Iterator<ClientLedgerEntry>, cancellationCheckpoint: () -> Unit): ClientLedgerIndex {
            cancellationCheckpoint()
            val entryList = mutableListOf<ClientLedgerEntry>()
            val entriesByClient = linkedMapOf<UUID, MutableList<ClientLedgerEntry>>()
            val entriesByAppointment = linkedMapOf<UUID, MutableList<ClientLedgerEntry>>()
            val directCorrections = linkedMapOf<UUID, MutableList<ClientLedgerEntry>>()
            val appointmentCharges = linkedMapOf<UUID, MutableList<ClientLedgerEntry>>()
            val entriesById = linkedMapOf<UUID, ClientLedgerEntry>()
            val reversalsByReversedId = hashMapOf<UUID, ClientLedgerEntry>()
            val permanentlyReversedChargeIds = hashSetOf<UUID>()
            val directCorrectionsActive = linkedMapOf<UUID, MutableList<ClientLedgerEntry>>()
            val paymentSummaries = linkedMapOf<UUID, MutableAppointmentSummary>()
            val clientBalance = linkedMapOf<UUID, CheckedLedgerAmount>()
            val packageBalance = linkedMapOf<UUID, CheckedLedgerAmount>()

            entries.forEach { entry ->
                cancellationCheckpoint()
                // Every entry is indexed for lookup and grouping whatever its voided state. Only
                // the block below is limited to non-voided entries.
                entryList += entry
                entriesByClient.getOrPut(entry.clientId) { mutableListOf() } += entry
                // With duplicate ids the later entry wins in this map, while both remain in the
                // grouped lists.
                entriesById[entry.id] = entry
                entry.appointmentId?.let { entriesByAppointment.getOrPut(it) { mutableListOf() } += entry }
                entry.reversesEntryId?.let { directCorrections.getOrPut(it) { mutableListOf() } += entry }
                if (entry.kind == ClientLedgerEntryKind.APPOINTMENT_CHARGE) {
                    entry.appointmentId?.let { appointmentCharges.getOrPut(it) { mutableListOf() } += entry }
                }
                // Voided entries add nothing to balances and cannot reverse or correct anything. A
                // null delta counts as 0 but still creates the client's balance key.
                if (entry.voidedAt == null) {
                    val delta = entry.balanceDeltaMinor ?: 0L
                    clientBalance.getOrPut(entry.clientId) { CheckedLedgerAmount() }.add(delta)
                    entry.appointmentId?.let {
                        // Creates the appointment's summary on the first non-voided entry, so
                        // appointments whose entries are all voided get no summary unless they
                        // have a counting charge.
                        paymentSummaries.getOrPut(it) { MutableAppointmentSummary() }.amount.add(delta)
                    }
                    entry.packageId?.let { packageBalance.getOrPut(it) { CheckedLedgerAmount() }.add(delta) }
                    entry.reversesEntryId?.let { reversedId ->
                        if (entry.kind.isReversal()) reversalsByReversedId[reversedId] = entry
                        // Only a charge reversal marks its target as permanently reversed, which
                        // stops that charge from setting `hasCharge` below.
                        if (entry.kind == ClientLedgerEntryKind.CHARGE_REVERSAL) permanentlyReversedChargeIds += reversedId
                        // Linked corrections include adjustments as well as reversals, so
                        // adjustments are also grouped under their target and mark it as
                        // corrected.
                        if (entry.kind.isLinkedCorrection()) directCorrectionsActive.getOrPut(reversedId) { mutableListOf() } += entry
                    }
                }
            }

            val latestActiveCharges = linkedMapOf<UUID, ClientLedgerEntry>()
            val reversedAppointmentCharges = linkedMapOf<UUID, List<ClientLedgerEntry>>()
            // Runs after the first loop because it needs the complete reversal maps, which a later
            // entry could still change.
            appointmentCharges.forEach { (appointmentId, entries) ->
                cancellationCheckpoint()
                var active: ClientLedgerEntry? = null
                var hasCharge = false
                val superseded = mutableListOf<ClientLedgerEntry>()
                for (entry in entries) {
                    cancellationCheckpoint()
                    // An appointment counts as charged when at least one non-voided charge has a
                    // delta and no active charge reversal.
                    if (entry.voidedAt == null && entry.balanceDeltaMinor != null && entry.id !in permanentlyReversedChargeIds) hasCharge = true
                    // The smallest entry under `LEDGER_ORDER` is the newest. Example: unreversed
                    // charges at 10:00 and 11:00 compare with the 11:00 one first, so it becomes
                    // active.
                    if (entry.voidedAt == null && reversalsByReversedId[entry.id] == null && (active == null || LEDGER_ORDER.compare(entry, active) < 0)) active = entry
                    // Reversed charges are collected even when voided, since only the reversal
                    // needs to be active.
                    if (reversalsByReversedId[entry.id] != null) superseded += entry
                }
                // May create a summary for an appointment that had none, just to record
                // `hasCharge`.
                if (hasCharge) paymentSummaries.getOrPut(appointmentId) { MutableAppointmentSummary() }.hasCharge = true
                active?.let { latestActiveCharges[appointmentId] = it }
                if (superseded.isNotEmpty()) reversedAppointmentCharges[appointmentId] = immutableList(superseded.sortedWithCheckpoint(LEDGER_ORDER, cancellationCheckpoint))
            }

            val activeCorrectionsImmutable = linkedMapOf<UUID, List<ClientLedgerEntry>>()
            directCorrectionsActive.forEach { (reversedId, corrections) ->
                cancellationCheckpoint()
                activeCorrectionsImmutable[reversedId] = immutableList(corrections.sortedWithCheckpoint(LEDGER_ORDER, cancellationCheckpoint))
            }
            // Both sets come only from non-voided linked corrections: the correction ids and the
            // ids they point at.
            val activeCorrectionEntryIds = hashSetOf<UUID>().apply {
                activeCorrectionsImmutable.values.forEach { corrections ->
                    corrections.forEach {
                        cancellationCheckpoint()
                        add(it.id)
                    }
                }
            }
            val correctedEntryIds = hashSetOf<UUID>().apply {
                activeCorrectionsImmutable.keys.forEach {
                    cancellationCheckpoint()
                    add(it)
                }
            }

            // The nested mutable lists are copied into read-only lists, so later changes to the
            // builders cannot reach the index.
            val entriesByClientImmutable = immutableNestedListsMap(entriesByClient, cancellationCheckpoint)
            val entriesByAppointmentImmutable = immutableNestedListsMap(entriesByAppointment, cancellationCheckpoint)
            val directCorrectionsImmutable = immutableNestedListsMap(directCorrections, cancellationCheckpoint)
            val paymentSummariesImmutable = linkedMapOf<UUID, AppointmentPaymentSummary>().let { result ->
                paymentSummaries.forEach { (key, value) ->
                    cancellationCheckpoint()
                    result[key] = value.toImmutable()
                }
                immutableMap(result)
            }
            val clientBalanceImmutable = linkedMapOf<UUID, LedgerAggregate>().let { result ->
                clientBalance.forEach { (key, value) ->
                    cancellationCheckpoint()
                    // Converts the running sum to its final value, carrying an overflowed sum as
                    // null, which the balance getters return as null.
                    result[key] = LedgerAggregate(value.valueOrNull)
                }
                immutableMap(result)
            }
            val packageBalanceImmutable = linkedMapOf<UUID, LedgerAggregate>().let { result ->
                packageBalance.forEach { (key, value) ->
                    cancellationCheckpoint()
                    result[key] = LedgerAggregate(value.valueOrNull)
                }
                immutableMap(result)
            }
            // A last chance to stop before the index is constructed.
            cancellationCheckpoint()

            return ClientLedgerIndex(
                entries = immutableList(entryList),
                entriesByClientId = entriesByClientImmutable,
                entriesByAppointmentId = entriesByAppointmentImmutable,
                directCorrectionsByReversedEntryId = directCorrectionsImmutable,
                appointmentPaymentSummariesById = paymentSummariesImmutable,
                balanceByClientId = clientBalanceImmutable,
                balanceByPackageId = packageBalanceImmutable,
                activeCorrectionsByReversedEntryId = immutableMap(activeCorrectionsImmutable),
                correctionEntryIds = immutableSet(activeCorrectionEntryIds),
                correctedEntryIds = immutableSet(correctedEntryIds),
                entriesById = immutableMap(entriesById),
                latestActiveAppointmentChargeByAppointmentId = immutableMap(latestActiveCharges),
                reversedAppointmentChargesByAppointmentId = immutableMap(reversedAppointmentCharges),
            )
        }

        /**
         * Newest first by occurrence, then by creation. The id string breaks remaining ties, so
         * the order is total and repeatable across runs.
         */
        private val LEDGER_ORDER = compareByDescending<ClientLedgerEntry> { it.occurredAt }
            .thenByDescending { it.createdAt }
            .thenBy { it.id.toString() }
        /**
         * Same ordering as `LEDGER_ORDER`, applied to a row's display date and its primary entry.
         */
        private val DISPLAY_ITEM_ORDER = compareByDescending<ClientLedgerDisplayItem> { it.displayDate }
            .thenByDescending { it.primaryEntry.createdAt }
            .thenBy { it.primaryEntry.id.toString() }
    }
}

/**
 * Both reversal kinds count, which matters for supersession, unlike the charge-only rule for
 * `hasCharge`.
 */
internal fun ClientLedgerEntryKind.isReversal(): Boolean =
    this == ClientLedgerEntryKind.CHARGE_REVERSAL || this == ClientLedgerEntryKind.PAYMENT_REVERSAL

internal fun ClientLedgerEntryKind.isLinkedCorrection(): Boolean =
    isReversal() || this == ClientLedgerEntryKind.PAYMENT_ADJUSTMENT || this == ClientLedgerEntryKind.CHARGE_ADJUSTMENT

/**
 * Copies before wrapping, so changes to the source collection after this call do not show through.
 */
internal fun <T> immutableList(values: Collection<T>): List<T> =
    Collections.unmodifiableList(ArrayList(values))

internal fun <T> immutableSet(values: Collection<T>): Set<T> =
    Collections.unmodifiableSet(LinkedHashSet(values))

internal fun <K, V> immutableMap(values: Map<K, V>): Map<K, V> =
    Collections.unmodifiableMap(LinkedHashMap(values))

/**
 * Keeps the source map's iteration order and calls the checkpoint once per entry before
 * transforming it.
 */
private fun <K, V, R> Map<K, V>.mapValuesWithCheckpoint(
    cancellationCheckpoint: () -> Unit,
    transform: (V) -> R
): Map<K, R> = LinkedHashMap<K, R>(size).also { result ->
    for ((key, value) in this) {
        cancellationCheckpoint()
        result[key] = transform(value)
    }
}

/**
 * Each inner collection is copied into a read-only list and the outer map is copied and wrapped as
 * well, keeping key order.
 */
internal fun <K, V> immutableNestedListsMap(
    values: Map<K, Collection<V>>,
    cancellationCheckpoint: () -> Unit
): Map<K, List<V>> = LinkedHashMap<K, List<V>>(values.size).also { result ->
    for ((key, value) in values) {
        cancellationCheckpoint()
        result[key] = immutableList(value)
    }
}.let(::immutableMap)

private const val CANCELLATION_CHECK_COMPARISONS = 256

/**
 * Sorts with [comparator], calling [cancellationCheckpoint] every
 * [CANCELLATION_CHECK_COMPARISONS] comparisons and once after sorting.
 */
internal fun <T> Collection<T>.sortedWithCheckpoint(
    comparator: Comparator<in T>,
    cancellationCheckpoint: () -> Unit
): List<T> {
    // The counter is post-incremented from 0, so the checkpoint runs on comparisons 1, 257, 513
    // and so on.
    var sequentialComparisons = 0
    val ordered = this.sortedWith(
        Comparator { left, right ->
            if (sequentialComparisons++ % CANCELLATION_CHECK_COMPARISONS == 0) {
                cancellationCheckpoint()
            }
            comparator.compare(left, right)
        }
    )
    // Also covers inputs of zero or one element, where the sort makes no comparisons at all.
    cancellationCheckpoint()
    return ordered
}
