/*
 * Merges the shared settings and ledger reads into a ready calendar state. When the ledger has an
 * index, each appointment's payment summary is projected onto the calendar. The settings values
 * and ledger status flags are then copied into the state.
 */
@file:JvmName("CalendarDayUiStateKt")

package app.velvitix.feature.scheduling.ui

import app.velvitix.feature.scheduling.domain.CalendarBillingProjector

/**
 * Adds shared reads only to a currently ready calendar state; loading and
 * error states are returned unchanged.
 */
internal fun CalendarDayUiState.withSharedReads(shared: CalendarSharedReadState): CalendarDayUiState =
    when (this) {
        CalendarDayUiState.Loading, CalendarDayUiState.Error -> this
        is CalendarDayUiState.Ready -> {
            val ledgerIndex = shared.ledger.indexOrNull
            val projected = if (ledgerIndex == null) {
                projection
            } else {
                // If the projector returns null, the unprojected projection is kept, so the ready
                // state still has a calendar to show.
                CalendarBillingProjector.project(projection) { appointment ->
                    ledgerIndex.appointmentPaymentSummary(appointment.id)
                } ?: projection
            }
            // When settings are null, packages stay off but regular appointments stay on: `==
            // true` turns null into false, while `!= false` turns null into true.
            copy(
                projection = projected,
                areClientPackagesEnabled = shared.settings?.areClientPackagesEnabled == true,
                areRegularAppointmentsEnabled = shared.settings?.areRegularAppointmentsEnabled != false,
                isPackageSettingAvailable = shared.settings != null,
                hasShownCalendarExpansionFirstReveal = shared.settings?.hasShownCalendarExpansionFirstReveal,
                hasSharedSettingsReadFailure = shared.hasReadFailure,
                isLedgerAvailable = ledgerIndex != null,
                isLedgerRefreshing = shared.ledger is CalendarSharedLedgerState.Refreshing,
                hasLedgerReadFailure = shared.ledger is CalendarSharedLedgerState.Failed,
                areAppointmentActionsEnabled = shared.ledger.actionsEnabled,
            )
        }
    }
