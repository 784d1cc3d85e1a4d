package app.velvitix.feature.clients.ui

import app.velvitix.core.domain.model.Client

// True when this (refreshed) client is at least as new as the committed one and shows the mutation's effect.
internal fun Client.confirmsRefreshOf(
    committedClient: Client,
    mutation: ClientDetailMutation,
): Boolean {
    // A different client or an older snapshot never confirms.
    if (id != committedClient.id || updatedAt < committedClient.updatedAt) {
        return false
    }
    return when (mutation) {
        ClientDetailMutation.ARCHIVE -> {
            // Both must carry an archive time; the refreshed one may not predate the committed
            // one.
            val committedArchivedAt = committedClient.archivedAt ?: return false
            val refreshedArchivedAt = archivedAt ?: return false
            refreshedArchivedAt >= committedArchivedAt
        }
        ClientDetailMutation.RESTORE -> archivedAt == null
    }
}
