/*
 * Reduces per-scope source updates into retained state, keeping a value through loading and errors
 * only while the scope stays the same.
 */
package app.velvitix.feature.today.ui

import app.velvitix.feature.today.domain.TodayAppointmentScope

internal data class RetainedSource<T>(
    val scope: TodayAppointmentScope? = null,
    val value: T? = null,
    val hasError: Boolean = false,
) {
    fun reduce(update: SourceUpdate<out T>): RetainedSource<T> {
        // A scope change drops the old value. For example, Loading for a new scope yields that
        // scope with a null value, so data from another scope is never carried over.
        val retainedValue = if (scope == update.scope) value else null
        return when (update) {
            is SourceUpdate.Loading ->
                RetainedSource(scope = update.scope, value = retainedValue)

            is SourceUpdate.Ready ->
                RetainedSource(
                    scope = update.scope,
                    value = update.value,
                    hasError = update.hasError,
                )

            is SourceUpdate.Error ->
                RetainedSource(
                    scope = update.scope,
                    value = retainedValue,
                    hasError = true,
                )
        }
    }
}
