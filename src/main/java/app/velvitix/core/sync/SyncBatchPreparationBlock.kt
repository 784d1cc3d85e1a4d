/*
 * Reasons a push batch could not be prepared, carried by the Blocked preparation result.
 */
package app.velvitix.core.sync

enum class SyncBatchPreparationBlock {
    UNBOUND,
    REPLACE_REQUIRED,
    INITIAL_BINDING_IN_PROGRESS,
    REJECTED_CHANGE,
    STORE_UNAVAILABLE,
}
