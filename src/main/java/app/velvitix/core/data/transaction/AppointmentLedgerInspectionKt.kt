/*
 * Loads the client's and the appointment's ledger entries inside a write scope and prefetches
 * corrections for the appointment's original entries. It then runs the domain graph inspection
 * over them. The graph's success or failure is converted into this package's inspection result
 * types.
 */
@file:JvmName("AppointmentLedgerInspectionKt")

package app.velvitix.core.data.transaction

import app.velvitix.core.domain.ledger.AppointmentLedgerGraphFailure
import app.velvitix.core.domain.ledger.AppointmentLedgerGraphResult
import app.velvitix.core.domain.ledger.inspectAppointmentLedgerGraph
import app.velvitix.core.domain.model.Appointment

internal suspend fun VelvitixWriteScope.inspectAppointmentLedger(
    appointment: Appointment,
): AppointmentLedgerInspectionResult {
    val clientEntries = getLedgerEntriesForClient(appointment.clientId)
    val appointmentEntries = getLedgerEntriesForAppointment(appointment.id)
    // Only entries whose reversesEntryId is null get their corrections fetched, one query each,
    // before the graph check, so the lookup passed below is only an in-memory map read.
    val correctionsByOriginal = appointmentEntries
        .filter { entry -> entry.reversesEntryId == null }
        .associate { original -> original.id to getLedgerCorrectionsForEntry(original.id) }

    // An id missing from the prefetched map, such as a correction's own id, yields an empty list
    // instead of null.
    return when (
        val graph = inspectAppointmentLedgerGraph(
            appointment = appointment,
            clientEntries = clientEntries,
            appointmentEntries = appointmentEntries,
            directCorrectionsForEntry = { targetId -> correctionsByOriginal[targetId].orEmpty() },
        )
    ) {
        is AppointmentLedgerGraphResult.Success -> AppointmentLedgerInspectionResult.Success(
            AppointmentLedgerInspection(
                clientEntries = graph.value.clientEntries,
                entriesById = graph.value.entriesById,
                sourceLocalBalanceMinor = graph.value.sourceLocalBalanceMinor,
                activeAppointmentCharge = graph.value.activeAppointmentCharge,
            ),
        )
        is AppointmentLedgerGraphResult.Failed -> AppointmentLedgerInspectionResult.Failed(
            when (graph.reason) {
                // Failure reasons map one to one by name, and this when has no else branch.
                AppointmentLedgerGraphFailure.INCONSISTENT_HISTORY ->
                    AppointmentLedgerInspectionFailure.INCONSISTENT_HISTORY
                AppointmentLedgerGraphFailure.ARITHMETIC_OVERFLOW ->
                    AppointmentLedgerInspectionFailure.ARITHMETIC_OVERFLOW
            },
        )
    }
}
