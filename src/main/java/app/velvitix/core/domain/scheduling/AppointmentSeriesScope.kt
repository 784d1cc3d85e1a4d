package app.velvitix.core.domain.scheduling

/** How far a series edit reaches relative to the member being edited. */
enum class AppointmentSeriesScope {
    /** Only this appointment. */
    SINGLE,

    /** This appointment and every later member of the series. */
    THIS_AND_FOLLOWING,
}
