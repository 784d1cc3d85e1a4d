/*
 * Turns a package key function into an index-based one by reading items[index].
 */
package app.velvitix.feature.appointments.ui

internal class AppointmentPackageItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any =
        key(items[index])
}
