/*
 * The distinct reasons a sync read is blocked, as enum constants.
 */
package app.velvitix.core.sync

enum class SyncReadBlock {
    PUSH_REQUIRED,
    REPLACE_REQUIRED,
    INITIAL_BINDING_IN_PROGRESS,
    STORE_UNAVAILABLE,
}
