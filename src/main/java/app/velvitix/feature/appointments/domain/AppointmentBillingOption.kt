/*
 * Lists the two ways an appointment is billed: by price or against a package.
 */
package app.velvitix.feature.appointments.domain

enum class AppointmentBillingOption {
    PRICE,
    PACKAGE,
}
