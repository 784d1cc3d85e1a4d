package app.velvitix.feature.appointments.ui

// Default content type for the package list: no item has one.
internal object AppointmentPackageNullItemLambda : Function1<Any, Nothing?> {
    override fun invoke(item: Any): Nothing? = null
}
