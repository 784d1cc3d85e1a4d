/*
 * Turns the active service catalog query into a UI state stream of loading, failed or ready. Each
 * value of a retry counter starts a fresh collection of the query, which first emits a loading
 * marker, then query results, and maps read exceptions to a failure marker. Each marker is
 * converted to a UI state, with successful lists ordered and mapped on the computation dispatcher.
 * The result is shared as a StateFlow that starts in Loading.
 */
package app.velvitix.feature.services.ui

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.domain.model.Service
import app.velvitix.feature.services.data.ServiceQueries
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Presentation-layer coordinator between the service catalog query and UI contract.
 */
class ServicesStateHolder(
    internal val serviceQueries: ServiceQueries,
    coroutineScope: CoroutineScope,
    private val computationDispatcher: CoroutineDispatcher,
    sharingStarted: SharingStarted =
        SharingStarted.WhileSubscribed(CONFIGURATION_CHANGE_GRACE_MILLIS),
) {
    /**
     * Starts at 0; incrementExact throws ArithmeticException instead of wrapping if it ever
     * reaches Long.MAX_VALUE.
     */
    private val retryGeneration = MutableStateFlow(0L)

    // Each retry bumps the generation, restarting the catalog query from scratch.
    private val catalogSources = retryGeneration.transformLatest {
        // Because onStart emits Loading first, the UI drops back to Loading on every retry before
        // the new query yields anything.
        emitAll(
            serviceQueries.observeActive()
                .map<EntityMappingResult<List<Service>>, ServiceCatalogSource> {
                    ServiceCatalogSource.Result(it)
                }
                .catch { throwable ->
                    if (throwable is CancellationException) throw throwable
                    // Cancellation is rethrown before this check so a cancelled collector is never
                    // shown as a read failure; non-Exception throwables such as Errors also
                    // propagate.
                    if (throwable is Exception) {
                        emit(ServiceCatalogSource.DatabaseReadFailed)
                    } else throw throwable
                }
                .onStart { emit(ServiceCatalogSource.Loading) },
        )
    }

    /**
     * mapLatest cancels an ordering still running when a newer source arrives, so a stale list
     * never replaces a fresh state.
     */
    val state: StateFlow<ServicesUiState> = catalogSources
        .mapLatest { source -> source.toUiState() }
        .stateIn(
            scope = coroutineScope,
            started = sharingStarted,
            initialValue = ServicesUiState.Loading,
        )

    fun retry() {
        retryGeneration.update { generation -> Math.incrementExact(generation) }
    }

    private suspend fun ServiceCatalogSource.toUiState(): ServicesUiState = when (this) {
        ServiceCatalogSource.Loading -> ServicesUiState.Loading
        ServiceCatalogSource.DatabaseReadFailed -> ServicesUiState.Failed
        is ServiceCatalogSource.Result -> when (val result = value) {
            is EntityMappingResult.Failure -> ServicesUiState.Failed
            is EntityMappingResult.Success -> withContext(computationDispatcher) {
                // Captured so the comparison callback and the mapping loop can stop the sort early
                // once mapLatest cancels this work.
                val context = coroutineContext
                ServicesUiState.Ready(
                    services = ServiceCatalogOrdering.sorted(
                        services = result.value,
                        locale = RUSSIAN_COLLATION_LOCALE,
                    ) { context.ensureActive() }.map { service ->
                        context.ensureActive()
                        service.toListItemUiModel()
                    },
                )
            }
        }
    }

    internal companion object {
        @Deprecated("Kept for compatibility.")
        const val CONFIGURATION_CHANGE_GRACE_MILLIS = 5_000L
        val RUSSIAN_COLLATION_LOCALE: Locale = Locale.forLanguageTag("ru-RU")
    }
}

/**
 * Copies the four fields unchanged; no formatting happens here.
 */
private fun Service.toListItemUiModel(): ServiceListItemUiModel =
    ServiceListItemUiModel(
        id = id,
        title = title,
        defaultDurationMinutes = defaultDurationMinutes,
        defaultPriceMinor = defaultPriceMinor,
    )
