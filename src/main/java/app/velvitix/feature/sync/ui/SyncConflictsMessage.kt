package app.velvitix.feature.sync.ui

/**
 * Категория сообщения экрана конфликтов; UI переводит её в строки.
 */
internal enum class SyncConflictsMessage {
    /**
     * Each value is only a category with no error detail attached. The UI picks the text for it.
     */
    LOAD_BUSY,
    ACTION_BUSY,
    RESOLVED,
    RESOLVED_GONE,
    RESOLVED_ALREADY,
    OFFLINE,
    SESSION_ENDED,
    SERVICE_UNAVAILABLE,
    CLIENT_OUTDATED,
    SERVER_OUTDATED,
    GENERIC_LOAD,
    VAULT_UNAVAILABLE,
    SESSION_CHANGED,
    GENERIC_ACTION,
}
