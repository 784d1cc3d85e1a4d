/*
 * Pairs a data source message with the style used to display it.
 */
package app.velvitix.feature.sync.ui

data class SyncDataSourceFeedback(
    val message: SyncDataSourceMessage,
    val style: SyncDataSourceFeedbackStyle,
)
