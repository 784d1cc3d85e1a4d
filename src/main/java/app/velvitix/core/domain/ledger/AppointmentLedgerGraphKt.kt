/*
 * Checks that an appointment's ledger entries agree with the client's full entry list and with a
 * per-entry correction lookup, then builds an AppointmentLedgerGraph. The passes run in a fixed
 * order: client ownership and id uniqueness, matching the appointment's entries against the client
 * list, a one-level root-and-correction shape, per-root resolution through ClientLedgerWriteRules,
 * and a checked balance sum. The first check that fails returns a Failed result.
 * cancellationCheckpoint is invoked at the start and inside each pass, and by default does
 * nothing.
 */
package app.velvitix.core.domain.ledger

import app.velvitix.core.domain.CheckedArithmetic
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.ClientLedgerEntryKind
import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID

internal fun inspectAppointmentLedgerGraph(
    appointment: Appointment,
    clientEntries: List<ClientLedgerEntry>,
    appointmentEntries: List<ClientLedgerEntry>,
    directCorrectionsForEntry: (UUID) -> List<ClientLedgerEntry>,
    cancellationCheckpoint: () -> Unit = {},
): AppointmentLedgerGraphResult {
    cancellationCheckpoint()

    // Every client entry must belong to the appointment's client, so a single foreign entry fails
    // the whole inspection.
    if (clientEntries.any {
            cancellationCheckpoint()
            it.clientId != appointment.clientId
        }) return graphFailure(AppointmentLedgerGraphFailure.INCONSISTENT_HISTORY)

    // Duplicate ids collapse in the set, so a set smaller than the list means some id appears
    // twice.
    val clientEntryIds = clientEntries.mapTo(hashSetOf(), ClientLedgerEntry::id)
    if (clientEntryIds.size != clientEntries.size) {
        return graphFailure(AppointmentLedgerGraphFailure.INCONSISTENT_HISTORY)
    }

    for (entry in appointmentEntries) {
        cancellationCheckpoint()
        if (entry.clientId != appointment.clientId || entry.appointmentId != appointment.id) {
            return graphFailure(AppointmentLedgerGraphFailure.INCONSISTENT_HISTORY)
        }
    }
    val ledgerEntryIds = appointmentEntries.mapTo(linkedSetOf(), ClientLedgerEntry::id)
    if (ledgerEntryIds.size != appointmentEntries.size) {
        return graphFailure(AppointmentLedgerGraphFailure.INCONSISTENT_HISTORY)
    }

    // The map is built after the uniqueness check, so no entry is overwritten. The floor of 16
    // only sets the initial capacity.
    val entriesById =
        clientEntries.associateByTo(LinkedHashMap(clientEntries.size.coerceAtLeast(16))) {
            it.id
        }

    // The client entries tagged with this appointment and appointmentEntries must have the same
    // ids. For example, an entry tagged with this appointment that is missing from
    // appointmentEntries fails here.
    val projectedIds =
        clientEntries
            .asSequence()
            .onEach { cancellationCheckpoint() }
            .filter { it.appointmentId == appointment.id }
            .mapTo(linkedSetOf(), ClientLedgerEntry::id)
    if (projectedIds != appointmentEntries.mapTo(linkedSetOf(), ClientLedgerEntry::id)) {
        return graphFailure(AppointmentLedgerGraphFailure.INCONSISTENT_HISTORY)
    }

    // Roots are entries that reverse nothing, and a correction may only target a root. For
    // example, a reversal B of charge A passes, but an entry C that reverses B fails because B is
    // not a root.
    val roots =
        appointmentEntries.filter {
            cancellationCheckpoint()
            it.reversesEntryId == null
        }
    val rootIds = roots.mapTo(hashSetOf(), ClientLedgerEntry::id)
    for (entry in appointmentEntries) {
        cancellationCheckpoint()
        if (entry.reversesEntryId != null && entry.reversesEntryId !in rootIds) {
            return graphFailure(AppointmentLedgerGraphFailure.INCONSISTENT_HISTORY)
        }
    }

    var activeAppointmentCharge: ClientLedgerTargetState? = null
    for (root in roots) {
        cancellationCheckpoint()
        // The lookup's result must have no repeated ids and must match, by id, the appointment
        // entries that reverse this root. Each correction must also be equal to the client list's
        // entry with the same id.
        val directCorrections = directCorrectionsForEntry(root.id)
        val correctionIds = directCorrections.mapTo(linkedSetOf(), ClientLedgerEntry::id)
        val projectedDirectIds =
            appointmentEntries
                .filter { entry ->
                    cancellationCheckpoint()
                    entry.reversesEntryId == root.id
                }
                .mapTo(linkedSetOf(), ClientLedgerEntry::id)
        if (correctionIds.size != directCorrections.size || correctionIds != projectedDirectIds) {
            return graphFailure(AppointmentLedgerGraphFailure.INCONSISTENT_HISTORY)
        }
        if (directCorrections.any { correction ->
                cancellationCheckpoint()
                correction.clientId != appointment.clientId ||
                    correction.appointmentId != appointment.id ||
                    entriesById[correction.id] != correction
            }
        ) {
            return graphFailure(AppointmentLedgerGraphFailure.INCONSISTENT_HISTORY)
        }
        // A root whose kind is outside REVERSIBLE_LEDGER_KINDS must have no corrections, and it is
        // skipped for resolution and for the active charge.
        if (root.kind !in REVERSIBLE_LEDGER_KINDS) {
            if (directCorrections.isNotEmpty()) {
                return graphFailure(AppointmentLedgerGraphFailure.INCONSISTENT_HISTORY)
            }
            continue
        }
        // A voided root with any correction that is still unvoided is rejected before resolution.
        if (root.voidedAt != null &&
            directCorrections.any { correction -> correction.voidedAt == null }
        ) {
            return graphFailure(AppointmentLedgerGraphFailure.INCONSISTENT_HISTORY)
        }
        // A voided root is resolved with its void marker cleared.
        val rootForInspection = if (root.voidedAt == null) root else root.copy(voidedAt = null)
        when (val result = ClientLedgerWriteRules.resolveTarget(rootForInspection, directCorrections)) {
            is ClientLedgerWriteRuleResult.Failure -> return graphFailure(result.reason.toGraphFailure())
            is ClientLedgerWriteRuleResult.Success -> {
                val state = result.value
                // Only an unvoided appointment charge whose resolved state has no active reversal
                // counts as active, and a second such charge fails.
                if (
                    root.kind == ClientLedgerEntryKind.APPOINTMENT_CHARGE &&
                    root.voidedAt == null &&
                    state.activeReversal == null
                ) {
                    if (activeAppointmentCharge != null) {
                        return graphFailure(AppointmentLedgerGraphFailure.INCONSISTENT_HISTORY)
                    }
                    activeAppointmentCharge = state
                }
            }
        }
    }

    // A sum of Long.MIN_VALUE is treated as an overflow as well.
    val balance =
        CheckedArithmetic.sumOrNull(appointmentEntries.map { entry ->
            cancellationCheckpoint()
            // Every appointment entry's contribution is summed, whatever its kind or void marker.
            // A null sum is reported as ARITHMETIC_OVERFLOW.
            entry.balanceContributionMinor
        })
            ?.takeIf { amount -> amount != Long.MIN_VALUE }
            ?: return graphFailure(AppointmentLedgerGraphFailure.ARITHMETIC_OVERFLOW)
    cancellationCheckpoint()

    // Each collection is copied into a fresh container and wrapped read-only, so later edits to
    // the inputs or to the working map do not show in the graph.
    return AppointmentLedgerGraphResult.Success(
        AppointmentLedgerGraph(
            clientEntries = clientEntries.immutableList(),
            entriesById = entriesById.immutableMap(),
            sourceLocalBalanceMinor = balance,
            activeAppointmentCharge = activeAppointmentCharge,
            ledgerEntryIds = ledgerEntryIds.immutableSet(),
        ),
    )
}

private fun graphFailure(reason: AppointmentLedgerGraphFailure): AppointmentLedgerGraphResult.Failed =
    AppointmentLedgerGraphResult.Failed(reason)

/**
 * Only ARITHMETIC_OVERFLOW keeps its meaning, and every other write-rule failure becomes
 * INCONSISTENT_HISTORY.
 */
private fun app.velvitix.core.domain.ledger.ClientLedgerWriteRuleFailure.toGraphFailure(): AppointmentLedgerGraphFailure =
    when (this) {
        app.velvitix.core.domain.ledger.ClientLedgerWriteRuleFailure.ARITHMETIC_OVERFLOW ->
            AppointmentLedgerGraphFailure.ARITHMETIC_OVERFLOW
        else -> AppointmentLedgerGraphFailure.INCONSISTENT_HISTORY
    }

private fun <T> Collection<T>.immutableList(): List<T> =
    Collections.unmodifiableList(ArrayList(this))

private fun <T> Collection<T>.immutableSet(): Set<T> =
    Collections.unmodifiableSet(LinkedHashSet(this))

private fun <K, V> Map<K, V>.immutableMap(): Map<K, V> =
    Collections.unmodifiableMap(LinkedHashMap(this))

/**
 * These are the root kinds allowed to carry corrections. A root of any other kind that has a
 * correction fails inspection.
 */
private val REVERSIBLE_LEDGER_KINDS =
    setOf(
        ClientLedgerEntryKind.PAYMENT,
        ClientLedgerEntryKind.APPOINTMENT_CHARGE,
        ClientLedgerEntryKind.PACKAGE_CHARGE,
        ClientLedgerEntryKind.MANUAL_ADJUSTMENT,
    )
