/*
 * Adapts an item-level content-type function to index lookup by reading items[index]; indexes out
 * of range throw.
 */
package app.velvitix.feature.appointments.ui

internal class AppointmentDurationContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
