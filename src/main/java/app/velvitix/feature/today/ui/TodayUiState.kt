/*
 * Holds an immutable snapshot of the Today screen. The holder fills the scope, time, locale and
 * both query sources. The shared-read step later fills packages, regular appointments and the
 * ledger, whose defaults stand until then.
 */
package app.velvitix.feature.today.ui

import app.velvitix.feature.today.domain.TodayAppointmentScope
import app.velvitix.feature.today.domain.TodayHeadline
import java.time.Instant
import java.util.Locale

data class TodayUiState(
    val scope: TodayAppointmentScope,
    val now: Instant,
    val locale: Locale,
    val is24Hour: Boolean,
    val headline: TodayHeadline?,
    val appointments: TodaySourceUiState<TodayAppointmentContent>,
    val scheduling: TodaySourceUiState<TodaySchedulingContent>,
    val packageSettings: TodayDependencyUiState<Boolean> = TodayDependencyUiState.Loading,
    val areRegularAppointmentsEnabled: Boolean = true,
    val ledger: TodayDependencyUiState<Unit> = TodayDependencyUiState.Loading,
) {
    /**
     * False while package settings are Loading or Failed; true only for a Ready value of true.
     */
    val arePackagesEnabled: Boolean
        get() = (this.packageSettings as? TodayDependencyUiState.Ready)?.value == true

    /**
     * Actions need both appointments and the ledger to be Ready and fully current: any refresh
     * failure or an in-flight ledger refresh disables them.
     */
    val areAppointmentActionsEnabled: Boolean
        get() {
            val appointments =
                this.appointments as? TodaySourceUiState.Ready<*> ?: return false
            val ledger =
                this.ledger as? TodayDependencyUiState.Ready<*> ?: return false
            return !appointments.hasRefreshFailure && !ledger.isRefreshing &&
                !ledger.hasRefreshFailure
        }
}
