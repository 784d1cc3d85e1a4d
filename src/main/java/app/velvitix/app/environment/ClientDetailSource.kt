/*
 * Raw query-side events for one client read, before ledger and settings are applied. Every variant
 * except Inactive carries the attempt that produced it, so later stages can match results to the
 * request generation that started them.
 */
package app.velvitix.app.environment

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.feature.clients.data.ClientDetailQuerySnapshot

internal sealed interface ClientDetailSource {
    data object Inactive : ClientDetailSource
    data class Loading(
        val attempt: ClientDetailReadAttempt
    ) : ClientDetailSource
    data class Result(
        val attempt: ClientDetailReadAttempt,
        val result: EntityMappingResult<ClientDetailQuerySnapshot?>
    ) : ClientDetailSource
    data class DatabaseReadFailed(
        val attempt: ClientDetailReadAttempt,
        val cause: Throwable
    ) : ClientDetailSource
}
