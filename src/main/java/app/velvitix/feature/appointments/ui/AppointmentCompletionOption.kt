/*
 * Enumerates the ways a completed appointment can be settled.
 */
package app.velvitix.feature.appointments.ui

enum class AppointmentCompletionOption {
    WRITE_OFF_PACKAGE,
    PAID_NOW,
    PAY_LATER,
    NO_CHARGE,
    ;

    /**
     * True only for PAID_NOW and PAY_LATER, and false for the other two options.
     */
    val requiresAmount: Boolean
        get() = this == PAID_NOW || this == PAY_LATER
}
