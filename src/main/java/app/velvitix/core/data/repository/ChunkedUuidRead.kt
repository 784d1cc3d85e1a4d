/*
 * Runs a caller-supplied query over deduplicated UUIDs in batches of at most 900, concatenating
 * each batch's rows in call order.
 */
package app.velvitix.core.data.repository

import java.util.UUID

internal const val ROOM_IN_QUERY_CHUNK_SIZE: Int = 900

internal suspend fun <Row : Any> readByUuidChunks(
    ids: Collection<UUID>,
    query: suspend (List<UUID>) -> List<Row>,
): List<Row> {
    // Sorting by string form fixes batch membership and order, e.g. 1,901 distinct ids give calls
    // of 900, 900 and 1.
    val distinctIds = ids.distinct().sortedBy(UUID::toString)
    // Empty input returns without ever calling query.
    if (distinctIds.isEmpty()) {
        return emptyList()
    }

    val rows = mutableListOf<Row>()
    distinctIds
        .chunked(ROOM_IN_QUERY_CHUNK_SIZE)
        .forEach { chunk ->
            rows += query(chunk)
        }

    return rows
}
