/*
 * Turns a key function over index and appointment into a key lookup by index into items.
 */
package app.velvitix.feature.today.ui

import app.velvitix.core.domain.model.Appointment

class PastOpenAppointmentsKeyLambda(
    private val key: (Int, Appointment) -> Any,
    private val items: List<Appointment>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
