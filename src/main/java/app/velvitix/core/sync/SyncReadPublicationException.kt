/*
 * Aborts a read publication, carrying a Kind that names which check failed and appears in the
 * message.
 */
package app.velvitix.core.sync

class SyncReadPublicationException(
    val kind: Kind,
) : Exception("Sync read publication failed: $kind") {
    enum class Kind {
        REVISION_RACE,
        TOPOLOGY_CHANGED,
        BINDING_CHANGED,
        CURSOR_CHANGED,
    }
}
