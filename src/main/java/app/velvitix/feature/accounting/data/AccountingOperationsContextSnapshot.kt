/*
 * Groups the clients, appointments and packages related to an operation page into maps keyed by
 * their UUIDs, with one shared empty instance.
 */
package app.velvitix.feature.accounting.data

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientPackage
import java.util.UUID

/** Clients, appointments and packages of an operation page, indexed by id. */
data class AccountingOperationsContextSnapshot(
    val clientsById: Map<UUID, Client>,
    val appointmentsById: Map<UUID, Appointment>,
    val packagesById: Map<UUID, ClientPackage>,
) {
    companion object {
        /**
         * Shared instance whose three maps are all empty, so every id lookup on it finds nothing.
         */
        val EMPTY = AccountingOperationsContextSnapshot(
            clientsById = emptyMap(),
            appointmentsById = emptyMap(),
            packagesById = emptyMap(),
        )
    }
}
