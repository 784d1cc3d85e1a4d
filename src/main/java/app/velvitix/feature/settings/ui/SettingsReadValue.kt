/*
 * One read's value with its loading, refreshing, freshness and failure flags.
 */
package app.velvitix.feature.settings.ui

internal data class SettingsReadValue<Value>(
    val value: Value?,
    val isFresh: Boolean,
    val isLoading: Boolean,
    val isRefreshing: Boolean,
    val hasFailure: Boolean,
) {
    companion object
}
