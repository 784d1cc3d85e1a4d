/*
 * The two possible results of removing a day override: removed, or no-op.
 */
package app.velvitix.feature.scheduling.domain

enum class RemoveScheduleDayOverrideOutcome {
    REMOVED,
    NO_OP,
}
