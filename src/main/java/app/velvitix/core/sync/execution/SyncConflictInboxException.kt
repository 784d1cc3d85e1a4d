/*
 * Names which paging consistency check failed while loading the conflict inbox.
 */
package app.velvitix.core.sync.execution

class SyncConflictInboxException(val kind: Kind) :
    Exception("Sync conflict inbox failed: $kind") {
    enum class Kind { REPEATED_CONTINUATION, DUPLICATE_CONFLICT }
}
