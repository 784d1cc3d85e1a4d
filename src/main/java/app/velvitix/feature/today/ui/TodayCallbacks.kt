/*
 * Groups every Today screen action into one value, so composables receive a single parameter
 * instead of sixteen separate lambdas.
 */
package app.velvitix.feature.today.ui

import androidx.compose.runtime.Immutable
import java.util.UUID

/**
 * This promises Compose the instance never changes after creation, which lets it skip recomposing
 * when the same instance is passed again.
 */
@Immutable
internal data class TodayCallbacks(
    val onOpenSettings: () -> Unit,
    val onOpenPastAppointments: () -> Unit,
    val onOpenAppointment: (UUID) -> Unit,
    val onConfirmAppointment: (UUID) -> Unit,
    val onCompleteAppointment: (UUID) -> Unit,
    val onEditAppointment: (UUID, Boolean) -> Unit,
    val onRescheduleAppointment: (UUID) -> Unit,
    val onCancelAppointment: (UUID) -> Unit,
    val onEndAppointmentSeries: (UUID) -> Unit,
    val onAddAppointmentPayment: (UUID, UUID) -> Unit,
    val onOpenEvent: (UUID) -> Unit,
    val onOpenCalendar: () -> Unit,
    val onCreateAppointment: () -> Unit,
    val onCreateClient: () -> Unit,
    val onCreatePayment: () -> Unit,
    val onCreatePackage: () -> Unit,
)
