/*
 * Three severity levels that a sync data source feedback value can carry.
 */
package app.velvitix.feature.sync.ui

enum class SyncDataSourceFeedbackStyle {
    SUCCESS,
    WARNING,
    ERROR,
}
