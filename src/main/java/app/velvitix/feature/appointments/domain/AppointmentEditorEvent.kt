/*
 * Lists each action the appointment editor can receive as one sealed type, with each case carrying
 * only the value it changes, so a handler can branch over all of them in a single exhaustive when.
 */
package app.velvitix.feature.appointments.domain

import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.scheduling.ScheduleDate
import java.time.Instant
import java.util.UUID

/**
 * Because the interface is sealed, no subtype can be added outside this module, so a new case here
 * makes each exhaustive when over it fail to compile until it handles that case.
 */
sealed interface AppointmentEditorEvent {
    data object RequestClientChange : AppointmentEditorEvent
    data class AddCatalogService(val serviceId: UUID) : AppointmentEditorEvent
    data object ApplyLastServicesSuggestion : AppointmentEditorEvent
    data object HideLastServicesSuggestion : AppointmentEditorEvent
    data class ChangeServiceSearch(val value: String) : AppointmentEditorEvent
    data object AddTypedService : AppointmentEditorEvent
    data object CommitPendingServiceInput : AppointmentEditorEvent
    data class RemoveServiceLine(val lineId: UUID) : AppointmentEditorEvent
    data class SelectPackage(val packageId: UUID) : AppointmentEditorEvent
    data class ChangeBillingOption(val value: AppointmentBillingOption) : AppointmentEditorEvent
    data class ChangeStartsAt(val value: Instant) : AppointmentEditorEvent
    data class ChangeDuration(val value: Int) : AppointmentEditorEvent
    /**
     * The price arrives as raw text, unparsed here, so partial or invalid input can still be
     * carried as typed.
     */
    data class ChangePriceText(val value: String) : AppointmentEditorEvent
    data class ChangeNote(val value: String) : AppointmentEditorEvent
    data class SetRepeating(val value: Boolean) : AppointmentEditorEvent
    data class ToggleRepeatWeekday(val weekday: ScheduleWeekday) : AppointmentEditorEvent
    data class ChangeRepeatEndDate(val value: ScheduleDate) : AppointmentEditorEvent

    /**
     * Submit carries no payload, unlike most cases above.
     */
    data object Submit : AppointmentEditorEvent
}
