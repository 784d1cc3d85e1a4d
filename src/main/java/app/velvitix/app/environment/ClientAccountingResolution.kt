/*
 * Models the outcomes of resolving a client's accounting read as a closed set of cases, so a
 * `when` over it must handle each one. Every case except `Inactive` carries the read attempt that
 * produced it.
 */
package app.velvitix.app.environment

import app.velvitix.core.data.repository.ClientLedgerIndexFailure
import java.util.UUID

internal sealed interface ClientAccountingResolution {
    data object Inactive : ClientAccountingResolution

    data class NotFound(
        val attempt: ClientAccountingReadAttempt,
    ) : ClientAccountingResolution

    data class LedgerFailed(
        val attempt: ClientAccountingReadAttempt,
        val failure: ClientLedgerIndexFailure,
    ) : ClientAccountingResolution

    data class WaitingForLedger(
        val attempt: ClientAccountingReadAttempt,
    ) : ClientAccountingResolution

    /**
     * Only this case carries the client id, and either appointment id may be null independently of
     * the other.
     */
    data class Resolved(
        val attempt: ClientAccountingReadAttempt,
        val clientId: UUID,
        val historicalAppointmentId: UUID?,
        val fixedAppointmentId: UUID?,
    ) : ClientAccountingResolution
}
