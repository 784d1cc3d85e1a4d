/*
 * Holds the resolved clients, appointments and packages keyed by id for recent operations.
 */
package app.velvitix.feature.accounting.data

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientPackage
import java.util.UUID

/** Типизированные domain maps получателей recent operations. */
data class AccountingRecentOperationContextSnapshot(
    val clientsById: Map<UUID, Client>,
    val appointmentsById: Map<UUID, Appointment>,
    val packagesById: Map<UUID, ClientPackage>,
) {
    internal companion object {
        /**
         * Shared empty value; data class equality makes any snapshot with three empty maps equal
         * to it.
         */
        val EMPTY: AccountingRecentOperationContextSnapshot =
            AccountingRecentOperationContextSnapshot(emptyMap(), emptyMap(), emptyMap())
    }
}
