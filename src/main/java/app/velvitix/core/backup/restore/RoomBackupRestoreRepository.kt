package app.velvitix.core.backup.restore

private suspend fun <Entity> insertIfNotEmpty(
    entities: List<Entity>,
    insert: suspend (List<Entity>) -> Unit
) {
    // An empty list never reaches insert, so the call is skipped entirely.
    if (entities.isNotEmpty()) insert(entities)
}
