/*
 * Where the client list comes from: still loading, a mapping result over clients, or a failed
 * database read.
 */
package app.velvitix.feature.clients.ui

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.domain.model.Client

internal sealed interface ClientListSource {
    data object Loading : ClientListSource

    data class Result(val value: EntityMappingResult<List<Client>>) : ClientListSource

    data object DatabaseReadFailed : ClientListSource
}
