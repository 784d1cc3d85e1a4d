/*
 * Builds the client list screen state. A retry counter (re)starts the database observation for the
 * list scope. Each loaded list is filtered by the current query and grouped into sections on the
 * computation dispatcher. The result is merged with the search state into one shared StateFlow.
 * Search actions and retry only write the two MutableStateFlows, and everything downstream
 * recomputes from them.
 */
package app.velvitix.feature.clients.ui

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.feature.clients.data.ClientQueries
import app.velvitix.feature.clients.domain.ClientListScope
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Also the stateIn initial value, so collectors see Loading before the database answers.
 */
internal fun initialState(
    scope: ClientListScope,
): ClientsUiState {
    return ClientsUiState(
        scope = scope,
        isSearchActive = false,
        searchQuery = "",
        content = ClientsContentUiState.Loading,
    )
}

/**
 * With the default started policy, the zero replay expiration resets state to initialState as soon
 * as sharing stops.
 */
internal class ClientsStateHolder(
    private val listScope: ClientListScope,
    private val clientQueries: ClientQueries,
    coroutineScope: CoroutineScope,
    computationDispatcher: CoroutineDispatcher,
    sharingStarted : SharingStarted = SharingStarted.WhileSubscribed(CONFIGURATION_CHANGE_GRACE_MILLIS, 0L),
    collationLocale: Locale = RUSSIAN_COLLATION_LOCALE,
) {
    // listScope is carried on every ClientsUiState emission, not only on the stateIn initial seed.
    private val searchState = MutableStateFlow(ClientSearchUiState())
    /**
     * Only changes matter, not the number itself. Each new value restarts the list observation.
     */
    private val retryGeneration = MutableStateFlow(0L)
    /**
     * flatMapLatest cancels the previous observation on every retry. onStart emits Loading first,
     * so a retry shows Loading before new results arrive.
     */
    private val listSources = retryGeneration.flatMapLatest {
        clientQueries.observeList(listScope)
            .map { result -> ClientListSource.Result(result) as ClientListSource }
            .catch { throwable ->
                if (throwable is CancellationException) throw throwable
                // Only Exceptions become DatabaseReadFailed, after which this inner flow ends
                // until the next retry. Other throwables propagate.
                if (throwable !is Exception) throw throwable
                emit(ClientListSource.DatabaseReadFailed)
            }
            .onStart { emit(ClientListSource.Loading) }
    }
    /**
     * distinctUntilChanged on the query alone means toggling isActive triggers no recompute.
     * mapLatest cancels an unfinished computation when a new source or query arrives.
     */
    private val computedContents = listSources.combine(searchState.map { it.query }.distinctUntilChanged()) { source, query -> source to query }
        .mapLatest { (listSource, query) ->
            val content = when (listSource) {
                ClientListSource.Loading -> ClientsContentUiState.Loading
                ClientListSource.DatabaseReadFailed -> ClientsContentUiState.Failed
                is ClientListSource.Result -> when (val result = listSource.value) {
                    is EntityMappingResult.Failure -> ClientsContentUiState.Failed
                    is EntityMappingResult.Success -> withContext(computationDispatcher) {
                        // The context inside withContext is captured so the checks passed to
                        // querySnapshot and sections abort long work once mapLatest cancels this
                        // computation.
                        val callerContext = currentCoroutineContext()
                        val snapshot = clientQueries.querySnapshot(result.value, query) { callerContext.ensureActive() }
                        ClientsContentUiState.Ready(
                            totalClientCount = snapshot.totalClientCount,
                            sections = ClientListCollation.sections(snapshot.visibleClients, collationLocale) { callerContext.ensureActive() },
                        )
                    }
                }
            }
            // Records which query produced this content, so state can detect stale results.
            ComputedClientList(query, content)
        }

    val state: StateFlow<ClientsUiState> = computedContents
        .combine(searchState) { list, search ->
            // A result computed for an older query is shown as loading until the current query's result arrives.
            val visibleContent = if (list.searchQuery == search.query || list.content !is ClientsContentUiState.Ready) list.content else ClientsContentUiState.Loading
            ClientsUiState(
                scope = listScope,
                isSearchActive = search.isActive,
                searchQuery = search.query,
                content = visibleContent,
            )
        }
        .stateIn(
            scope = coroutineScope,
            started = sharingStarted,
            initialValue = initialState(listScope),
        )

    fun startSearch() = searchState.update { it.copy(isActive = true) }
    fun updateSearchQuery(query: String) = searchState.update { it.copy(query = query) }
    /**
     * Empties the query but keeps isActive. closeSearch instead replaces the whole search state
     * with a fresh default instance.
     */
    fun clearSearch() = searchState.update { it.copy(query = "") }
    fun closeSearch() { searchState.value = ClientSearchUiState() }
    /**
     * incrementExact throws ArithmeticException on overflow instead of wrapping.
     */
    fun retry() = retryGeneration.update { Math.incrementExact(it) }

    private companion object {
        // Affects only eviction timing after the last collector.
        const val CONFIGURATION_CHANGE_GRACE_MILLIS: Long = 5_000L

        /**
         * Sections are collated in this locale unless the constructor gets another one.
         */
        val RUSSIAN_COLLATION_LOCALE: Locale = Locale.forLanguageTag("ru-RU")
    }
}
