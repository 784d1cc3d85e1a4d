/*
 * Turns the repository's client streams into list queries. Each list query picks the active or
 * archived stream by scope, and on Success filters the emitted clients through
 * ClientSearch.filter; a Failure is passed on unchanged. The variant taking a Flow of search text
 * refilters whenever either flow emits. It also wraps the result in a snapshot that keeps the
 * unfiltered count.
 */
package app.velvitix.feature.clients.data

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.repository.ClientRepository
import app.velvitix.core.domain.model.Client
import app.velvitix.feature.clients.domain.ClientListScope
import app.velvitix.feature.clients.domain.ClientSearch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import java.util.UUID

class ClientQueries(
    private val clientRepository: ClientRepository,
) {
    fun observeById(id: UUID): Flow<EntityMappingResult<Client?>> = clientRepository.observeById(id)

    /**
     * The search text is fixed for the life of the returned flow, and the default empty query goes
     * straight to ClientSearch.filter.
     */
    fun observeList(
        scope: ClientListScope,
        searchQuery: String = "",
    ): Flow<EntityMappingResult<List<Client>>> {
        return observeScope(scope).map { result ->
            when (result) {
                is EntityMappingResult.Success -> EntityMappingResult.Success(
                    value = ClientSearch.filter(
                        clients = result.value,
                        query = searchQuery,
                    ),
                )

                is EntityMappingResult.Failure -> result
            }
        }
    }

    fun observeList(
        scope: ClientListScope,
        searchQueries: Flow<String>,
    ): Flow<EntityMappingResult<ClientListQuerySnapshot>> {
        // combine emits nothing until both flows have emitted once; after that, a new list or a
        // new query recomputes the snapshot with the latest value of the other.
        return observeScope(scope).combine(searchQueries) { result, searchQuery ->
            when (result) {
                is EntityMappingResult.Success -> EntityMappingResult.Success(
                    value = querySnapshot(
                        clients = result.value,
                        searchQuery = searchQuery,
                    ),
                )

                is EntityMappingResult.Failure -> result
            }
        }
    }

    /**
     * totalClientCount counts the clients before filtering, so 10 clients with 3 matches give a
     * total of 10 and three visible clients.
     */
    fun querySnapshot(
        clients: List<Client>,
        searchQuery: String,
        cancellationCheckpoint: () -> Unit = {},
    ): ClientListQuerySnapshot {
        return ClientListQuerySnapshot(
            searchQuery = searchQuery,
            totalClientCount = clients.size,
            visibleClients = ClientSearch.filter(
                clients = clients,
                query = searchQuery,
                cancellationCheckpoint = cancellationCheckpoint,
            ),
        )
    }

    /**
     * Reads the repository's observeAll stream directly, with no scope choice and no search
     * filtering.
     */
    fun observeDuplicateCandidates(): Flow<EntityMappingResult<List<Client>>> =
        clientRepository.observeAll()

    private fun observeScope(scope: ClientListScope): Flow<EntityMappingResult<List<Client>>> {
        // The when is an expression without else, so a new ClientListScope value will not compile
        // until it gets a branch here.
        return when (scope) {
            ClientListScope.ACTIVE -> clientRepository.observeActive()
            ClientListScope.ARCHIVED -> clientRepository.observeArchived()
        }
    }
}
