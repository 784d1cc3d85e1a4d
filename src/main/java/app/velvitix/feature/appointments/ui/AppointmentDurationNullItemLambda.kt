package app.velvitix.feature.appointments.ui

// Default content type for the duration list: no item has one.
internal object AppointmentDurationNullItemLambda : Function1<Any, Nothing?> {
    override fun invoke(item: Any): Nothing? = null
}
