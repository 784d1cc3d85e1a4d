/*
 * Holds the state of an appointment completion form: the chosen option, the raw price text, the
 * picked package and an optional validation result.
 */
package app.velvitix.feature.appointments.ui

import java.util.UUID

data class AppointmentCompletionDraft(
    val option: AppointmentCompletionOption,
    val priceText: String,
    val selectedPackageId: UUID?,
    val validation: AppointmentCompletionValidation? = null,
)
