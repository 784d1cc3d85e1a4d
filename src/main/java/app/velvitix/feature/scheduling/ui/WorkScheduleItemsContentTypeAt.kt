/*
 * Maps a list index to the content type of the item at that index.
 */
package app.velvitix.feature.scheduling.ui

internal class WorkScheduleItemsContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
