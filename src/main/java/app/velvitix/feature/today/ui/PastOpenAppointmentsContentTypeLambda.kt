package app.velvitix.feature.today.ui

import app.velvitix.core.domain.model.Appointment

class PastOpenAppointmentsContentTypeLambda(
    private val items: List<Appointment>,
) : (Int) -> Any? {
    // All rows share the same (null) content type.
    override fun invoke(index: Int): Any? {
        // Reading the item makes an out-of-range index throw, as the key lambda does.
        items[index]
        return null
    }
}
