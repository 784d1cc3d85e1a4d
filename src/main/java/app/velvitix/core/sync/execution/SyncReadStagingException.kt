/*
 * Thrown when staged sync read pages fail a check; the kind identifies which check and appears in
 * the message.
 */
package app.velvitix.core.sync.execution

class SyncReadStagingException(val kind: Kind) : Exception("Sync read staging failed: $kind") {
    enum class Kind { NOT_FINALIZED, PAGE_AFTER_FINAL_PAGE, UNEXPECTED_CONTINUATION, REPEATED_CONTINUATION, EMPTY_NON_FINAL_PAGE, DUPLICATE_RECORD_KEY, NON_CONTIGUOUS_SEQUENCE, WRONG_PULL_POSITION, CURSOR_MISMATCH }
}
