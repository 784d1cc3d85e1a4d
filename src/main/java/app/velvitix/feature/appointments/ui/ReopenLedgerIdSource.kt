/*
 * Exposes the lifecycle mutator as a UUID factory, where each call returns a new ledger entry id.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.feature.appointments.data.AppointmentLifecycleMutator

import java.util.UUID

private class ReopenLedgerIdSource(
    private val mutator: AppointmentLifecycleMutator,
) : () -> UUID {
    override fun invoke(): UUID = mutator.newLedgerEntryId()
}
