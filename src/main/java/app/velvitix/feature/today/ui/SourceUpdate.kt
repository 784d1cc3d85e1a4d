/*
 * Reports one state of a data source for a given appointment scope: loading, ready with a value
 * and an error flag, or failed.
 */
package app.velvitix.feature.today.ui

import app.velvitix.feature.today.domain.TodayAppointmentScope

/**
 * Because T is covariant and Loading and Error use Nothing, those two fit any SourceUpdate<T>.
 */
internal sealed interface SourceUpdate<out T> {
    val scope: TodayAppointmentScope

    data class Loading(
        override val scope: TodayAppointmentScope,
    ) : SourceUpdate<Nothing>

    data class Ready<out T>(
        override val scope: TodayAppointmentScope,
        val value: T,
        val hasError: Boolean,
    ) : SourceUpdate<T>

    data class Error(
        override val scope: TodayAppointmentScope,
    ) : SourceUpdate<Nothing>
}
