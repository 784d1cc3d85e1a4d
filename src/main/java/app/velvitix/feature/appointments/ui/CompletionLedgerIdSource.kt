/*
 * Exposes the completion mutator as a UUID factory, where each call returns a new ledger entry id.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.feature.appointments.data.AppointmentCompletionMutator

import java.util.UUID

private class CompletionLedgerIdSource(
    private val mutator: AppointmentCompletionMutator,
) : () -> UUID {
    override fun invoke(): UUID = mutator.newLedgerEntryId()
}
