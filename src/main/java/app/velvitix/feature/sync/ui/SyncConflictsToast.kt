package app.velvitix.feature.sync.ui

/** Одноразовое сообщение, которое потребляет UI и очищает state holder. */
internal data class SyncConflictsToast(
    val id: Long,
    val message: SyncConflictsMessage,
)
