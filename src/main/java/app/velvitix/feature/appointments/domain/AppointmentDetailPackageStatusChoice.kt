package app.velvitix.feature.appointments.domain

/** Kind of status choice for a package-backed appointment on the detail screen. */
enum class AppointmentDetailPackageStatusChoice {
    /** Ordinary status change. */
    SIMPLE_STATUS,

    /** Resolve the existing package usage. */
    RESOLVE_EXISTING_USAGE,

    /** Offer a write-off. */
    OFFER_WRITE_OFF
}
