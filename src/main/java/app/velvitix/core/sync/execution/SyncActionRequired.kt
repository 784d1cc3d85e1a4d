/*
 * Lists four distinct sync outcomes that each call for an action.
 */
package app.velvitix.core.sync.execution

enum class SyncActionRequired {
    INITIAL_UPLOAD,
    GRAPH_CHOICE,
    REPLACE_REQUIRED,
    FIRST_BINDING_ATTENTION,
}
