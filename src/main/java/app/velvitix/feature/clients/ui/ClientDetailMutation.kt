package app.velvitix.feature.clients.ui

/**
 * Chooses which failure message the mutation-failure dialog shows.
 */
internal enum class ClientDetailMutation {
    ARCHIVE,
    RESTORE,
}
