/*
 * Holds editable appointment form state: start, duration, service lines, name, price text, note,
 * billing choice and an optional repeat on chosen weekdays.
 */
package app.velvitix.feature.appointments.domain

import app.velvitix.core.domain.DomainValueLimits
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.scheduling.ScheduleDate
import java.time.Instant
import java.util.UUID

data class AppointmentEditorDraft(
    val startsAt: Instant,
    val durationMinutes: Int = DomainValueLimits.DEFAULT_APPOINTMENT_DURATION_MINUTES,
    val serviceLines: List<AppointmentServiceLineDraft> = emptyList(),
    val serviceName: String = "",
    val priceText: String = "",
    val note: String = "",
    val billingOption: AppointmentBillingOption = AppointmentBillingOption.PRICE,
    val selectedPackageId: UUID? = null,
    val isRepeating: Boolean = false,
    val repeatWeekdays: Set<ScheduleWeekday> = emptySet(),
    val repeatEndDate: ScheduleDate? = null,
)
