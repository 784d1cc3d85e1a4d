package app.velvitix.core.data.mapper

import java.util.ArrayList
import java.util.Collections

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Возвращает все доменные значения либо первую ошибку отображения. */
fun <Entity, Domain> mapAllEntities(
    entities: List<Entity>,
    cancellationCheckpoint: () -> Unit = {},
    mapper: (Entity) -> EntityMappingResult<Domain>,
): EntityMappingResult<List<Domain>> {
    // The list is presized to the input size. An empty input gives Success with an empty list.
    val mapped = ArrayList<Domain>(entities.size)
    // The first Failure is returned at once, and later entities are not mapped.
    entities.forEach { entity ->
        cancellationCheckpoint()
        when (val result = mapper(entity)) {
            is EntityMappingResult.Success -> mapped += result.value
            is EntityMappingResult.Failure -> return result
        }
    }
    // Callers get a read-only view. The backing list is never exposed elsewhere.
    return EntityMappingResult.Success(Collections.unmodifiableList(mapped))
}

/** То же для списка-получателя: `entities.mapAllEntities { … }`. */
@JvmName("mapAllListEntities")
fun <Entity, Domain> List<Entity>.mapAllEntities(
    cancellationCheckpoint: () -> Unit = {},
    mapper: (Entity) -> EntityMappingResult<Domain>,
): EntityMappingResult<List<Domain>> = mapAllEntities(this, cancellationCheckpoint, mapper)

/**
 * Отклоняет весь список при первой ошибке, чтобы поток не выдавал частичные доменные списки.
 *
 * Потоковый оператор сохраняет ленивость upstream и выполняет отображение только при emission.
 */
fun <Entity, Domain> Flow<List<Entity>>.mapAllEntities(
    mapper: (Entity) -> EntityMappingResult<Domain>,
): Flow<EntityMappingResult<List<Domain>>> =
    map { entities ->
        val downstreamContext = currentCoroutineContext()
        // ensureActive uses the collector's context, so a cancelled collector stops mapping
        // between entities.
        mapAllEntities(
            entities = entities,
            cancellationCheckpoint = downstreamContext::ensureActive,
            mapper = mapper,
        )
    }
